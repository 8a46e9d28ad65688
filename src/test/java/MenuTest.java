import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

//The main menu's rows
public class MenuTest {

    //Moves the selection to a row of the shown menu and chooses it
    private static void choose(int row) throws Exception {
        while ((Integer) Phone.get("menuRow") != row) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void everyRowOfTheMainMenu() throws Exception {
        Phone.toMainMenu(0);
        choose(1); //instructions, paged
        assertTrue(Phone.waitFor(7, -1));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("pageIndex"));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 0));

        choose(2); //options: sound off and on, clear progress
        assertTrue(Phone.waitFor(4, 1));
        choose(1);
        assertEquals(false, Phone.get("soundEnabled"));
        assertEquals(3, ((byte[][]) Phone.get("menus"))[1][1]);
        Phone.press(Phone.FIRE);
        assertEquals(true, Phone.get("soundEnabled"));
        Phone.set("unlockedMissions", 3); //progress saved as a completed mission saves it
        GameCanvas.saveProgress();
        choose(2);
        assertTrue(Phone.waitFor(4, 3));
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4, 0));
        assertEquals(false, Phone.get("hasSave"));
        RecordStore store = RecordStore.openRecordStore("hitmana_data", false); //what a restart reads
        assertEquals(1, store.getRecord(1)[0]);
        store.closeRecordStore();

        choose(3); //about: the text and the JAD's version
        assertTrue(Phone.waitFor(20, -1));
        byte[] text = (byte[]) Phone.get("tempText");
        int digit = (Integer) Phone.get("digitGlyph");
        byte[] tail = new byte[5];
        System.arraycopy(text, text.length - 5, tail, 0, 5);
        assertArrayEquals(new byte[] {(byte) (digit - 1), text[text.length - 4], (byte) digit, text[text.length - 4], (byte) digit}, tail);
        Phone.press(Phone.SOFT_LEFT);

        choose(0); //new game, the first time: instructions, then the missions
        assertTrue(Phone.waitFor(24, -1));
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(4, 7));
        Phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(4, 0));

        choose(4); //exit: No goes back, Yes ends the MIDlet
        assertTrue(Phone.waitFor(4, 2));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(4, 0));
        assertEquals(4, Phone.get("menuRow"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.until(() -> (Boolean) Phone.get("stopFlag")));
    }
}
