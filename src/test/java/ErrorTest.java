/*
 * Shows that a level file missing from the MIDlet's classpath brings up a TextBox holding an error
 * report. It copies every file except Level1.bin into a temporary directory and points
 * Phone.classes there before starting. Four FIRE presses from the main menu then reach the level
 * load that fails.
 */
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class ErrorTest {
    @Test
    public void aMissingLevelShowsTheErrorBoxWithItsLog() throws Exception {
        Path copy = Files.createTempDirectory("classes");
        for (File file : new File("target/classes").listFiles()) {
            if (!file.getName().equals("Level1.bin")) {
                Files.copy(file.toPath(), copy.resolve(file.getName()));
            }
        }
        // Phone.classes is static, so every later start in the same JVM uses this copy as well.
        Phone.classes = copy.toString();
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.current() instanceof TextBox);
        String text = ((TextBox) Phone.current()).getString();
        // The report must hold both section markers. The assert message is the whole text, so a
        // failure shows what the box held.
        assertTrue(text, text.contains("--- CONTEXT:") && text.contains("--- LOG:"));
    }
}
