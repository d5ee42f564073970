/*
 * Checks the options screen, which is entry 21 of the main menu. The sound entry switches between
 * 25 and 24. Reset entry 48 is offered only after a level is finished, and confirming it sets
 * maxLevel back to 0 and removes the entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundTogglesAndResetsShowOnlyWithSomethingToReset() throws Exception {
        Phone.start("Enable-Cheats: TRUE");
        Phone.toMainMenu();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertEquals(6, Phone.screen());
        // The test starts with sound off, which toMainMenu declines, so the entry reads 25. One
        // FIRE turns it to 24.
        assertArrayEquals(new int[]{25}, Phone.menu());
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{24}, Phone.menu());
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(3, Phone.screen());

        // Finishing one level with the cheat key gives the options screen something to reset.
        Phone.newGame(false);
        Phone.press("0");
        Phone.waitFor(() -> Phone.screen() == 7);
        Phone.press(Phone.FIRE);
        Phone.begin();
        Phone.quitToMenu();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{24, 48}, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Prompt 64 asks before the reset, and SOFT_LEFT confirms it.
        assertEquals(64, Phone.num("promptId"));
        Phone.press(Phone.SOFT_LEFT);
        assertEquals(6, Phone.screen());
        assertEquals(0, Phone.num("maxLevel"));
        assertArrayEquals(new int[]{24}, Phone.menu());
    }
}
