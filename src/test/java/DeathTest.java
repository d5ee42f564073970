/*
 * Kills the player through the game's own damageObject and checks the death menu and checkpoint
 * restores. Before any checkpoint is saved, the menu offers only two entries. After a checkpoint,
 * continuing puts back the player's row, full health and the map edits made before the save, and
 * undoes the ones made after it. The second test checks that edits replayed from one checkpoint
 * are carried into the next one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {
    /**
     * 1000 damage is more than the 400 health a new player has, so the call always ends in the
     * death menu.
     */
    static void die() throws Exception {
        Phone.call("damageObject", Phone.player(), 1000);
        Phone.waitFor(() -> Phone.get("inDeathMenu"));
    }

    @Test
    public void deathOffersCheckpointOnlyOnceSavedAndContinueRestoresIt() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame(false);
        die();
        // No checkpoint has been saved yet, so entry 36 is missing. It appears at 119 once one has
        // been saved.
        assertArrayEquals(new int[]{35, 22}, Phone.menu());
        Phone.press(Phone.FIRE);
        Phone.begin();

        // Stepping onto hint cell 10 clears it to 0, which gives an edit made before the
        // checkpoint. Cell 12, stepped on after the checkpoint, gives an edit made after it.
        int[] hint = Phone.cell(10);
        Phone.step(hint[0], hint[1] - 1, Phone.DOWN);
        Phone.press(Phone.FIRE);
        int[] checkpoint = Phone.cell(40);
        Phone.step(checkpoint[0], checkpoint[1] - 1, Phone.DOWN);
        Phone.press(Phone.FIRE);
        int savedY = Phone.player()[1];
        int[] later = Phone.cell(12);
        Phone.step(later[0], later[1] - 1, Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.cellAt(later[0], later[1]));
        die();
        assertArrayEquals(new int[]{36, 35, 22}, Phone.menu());
        Phone.press(Phone.FIRE);
        Phone.begin();
        assertEquals(savedY, Phone.player()[1]);
        // Index 12 of an object holds its health, restored here to the full 400.
        assertEquals(400, Phone.player()[12]);
        assertEquals("edits before the checkpoint stay", 0, Phone.cellAt(hint[0], hint[1]));
        assertEquals("edits after it are undone", 12, Phone.cellAt(later[0], later[1]));

        // After the third death, UP then FIRE ends at screen 3, and the saved checkpoint is
        // discarded with the run.
        die();
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() == 3);
        assertTrue(null == Phone.get("savedState"));
    }

    @Test
    public void aSecondCheckpointKeepsTheEditsReplayedFromTheFirst() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.playLevel(2);
        int[] door = Phone.cell(35);
        Phone.step(door[0], door[1] - 1, Phone.DOWN);
        // Holding FIRE for 200 ms at door cell 35 opens it to 0. This is the edit that both
        // checkpoints must keep.
        Phone.hold(Phone.FIRE, 200);
        int[] checkpoint = Phone.cell(40);
        Phone.step(checkpoint[0], checkpoint[1] - 1, Phone.DOWN);
        Phone.press(Phone.FIRE);
        die();
        Phone.press(Phone.FIRE);
        Phone.begin();
        assertEquals(0, Phone.cellAt(door[0], door[1]));
        // a level may hold checkpoints 40 to 44: this one gets a second
        ((byte[]) Phone.get("cellData"))[(checkpoint[1] + 2) * Phone.num("cellCols") + checkpoint[0]] = 41;
        // The 41 planted above sits two rows below the first checkpoint. Starting one row below
        // that checkpoint, the step walks down onto it.
        Phone.step(checkpoint[0], checkpoint[1] + 1, Phone.DOWN);
        Phone.press(Phone.FIRE);
        die();
        Phone.press(Phone.FIRE);
        Phone.begin();
        assertEquals("the door stays open", 0, Phone.cellAt(door[0], door[1]));
    }
}
