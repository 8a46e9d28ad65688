import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//A mission loads; briefing (back to the list), objectives, the first time the control hints, then play
public class MissionTest {

    @Test
    public void loadBriefObjectivesHintsPlay() throws Exception {
        Phone.toMainMenu(0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 7));
        Phone.canvas.keyPressed(Phone.FIRE);
        assertTrue(Phone.spinUntil(3));
        Phone.canvas.hideNotify(); //hidden while the game thread loads the mission: no second start beside it
        assertEquals(3, Phone.state());
        Phone.canvas.keyReleased(Phone.FIRE);
        assertTrue(Phone.waitFor(15, -1));
        assertEquals(7, World.actors.length);
        assertEquals(1, Vars.values[38]); //targets
        assertEquals(2, Vars.values[39]); //civilians and guards
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(4, 7));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(15, -1));
        while (Phone.state() == 15) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.SOFT_LEFT);
        }
        assertTrue(Phone.waitFor(17, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(12, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(5, -1));
        assertTrue(Phone.count(Phone.screen(), 0xf0c090, 0, 0, 128, 160) > 0); //a face is seen
    }
}
