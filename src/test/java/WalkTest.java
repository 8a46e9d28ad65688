import static org.junit.Assert.assertEquals;

import org.junit.Test;

//Turn, then step; walls stop the player; the view scrolls; rooms become visited
public class WalkTest {

    @Test
    public void turnStepWallScrollRoom() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Actor player = World.actors[0];
        assertEquals(0, player.direction);
        Phone.canvas.keyPressed(Phone.RIGHT);
        while (player.direction != 1) {
            Thread.sleep(5);
        }
        Phone.canvas.keyReleased(Phone.RIGHT);
        assertEquals(32, player.x); //the first press only turns
        int[] before = Phone.screen();
        Phone.hold(Phone.RIGHT, 25);
        assertEquals(96, player.x); //the wall at column 7 stops the player
        int[] after = Phone.screen();
        assertEquals(before[50 * 128 + 120], after[50 * 128 + 80]); //the view moved 40 px with the player
        assertEquals(0, World.areas[1].state);
        Phone.walk(Phone.DOWN, player, 6, 4);
        Phone.walk(Phone.RIGHT, player, 8, 4);
        assertEquals(1, World.areas[1].state);
    }
}
