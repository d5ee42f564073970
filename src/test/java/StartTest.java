/*
 * Runs the startup flow through the Phone harness: language selection, per-language strings and
 * glyph coverage, then the sound prompt, intro phases and main menu. Each test calls Phone.start()
 * afresh.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void languageChoiceMovesWithUpAndDown() throws Exception {
        Phone.start();
        assertEquals(0, Phone.num("languageIndex"));
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, Phone.num("languageIndex"));
        Phone.press(Phone.UP, 3);
        // From index 2, three UP presses go 1, 0 and then wrap to 4, so the list holds five
        // entries that wrap at both ends.
        assertEquals(4, Phone.num("languageIndex"));
    }

    @Test
    public void eachLanguageReadsItsOwnStringsAndTheFontDrawsThem() throws Exception {
        String[] play = {"Play", "Jouer", "Gioca", "Spielen", "Jugar"};
        for (int language = 0; language < play.length; language++) {
            Phone.start();
            Phone.press(Phone.DOWN, language);
            Phone.press(Phone.FIRE);
            Phone.waitFor(() -> Phone.screen() == 9);
            // String 32 must read Play in the language chosen by its position in the list.
            assertEquals(play[language], Phone.string(32));
            short[] widths = ((short[][]) Phone.get("fontWidths"))[0];
            for (String text : (String[]) Phone.get("strings")) {
                for (char c : (null == text ? "" : text).toCharArray()) {
                    // Every character must be a newline or sit below 256 with a positive width in
                    // the first font table; the mask keeps the array index in range even when the
                    // range check then fails.
                    assertTrue("glyph for " + c, c == '\n' || widths[c & 0xff] > 0 && c < 256);
                }
            }
        }
    }

    @Test
    public void soundPromptThenIntroPhasesThenMainMenu() throws Exception {
        Phone.start();
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 9);
        assertEquals(63, Phone.num("promptId"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor(() -> Phone.screen() == 2);
        // SOFT_LEFT on prompt 63 leaves sound turned on.
        assertTrue(Phone.get("soundOn"));
        Phone.press(Phone.FIRE);
        // The intro timer moves in phases of 3000, so FIRE must land in phase 1; the test then
        // waits for phase 2 before pressing again.
        assertEquals(1, Phone.num("introTimer") / 3000);
        Phone.waitFor(() -> Phone.num("introTimer") / 3000 == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 3);
        // Sound 0 must start playing once screen 3 is reached.
        Phone.waitFor(() -> (Boolean) Phone.call("isSoundPlaying", 0));
    }
}
