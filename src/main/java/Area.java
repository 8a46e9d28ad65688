//A room of the level: its rectangle in tiles, the event it raises and whether it was visited
public final class Area {

    public int state; //0 not yet visited, 1 visited

    int x;

    int y;

    int width;

    int height;

    int event; //255: none
}
