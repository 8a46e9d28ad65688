import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//Mission complete, results, rating, the next mission, the closing verdict; progress kept
public class CompleteTest {

    //Strikes the target dead and walks onto the exit
    private static void complete() throws Exception {
        Actor player = World.actors[0];
        Actor target = World.actors[3];
        Phone.place(player, 10, 8, 1);
        Phone.place(target, 11, 8, 3);
        Vars.values[12] = 0;
        Phone.press(Phone.FIRE);
        Thread.sleep(300);
        Phone.press(Phone.FIRE);
        assertEquals(0, target.health);
        Phone.place(player, 14, 10, 0);
        assertTrue(Phone.waitFor(10, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(16, -1));
    }

    @Test
    public void completeRateUnlockKeepAndClose() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Phone.place(World.actors[0], 14, 10, 0);
        Thread.sleep(500);
        assertEquals(5, Phone.state()); //the exit waits for the target
        complete();
        byte[] stars = (byte[]) Phone.get("levelStars");
        assertEquals(40, stars[0]);
        assertEquals(2, Phone.get("unlockedMissions"));
        assertEquals(2, ((byte[][]) Phone.get("menus"))[7].length);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 0));

        Phone.set("unlockedMissions", -1); //a restart reads the progress back
        Phone.set("loadedWorld", -1);
        stars[0] = 0;
        Phone.call("loadGameData");
        assertEquals(2, Phone.get("unlockedMissions"));
        assertEquals(40, stars[0]);
        assertEquals(24, ((byte[][]) Phone.get("menus"))[0][0]);

        Phone.set("unlockedMissions", 8); //the last rating: the closing verdict and page
        for (int i = 1; i < 8; i++) {
            stars[i] = 39;
        }
        Phone.toPlay(0);
        short[] offsets = (short[]) Phone.get("missionTextOffsets");
        assertTrue(((byte[]) Phone.get("tempText")).length > offsets[2] - offsets[1]); //objectives with the rating
        complete();
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(19, -1));
        assertEquals(39, Phone.get("lowestRating"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(31, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 0));
    }
}
