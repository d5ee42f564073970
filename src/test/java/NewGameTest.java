/*
 * Follows a new game from the main menu by hand. The name is typed by multi-tap on the phone keys,
 * an empty name is refused, and choosing hard mode scales health and pick-up limits. Screen 8
 * holds the name in inputText and screen 13 holds the difficulty list, whose second entry sets
 * hardMode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void nameByMultiTapThenDifficultyThenBriefing() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        assertEquals(11, Phone.screen());
        Phone.press(Phone.FIRE);
        assertEquals(8, Phone.screen());
        assertEquals(Phone.string(3), Phone.get("inputText").toString());
        // Each SOFT_RIGHT deletes one character, so pressing it once per character of the default
        // name empties the field.
        Phone.press(Phone.SOFT_RIGHT, Phone.string(3).length());
        Phone.press(Phone.FIRE);
        assertEquals("an empty name is not accepted", 8, Phone.screen());
        // Key 4 twice gives H. Key 2 then gives a, key 7 four times gives s, and key 3 gives d,
        // which the next SOFT_RIGHT deletes, leaving Has.
        Phone.press("4", 2);
        Phone.press("2");
        Thread.sleep(1100);
        Phone.press("7", 4);
        Phone.press("3");
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("Has", Phone.get("inputText").toString());
        // Key 3 twice gives e, completing Hase.
        Phone.press("3", 2);
        Phone.press(Phone.FIRE);
        assertEquals(13, Phone.screen());
        assertEquals("Hase", Phone.get("playerName"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(5, Phone.screen());
        assertTrue(Phone.get("hardMode"));
        assertTrue(Phone.get("loading"));
        assertEquals(Phone.string(106), Phone.get("message"));
        Phone.begin();
        assertFalse(Phone.get("loading"));
        // Hard mode scales the player's 400 health by 45875/65536 to 279. An enemy's 90 is scaled
        // by 78643/65536 to 107, with integer division rounding down.
        assertEquals(400 * 45875 / 65536, Phone.player()[12]);
        assertEquals(90 * 78643 / 65536, Phone.objects()[Phone.find(1)][12]);
        int[][] objects = Phone.objects();
        int[] health = objects[Phone.find(2)];
        Phone.step(health[0] / 16, health[1] / 16 - 1, Phone.DOWN);
        // Bit 0 of an object's flags is set once a pick-up is taken. Here it stays clear, because
        // 279 is already full health in hard mode.
        assertEquals("full hard mode health leaves the pack", 0, health[5] & 1);
        // 279 is the 400 limit scaled by the same 45875/65536, so the shield counts as full.
        Phone.set("shield", 279);
        int[] shield = objects[Phone.find(3)];
        Phone.step(shield[0] / 16, shield[1] / 16 - 1, Phone.DOWN);
        assertEquals("a full hard mode shield leaves it", 0, shield[5] & 1);
    }
}
