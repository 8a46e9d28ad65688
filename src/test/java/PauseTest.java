import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//The pause menu from the left soft key or the phone hiding the game
public class PauseTest {

    //Chooses a row of the pause menu
    private static void choose(int row) throws Exception {
        Phone.set("menuRow", row);
        Phone.press(Phone.FIRE);
    }

    @Test
    public void pauseMenuRows() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Phone.canvas.hideNotify();
        assertTrue(Phone.waitFor(4, 4));
        choose(1); //resume
        assertTrue(Phone.waitFor(5, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 4));
        choose(2); //objectives
        assertTrue(Phone.waitFor(17, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 4));
        choose(3); //instructions
        assertTrue(Phone.waitFor(7, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 4));
        choose(4); //sound
        assertEquals(false, Phone.get("soundEnabled"));
        choose(5); //quit mission: No, then Yes
        assertTrue(Phone.waitFor(4, 8));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4, 4));
        choose(5);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4, 0));
    }
}
