//The level's variables shared by the game classes (indices: see GameCanvas, World, Actor)
public final class Vars {

    public static final byte[] values = new byte[46];
}
