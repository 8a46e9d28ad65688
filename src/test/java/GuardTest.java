import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//Suspicion and alarm (HUD colour, music, counts), guards hunt and shoot, the dead player fails
public class GuardTest {

    @Test
    public void suspicionAlarmHuntDeathFailure() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Actor player = World.actors[0];
        Actor guard = World.actors[4];
        int[] colours = (int[]) Phone.get("indicatorColors");
        guard.value = 0;
        Phone.place(guard, 9, 3, 1);
        Phone.place(player, 11, 3, 3);
        assertTrue(Phone.until(() -> colours[1] == (Integer) Phone.get("alertColor")));
        assertEquals(1, Vars.values[0]);
        assertTrue(Phone.music() != null);

        Phone.press(Phone.FIRE); //a drawn weapon in sight: alarm
        assertTrue(Phone.until(() -> colours[2] == (Integer) Phone.get("alertColor")));
        assertTrue((colours[2] >> 16 & 0xff) > (colours[2] >> 8 & 0xff)); //the alarm is red
        assertEquals(1, Vars.values[37]);
        assertEquals(4, Vars.values[9]);
        Phone.press(Phone.SOFT_RIGHT);

        Phone.place(player, 13, 5, 0); //out of sight: the guard walks at the player
        assertTrue(Phone.until(() -> guard.x > 9 << 4 || guard.y > 3 << 4));
        Vars.values[1] = 1; //one hit left, so the guard's 1 in 12 chance to hit can't outlast the wait
        Phone.place(player, guard.cellX(), guard.cellY() + 2, 2);
        assertTrue(Phone.waitFor(11, -1)); //shot until dead: mission failed
        assertEquals(0, Vars.values[1]);
        assertEquals(0, player.health);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 0));
    }
}
