/*
 * Walks the main menu with a fresh record store. The test checks its entries, the help and about
 * texts, and that exit asks for confirmation first. The about text carries the version from
 * game.jad.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void mainMenuHelpAndAboutWithTheJadVersion() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        assertArrayEquals(new int[]{32, 37, 21, 30, 31, 19}, Phone.menu());
        // DOWN three times from entry 32 lands on entry 30, whose text is string 50.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        assertEquals(Phone.string(50), Phone.get("message"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.screen());
        // Back on the menu, the cursor is again on the first entry, so DOWN four times reaches
        // entry 31.
        Phone.press(Phone.DOWN, 4);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        assertTrue(((String) Phone.get("message")).contains("Version 1.0.0"));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        // UP from the first entry wraps to the last, 19, which opens prompt 54.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.screen());
        assertEquals(54, Phone.num("promptId"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.screen());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Back at the menu, the cursor rests on the first entry again, so the same UP is needed.
        // SOFT_LEFT accepts the prompt and ends the MIDlet.
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.game() == null);
    }
}
