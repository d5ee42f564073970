/*
 * Starts the MIDlet with extra JAD lines and checks what they turn on. Demo-Mode adds menu entries
 * and a purchase prompt that ends the demo after one level. GameLink entries come with
 * per-language names whose escape sequences the game decodes. Enable-Cheats makes key 3 refill
 * health. Opened links are seen through Phone.message, which the emulator's message listener fills
 * in.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JadTest {
    @Test
    public void demoModeMenusPromptsAndItsEndAfterALevel() throws Exception {
        Phone.start("Demo-Mode: TRUE", "Enable-Cheats: TRUE");
        Phone.toMainMenu();
        // In demo mode, entries 125 and 124 take the place of entry 32 at the head of the usual
        // menu.
        assertArrayEquals(new int[]{125, 124, 37, 21, 30, 31, 19}, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(127, Phone.num("promptId"));
        assertEquals(Phone.string(124), Phone.get("title"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(123, Phone.num("promptId"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(11, Phone.screen());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.begin();
        // The demo's only level is ended with the cheat key. Afterwards maxLevel stays 0, so no
        // further level unlocks.
        Phone.press("0");
        Phone.waitFor(() -> Phone.screen() == 7);
        Phone.press(Phone.FIRE);
        assertEquals(9, Phone.screen());
        assertEquals(127, Phone.num("promptId"));
        assertEquals(0, Phone.num("maxLevel"));
        Phone.press(Phone.SOFT_LEFT);
        // Confirming the prompt asks the phone to open the purchase URL, which shows up as the
        // text of the emulator's last message.
        Phone.waitFor(() -> Phone.message != null && Phone.message.endsWith(": http://localhost/buy"));
    }

    @Test
    public void gameLinkWithEscapesOnTheFrenchMenu() throws Exception {
        // The doubled backslash leaves a literal backslash-u escape in the JAD, which the game
        // must turn into the accented letter.
        Phone.start("GameLinkEnabled: TRUE", "GameLinkName-fr: Jeux \\u00e0 voir");
        // DOWN on the language choice moves past the first language, so toMainMenu picks the
        // second one, French.
        Phone.press(Phone.DOWN);
        Phone.toMainMenu();
        assertEquals("Jeux \u00e0 voir", Phone.string(39));
        assertArrayEquals(new int[]{32, 37, 21, 30, 31, 39, 19}, Phone.menu());
        // UP twice from the first entry wraps to entry 39, the sixth of seven.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertEquals(4, Phone.screen());
        assertEquals("Jeux \u00e0 voir", Phone.get("title"));
        Phone.press(Phone.FIRE);
        assertEquals(59, Phone.num("promptId"));
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.screen());
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.SOFT_LEFT);
        assertEquals("Jeux \u00e0 voir", Phone.get("title"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.message != null && Phone.message.endsWith(": http://localhost/games/fr"));
    }

    @Test
    public void cheatKeyThreeRefillsHealth() throws Exception {
        Phone.start("Enable-Cheats: TRUE");
        Phone.toMainMenu();
        Phone.newGame(false);
        Phone.call("damageObject", Phone.player(), 100);
        Phone.press("3");
        // 100 damage from the full 400 leaves 300, and key 3 brings index 12 back to 400.
        assertEquals(400, Phone.player()[12]);
    }
}
