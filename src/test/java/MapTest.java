import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//The map shows the visited rooms with marks; the legend; back to play
public class MapTest {

    @Test
    public void mapLegendBack() throws Exception {
        Phone.toMainMenu(0);
        Phone.toPlay(0);
        Phone.place(World.actors[4], 9, 1, 0); //the guard in room 1, not yet visited
        Phone.press('#');
        assertTrue(Phone.waitFor(13, -1));
        int[] screen = Phone.screen();
        assertTrue(Phone.count(screen, 0xc0c0c0, 48, 68, 16, 12) > 50); //room 0, visited
        assertEquals(0, Phone.count(screen, 0xc0c0c0, 64, 68, 16, 12)); //room 1, not visited
        assertEquals(0, Phone.count(screen, 0x2040e0, 64, 68, 16, 12)); //nor its guard's mark
        World.areas[3].state = 1;
        assertTrue(Phone.count(Phone.screen(), 0xe02020, 64, 80, 16, 12) > 0); //the target's mark in a visited room
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(18, -1));
        assertTrue(Phone.count(Phone.screen(), 0xe02020, 0, 0, 128, 160) > 0);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(13, -1));
        Phone.press('#');
        assertTrue(Phone.waitFor(5, -1));
    }
}
