import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//Hint line, instructions section, message page, cutscene, weapon taken away, time limit
public class EventTest {

    private static boolean hasWeapon(int weapon) {
        byte[] weapons = ((byte[][]) Phone.get("menus"))[5];
        int n = weapons.length;
        while (--n >= 0) {
            if (weapons[n] == weapon) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelEvents() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Actor player = World.actors[0];
        Phone.place(player, 9, 4, 1); //room 1: hint 0 scrolls along the bottom
        assertTrue(Phone.until(() -> (Integer) Phone.get("tipTimer") > 0));
        assertEquals((int) ((short[]) Phone.get("missionTextOffsets"))[8], Phone.get("tipStart"));
        Phone.place(player, 3, 8, 0); //room 2: the instructions' weapons section
        assertTrue(Phone.waitFor(26, -1));
        assertTrue((Integer) Phone.get("pageIndex") >= 2);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(5, -1));
        Phone.quit();

        Phone.toPlay(1);
        player = World.actors[0];
        Phone.place(player, 3, 8, 0); //room 2: a message page
        assertTrue(Phone.waitFor(9, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(5, -1));
        Phone.place(player, 8, 9, 1); //room 3: the cutscene, then play
        assertTrue(Phone.waitFor(28, -1));
        assertTrue(Phone.waitFor(5, -1));
        assertTrue((Boolean) Phone.get("cutsceneFinished"));
        Phone.quit();

        Phone.toPlay(2);
        player = World.actors[0];
        int[] floor = new int[1];
        World.tiles[0].getRGB(floor, 0, 1, 5, 5, 1, 1);
        assertEquals(0xb0a890, floor[0] & 0xffffff); //world 2 shows the tiles of world 1 recoloured
        Phone.press('0'); //the rifle before the player's feet
        assertTrue(hasWeapon(5));
        Phone.place(player, 12, 2, 0); //room 3 takes it away
        assertTrue(Phone.until(() -> !hasWeapon(5)));
        assertTrue(World.missionTimer > 0);
        World.missionTimer = 3;
        assertTrue(Phone.waitFor(11, -1));
    }
}
