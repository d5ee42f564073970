/*
 * Plays parts of levels and reads the game's object and cell arrays directly. Each object is an
 * int array: 0 and 1 are the pixel position, 4 the type, 5 the flag bits, 11 a tag and 12 health.
 * Bit 0 of the flags marks a hidden or taken object and bit 1 a destroyed one. Phone.objects
 * returns the game's own arrays, so references kept across key presses show live values. Movement
 * is made by placing the player on a cell centre and holding a direction.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    @Test
    public void walkingIsStoppedByWallsAndLowBlocks() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame(false);
        int[] player = Phone.player();
        // player is the game's own array, so the reads after walking see the new position.
        int x = player[0];
        Phone.hold(Phone.RIGHT, 500);
        assertTrue(player[0] > x);
        Phone.hold(Phone.LEFT, 1500);
        // After 1.5 s of walking left, the tile 6 pixels left of the player is wall tile 1, so the
        // player stopped against it.
        assertEquals(1, Phone.call("tileAt", player[0] - 6, player[1]));
        int[] low = Phone.cell(2);
        Phone.step(low[0], low[1] - 1, Phone.DOWN);
        // Walking down onto low block 2 leaves the player in the row above it.
        assertEquals(low[1] - 1, player[1] / 16);
    }

    @Test
    public void hintCheckpointAndEndTiles() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame(false);
        int[] hint = Phone.cell(10);
        Phone.step(hint[0], hint[1] - 1, Phone.DOWN);
        // Hint cell 10 opens a dialog and clears itself to 0, so it shows only once.
        assertTrue(Phone.get("inDialog"));
        assertEquals(0, Phone.cellAt(hint[0], hint[1]));
        Phone.press(Phone.FIRE);
        assertFalse(Phone.get("inDialog"));

        int[] secret = Phone.cell(17);
        // Secret cell 17 is reached from below, and it adds one to stats[3].
        Phone.step(secret[0], secret[1] + 1, Phone.UP);
        assertEquals(1, ((int[]) Phone.get("stats"))[3]);
        Phone.press(Phone.FIRE);

        int[] checkpoint = Phone.cell(40);
        Phone.step(checkpoint[0], checkpoint[1] - 1, Phone.DOWN);
        // Checkpoint 40 stores savedState and clears the cell to its right.
        assertNotNull(Phone.get("savedState"));
        assertEquals(0, Phone.cellAt(checkpoint[0] + 1, checkpoint[1]));
        Phone.press(Phone.FIRE);

        // Stepping onto end cell 100 leads to screen 7, the screen that the cheat key reaches in
        // the other tests.
        int[] end = Phone.cell(100);
        Phone.step(end[0], end[1] - 1, Phone.DOWN);
        Phone.waitFor(() -> Phone.screen() == 7);
    }

    @Test
    public void switchTilesTurnThePlayerAndShieldItFromShots() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.playLevel(1);
        int[] hintSwitch = Phone.cell(30);
        Phone.step(hintSwitch[0], hintSwitch[1] - 1, Phone.DOWN);
        Phone.hold(Phone.FIRE, 200);
        // FIRE at switch 30 sets playerState to 2, object index 3 to 2 and the switch cell to 6,
        // and opens its dialog.
        assertEquals(2, Phone.num("playerState"));
        assertEquals(2, Phone.player()[3]);
        assertTrue(Phone.get("inDialog"));
        assertEquals(6, Phone.cellAt(hintSwitch[0], hintSwitch[1]));
        Phone.press(Phone.FIRE);
        // Flag bit 0x80 stays set on the player after the dialog closes. Walking away ends
        // playerState 2.
        assertEquals(0x80, Phone.player()[5] & 0x80);
        Phone.hold(Phone.UP, 300);
        assertNotEquals(2, Phone.num("playerState"));
    }

    @Test
    public void targetsShotsEnemiesShootingBackAndABarrelChain() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame(false);
        int[][] objects = Phone.objects();
        int enemy = Phone.find(1);
        int barrel = Phone.find(6);
        // One column right of the enemy and three rows above puts it in range, and the game
        // selects it as the target without a key.
        Phone.placePlayer(objects[enemy][0] / 16 + 1, objects[enemy][1] / 16 - 3);
        Phone.waitFor(() -> Phone.num("targetIndex") == enemy);
        // STAR moves the target on, and two more presses bring the cycle back to the enemy.
        Phone.press(Phone.STAR);
        assertNotEquals(enemy, Phone.num("targetIndex"));
        Phone.press(Phone.POUND);
        // POUND switches weapons, and with only one weapon it stays on 0.
        assertEquals("level 1 has one weapon", 0, Phone.num("weaponType"));
        Phone.press(Phone.STAR, 2);
        assertEquals(enemy, Phone.num("targetIndex"));
        Phone.hold(Phone.FIRE);
        // The wait ends when the enemy's flag bit 1 is set. The kill counts in stats[1] and is
        // paid for from ammo[0], which starts at 50.
        Phone.waitFor(() -> 0 != (objects[enemy][5] & 2));
        Phone.release(Phone.FIRE);
        assertEquals(1, ((int[]) Phone.get("stats"))[1]);
        assertTrue(((int[]) Phone.get("ammo"))[0] < 50);
        assertTrue("the enemies shot back", Phone.player()[12] < 400);
        // the other guard keeps shooting while the barrel is hit: full health, so that it can't win
        Phone.player()[12] = 400;
        // Once the enemy is destroyed, the game selects the barrel by itself.
        Phone.waitFor(() -> Phone.num("targetIndex") == barrel);
        Phone.hold(Phone.FIRE);
        Phone.waitFor(() -> 0 != (objects[barrel][5] & 2));
        Phone.release(Phone.FIRE);
        Thread.sleep(300);
        int[] stats = Phone.get("stats");
        // The barrel counts in stats[2], and its blast adds a second kill to stats[1].
        assertEquals(1, stats[2]);
        assertEquals("the blast killed the other enemy", 2, stats[1]);
    }

    @Test
    public void pickUpsStopAtTheirLimits() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.newGame(false);
        int[][] objects = Phone.objects();
        int[] player = Phone.player();
        int[] health = objects[Phone.find(2)];
        Phone.step(health[0] / 16, health[1] / 16 - 1, Phone.DOWN);
        // At full health, stepping on the pack leaves its bit 0 clear.
        assertEquals("full health leaves the pack", 0, health[5] & 1);
        Phone.call("damageObject", player, 150);
        // 400 health minus 150 damage leaves 250. The pack then adds 100 to give 350 and sets bit
        // 0.
        assertEquals(250, player[12]);
        Phone.step(health[0] / 16, health[1] / 16 - 1, Phone.DOWN);
        assertEquals(350, player[12]);
        assertEquals(1, health[5] & 1);

        int[] shield = objects[Phone.find(3)];
        Phone.step(shield[0] / 16, shield[1] / 16 - 1, Phone.DOWN);
        // The shield pick-up fills the shield to 400.
        assertEquals(400, Phone.num("shield"));
        Phone.call("damageObject", player, 40);
        // Of 40 damage, the shield takes 30, leaving 370, and health takes 10, leaving 340.
        assertEquals("the shield takes three quarters", 370, Phone.num("shield"));
        assertEquals(340, player[12]);

        int[] ammo = objects[Phone.find(4)];
        Phone.step(ammo[0] / 16, ammo[1] / 16 - 1, Phone.DOWN);
        // Full ammo leaves the clip untaken. From 45, the clip tops up only to the 50 limit.
        assertEquals(0, ammo[5] & 1);
        ((int[]) Phone.get("ammo"))[0] = 45;
        Phone.step(ammo[0] / 16, ammo[1] / 16 - 1, Phone.DOWN);
        assertEquals(50, ((int[]) Phone.get("ammo"))[0]);
        assertEquals(1, ammo[5] & 1);
    }

    @Test
    public void secondWeaponCrateAndTagRevealOnLevelTwo() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.playLevel(1);
        // Level 2 starts on weapon 1, and POUND moves between weapons 0 and 1.
        assertEquals(1, Phone.num("weaponType"));
        Phone.press(Phone.POUND);
        assertEquals(0, Phone.num("weaponType"));
        Phone.press(Phone.POUND);
        assertEquals(1, Phone.num("weaponType"));
        int[][] objects = Phone.objects();
        int[] crate = objects[Phone.find(7)];
        int col = crate[0] / 16;
        int row = crate[1] / 16;
        // The crate stands on low block 2. Once shot, that cell and the one up and to the left
        // clear to 0. The crate counts in stats[2] and uses up ammo[1] from its 12.
        assertEquals(2, Phone.cellAt(col, row));
        Phone.placePlayer(col, row - 3);
        Phone.hold(Phone.FIRE);
        Phone.waitFor(() -> 0 != (crate[5] & 2));
        Phone.release(Phone.FIRE);
        Phone.waitFor(() -> Phone.cellAt(col, row) == 0);
        assertEquals(0, Phone.cellAt(col - 1, row - 1));
        assertEquals(1, ((int[]) Phone.get("stats"))[2]);
        assertTrue(((int[]) Phone.get("ammo"))[1] < 12);

        int[] ammo = objects[Phone.find(5)];
        Phone.step(ammo[0] / 16, ammo[1] / 16 - 1, Phone.DOWN);
        // The type 5 clip for the second weapon is taken even after that shooting.
        assertEquals(1, ammo[5] & 1);

        int guard = Phone.find(1);
        // The guard stays hidden with bit 0 set until the player steps on the cell whose value is
        // its tag, object index 11.
        assertEquals("hidden until its tag", 1, objects[guard][5] & 1);
        int[] tag = Phone.cell(objects[guard][11]);
        Phone.step(tag[0], tag[1] - 1, Phone.DOWN);
        assertEquals(0, objects[guard][5] & 1);
    }

    @Test
    public void bombDoorOpensTheWay() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.playLevel(2);
        int[] bomb = Phone.objects()[Phone.find(8)];
        int col = bomb[0] / 16;
        int row = bomb[1] / 16;
        int[] door = Phone.cell(35);
        Phone.step(door[0], door[1] - 1, Phone.DOWN);
        // FIRE held at door 35 sets bomb flag 0x40 and clears the cell right of the door. Then,
        // once the player has walked away, the bomb clears the cells above and to its right and is
        // marked destroyed with bit 1.
        Phone.hold(Phone.FIRE, 200);
        assertEquals(0x40, bomb[5] & 0x40);
        assertEquals(0, Phone.cellAt(door[0] + 1, door[1]));
        Phone.hold(Phone.LEFT, 1500);
        Phone.waitFor(() -> Phone.cellAt(col, row - 1) == 0);
        assertEquals(0, Phone.cellAt(col + 1, row));
        assertEquals(2, bomb[5] & 2);
    }
}
