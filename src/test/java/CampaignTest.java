/*
 * Runs whole campaigns through the Phone harness, using the cheat key 0 to end each level at once.
 * The first test plants counters and checks the level bonus. It then retries a result and plays
 * all three levels through to the final screens. The second test continues a campaign and plays a
 * single level alone from the game menu. Each test calls Phone.start, which empties the record
 * store, so the only progress is what its own steps save.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CampaignTest {
    /**
     * Needs Enable-Cheats: TRUE in the JAD. Key 0 ends the level, and the wait polls every 50 ms
     * for screenId 7, failing after fifteen seconds.
     */
    static void finishLevel() throws Exception {
        Phone.press("0");
        Phone.waitFor(() -> Phone.screen() == 7);
    }

    @Test
    public void levelCompleteBonusRetryAndTheWholeCampaign() throws Exception {
        Phone.start("Enable-Cheats: TRUE");
        Phone.toMainMenu();
        Phone.newGame(false);
        // get hands back the game's own stats array, so these writes change the counters the game
        // reads when it scores the level.
        int[] stats = Phone.get("stats");
        stats[1] = 4;
        stats[2] = 2;
        stats[3] = 1;
        finishLevel();
        // The 340 follows from the three counters planted above. The score started at 0, so after
        // one level it equals the bonus.
        assertEquals(340, Phone.num("levelBonus"));
        assertEquals(340, Phone.num("score"));
        assertEquals(1, Phone.num("level"));
        // SOFT_RIGHT opens prompt 56, and its SOFT_LEFT answer sends the level back through
        // loading, which begin waits out.
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(56, Phone.num("promptId"));
        Phone.press(Phone.SOFT_LEFT);
        Phone.begin();
        assertEquals("retry undoes the result", 0, Phone.num("score"));
        assertEquals(0, Phone.num("level"));
        assertEquals(0, ((int[]) Phone.get("statTotals"))[1]);

        // Only levels 0 and 1 are followed by a loading screen. After level 2 the loop skips begin
        // and falls through to wait for screen 14.
        for (int level = 0; level < 3; level++) {
            finishLevel();
            Phone.press(Phone.FIRE);
            if (level < 2) {
                Phone.begin();
                assertEquals(level + 1, Phone.num("currentLevel"));
            }
        }
        Phone.waitFor(() -> Phone.screen() == 14);
        assertEquals("3", ((String[]) Phone.get("statTexts"))[0]);
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.screen());
        // One save slot is listed, under string 3, the default name that newGame accepts
        // unchanged.
        assertArrayEquals(new String[]{Phone.string(3)}, (String[]) Phone.get("slotNames"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.FIRE);
        assertArrayEquals("a finished campaign starts anew", new int[]{34, 38}, Phone.menu());
    }

    @Test
    public void continueAndSelectLevelFromTheGameMenu() throws Exception {
        Phone.start("Enable-Cheats: TRUE");
        Phone.toMainMenu();
        Phone.newGame(false);
        finishLevel();
        Phone.press(Phone.FIRE);
        Phone.begin();
        Phone.quitToMenu();
        Phone.press(Phone.FIRE);
        // Once a level is finished, the menu gains entry 33 between the two that a fresh campaign
        // shows at 49.
        assertArrayEquals(new int[]{34, 33, 38}, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.begin();
        assertEquals(1, Phone.num("currentLevel"));
        Phone.quitToMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // UP from the entry just used moves back to the first one, whose menu holds only 103.
        assertArrayEquals(new int[]{103}, Phone.menu());
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.begin();
        assertEquals(0, Phone.num("currentLevel"));
        int score = Phone.num("score");
        finishLevel();
        // The level and score read before and after match, so a single level leaves the campaign's
        // progress untouched.
        assertEquals("a level played alone leaves the profile", 1, Phone.num("level"));
        assertEquals(score, Phone.num("score"));
        Phone.press(Phone.FIRE);
        assertEquals(12, Phone.screen());
    }
}
