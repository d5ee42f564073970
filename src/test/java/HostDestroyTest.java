/*
 * Checks the host's lifecycle calls. destroyApp must stop the game loop and leave the canvas. A
 * pause and resume that arrive before the canvas is built must not stop it from appearing.
 */
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HostDestroyTest {
    @Test
    public void hostDestroyEndsTheLoopAndTheMidlet() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Object game = Phone.game();
        // The field is looked up while the canvas is still current, because Phone.field fails once
        // game() returns null.
        java.lang.reflect.Field quit = Phone.field("quit");
        Phone.access().destroyApp(true);
        Phone.waitFor(() -> Phone.game() == null);
        assertTrue((Boolean) quit.get(game));
        assertNotSame(game, Phone.current());
    }

    @Test
    public void hostPausesAndResumesBeforeTheCanvasIsBuilt() throws Exception {
        // launch returns before the canvas exists, so pauseApp and startApp reach the MIDlet while
        // it is still starting.
        Phone.launch();
        Phone.access().pauseApp();
        Phone.access().startApp();
        Phone.waitFor(() -> Phone.game() != null);
        Phone.toMainMenu();
    }
}
