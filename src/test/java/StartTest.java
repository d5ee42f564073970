import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void languageChoiceMovesWithUpAndDown() throws Exception {
        Phone.start();
        assertEquals(0, Phone.num("languageIndex"));
        Phone.press(Phone.DOWN, 2);
        assertEquals(2, Phone.num("languageIndex"));
        Phone.press(Phone.UP, 3);
        assertEquals(4, Phone.num("languageIndex"));
    }
}
