/*
 * Checks that high scores and level progress are stored across a restart of the Phone harness, and
 * that the stored scores can later be cleared. The test runs with cheats enabled and first opens a
 * menu entry that shows screen 10. It then inserts six scores directly and plays until screen 7.
 * After a restart it checks the sorted table and the level values. It then confirms prompt 65, and
 * after a second restart it expects no scores but the same maxLevel.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

public class RecordsTest {
    @Test
    public void highScoresAndProgressSurviveARestartAndReset() throws Exception {
        Phone.start("Enable-Cheats: TRUE");
        Phone.toMainMenu();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.screen());
        // The first wrapped line of screen 10 must match string 60.
        assertEquals(Phone.string(60), ((Vector) Phone.get("wrappedLines")).elementAt(0));
        Phone.press(Phone.SOFT_RIGHT);
        int[] scores = {300, 100, 600, 200, 500, 400};
        for (int i = 0; i < scores.length; i++) {
            // The scores go in unsorted, each paired with a name built from its index.
            Phone.call("insertScore", scores[i], "P" + i);
        }
        Phone.newGame(false);
        Phone.press("0");
        Phone.waitFor(() -> Phone.screen() == 7);

        Phone.restart();
        Phone.toMainMenu();
        assertEquals(1, Phone.num("maxLevel"));
        assertEquals(1, Phone.num("level"));
        // The table comes back in descending order: 600, inserted at index 2, leads, so names
        // follow the same order, with P2 first.
        assertArrayEquals(new int[]{600, 500, 400, 300, 200, 100}, (int[]) Phone.get("slotScores"));
        assertArrayEquals(new String[]{"P2", "P4", "P5", "P0", "P3", "P1"}, (String[]) Phone.get("slotNames"));
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{25, 48, 49}, Phone.menu());
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(65, Phone.num("promptId"));
        Phone.press(Phone.SOFT_LEFT);
        // Confirming the prompt drops entry 49 from this menu.
        assertArrayEquals(new int[]{25, 48}, Phone.menu());

        Phone.restart();
        Phone.toMainMenu();
        // After the second restart the score table is empty, but maxLevel still reads 1.
        assertEquals(0, ((int[]) Phone.get("slotScores")).length);
        assertEquals(1, Phone.num("maxLevel"));
    }
}
