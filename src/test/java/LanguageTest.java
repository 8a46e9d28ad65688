import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

//A language gives the splash, loading and the main menu in that language, with music
public class LanguageTest {

    @Test
    public void germanGivesSplashThenMenuWithMusic() throws Exception {
        Phone.start();
        Phone.waitFor(4, 6);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(25, -1));
        assertEquals("g", Phone.get("languageCode"));
        assertTrue(Phone.spinUntil(32));
        Phone.canvas.hideNotify(); //hidden while the game thread loads: no second load beside it
        assertEquals(32, Phone.state());
        assertTrue(Phone.waitFor(4, 0));
        byte[] text = (byte[]) Phone.get("textBuffer");
        short[] offsets = (short[]) Phone.get("textOffsets");
        assertEquals(74, offsets.length);
        assertEquals("Neues Spiel".length(), offsets[1] - offsets[0]);
        assertTrue(Phone.count(Phone.screen(), 0xffffff, 10, 40, 108, 90) > 100);
        assertEquals(Player.STARTED, Phone.music().getState());
    }
}
