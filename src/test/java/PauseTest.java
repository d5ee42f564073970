/*
 * Works through the pause menu that SOFT_LEFT opens during play. It covers the help-style entries,
 * the restart prompt with its no answer, the pause forced by the host's pauseApp, and the two
 * prompts that go back to the main menu and end the MIDlet. Each prompt answer is its first entry
 * for no and its second for yes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void pauseMenuEntries() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame(false);
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.get("inMenu"));
        assertArrayEquals(new int[]{20, 44, 35, 30, 22, 19}, Phone.menu());
        Phone.press(Phone.DOWN);
        // Entry 44 shows string 106, the same text the loading screen shows in NewGameTest.
        Phone.press(Phone.FIRE);
        assertEquals(Phone.string(106), Phone.get("message"));
        Phone.press(Phone.SOFT_RIGHT);
        // SOFT_RIGHT leaves the message with the cursor back on the first entry, so DOWN three
        // times reaches entry 30.
        Phone.press(Phone.DOWN, 3);
        Phone.press(Phone.FIRE);
        assertEquals(Phone.string(50), Phone.get("message"));
        Phone.press(Phone.SOFT_RIGHT);
        assertArrayEquals(new int[]{20, 44, 35, 30, 22, 19}, Phone.menu());
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        // Entry 35 opens prompt 23 with 42. Its first entry goes back to the pause menu.
        assertArrayEquals(new int[]{23, 42}, Phone.menu());
        Phone.press(Phone.FIRE);
        assertArrayEquals("no goes back", new int[]{20, 44, 35, 30, 22, 19}, Phone.menu());
        Phone.press(Phone.FIRE);
        assertFalse("resume", Phone.get("inMenu"));

        // pauseApp from the host alone puts the game into its menu. startApp does not take it out
        // again.
        Phone.access().pauseApp();
        Phone.waitFor(() -> Phone.get("inMenu"));
        Phone.access().startApp();
        Phone.press(Phone.DOWN, 2);
        Phone.press(Phone.FIRE);
        // The second answer to prompt 42 restarts the level, which goes back through loading.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 5 && Phone.<Boolean>get("loading"));
        Phone.begin();
        Phone.press(Phone.SOFT_LEFT);
        // UP twice from the first entry wraps to entry 22, whose prompt carries 40. Its second
        // answer leads to the main menu.
        Phone.press(Phone.UP, 2);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{23, 40}, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.screen());
        Phone.newGame(false);
        Phone.press(Phone.SOFT_LEFT);
        // This time a single UP reaches entry 19. Its second answer ends the MIDlet, leaving no
        // canvas.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertArrayEquals(new int[]{23, 41}, Phone.menu());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.game() == null);
    }
}
