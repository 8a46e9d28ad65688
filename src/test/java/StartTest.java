/*
 * Starts the MIDlet, checks that the first page paints over 20 white pixels, waits through states
 * 1 and 2 to the five-row language menu, and that DOWN selects row 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

//The opening pages, then the language menu
public class StartTest {

    @Test
    public void openingPagesThenLanguageMenu() throws Exception {
        Phone.start();
        assertTrue(Phone.waitFor(1, -1));
        assertTrue("first page shows text", Phone.count(Phone.screen(), 0xffffff, 0, 0, 128, 160) > 20);
        assertTrue(Phone.waitFor(2, -1));
        assertTrue(Phone.waitFor(4, 6));
        assertEquals(5, ((byte[][]) Phone.get("menus"))[6].length);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.get("menuRow"));
    }
}
