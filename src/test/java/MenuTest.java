/*
 * JUnit tests that drive the title, options, high score, help and exit screens of the running
 * MIDlet through the Phone helper. setUp deletes the record stores, so each test starts as a first
 * run with no save. tearDown ends the MIDlet through its exit question. The tests press keys, wait
 * for GameScreen.screenId to reach an expected number, and read or call static members of
 * GameScreen, SoundSettings and Tournament by name. middleEntry gives the menu text one place
 * after the cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    /**
     * Null until a test starts the phone; tearDown then has nothing to end.
     */
    private Phone phone;

    @Before
    public void setUp() {
        Phone.wipe();
    }

    @After
    public void tearDown() throws Exception {
        if (phone != null) {
            phone.exit();
        }
    }

    /**
     * Steps one entry past the cursor, wrapping modulo itemCount, and maps that entry through
     * menuItems to a text index. Example: itemCount 7 and cursor 6 read menuItems[0].
     */
    private String middleEntry() throws Exception {
        int[] items = (int[]) phone.get("GameScreen", "menuItems");
        int count = phone.num("GameScreen", "itemCount");
        String[] texts = (String[]) phone.get("BaseCanvas", "texts");
        return texts[items[(phone.num("GameScreen", "cursor") + 1) % count]];
    }

    /**
     * On the sound question DOWN turns effects off and UP back on; FIRE confirms, and the game
     * passes through screen 1 to the title, screen 2, which it enters at screenStep 1.
     */
    @Test
    public void startGoesFromTheSoundQuestionThroughTheLogoToTheTitle() throws Exception {
        phone = Phone.start();
        phone.press(Phone.DOWN);
        assertEquals(false, phone.get("SoundSettings", "sfxEnabled"));
        phone.press(Phone.UP);
        assertEquals(true, phone.get("SoundSettings", "sfxEnabled"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 1);
        phone.waitFor("GameScreen", "screenId", 2);
        assertEquals(1, phone.num("GameScreen", "screenStep"));
        // the info panel goes from the screen when its timer closes it
        Thread.sleep(500);
        // Taken while step 1 shows the panel; half a second after step 0 the pixels must differ.
        int[] panel = Phone.screen();
        phone.waitFor("GameScreen", "screenStep", 0);
        Thread.sleep(500);
        assertFalse(Arrays.equals(panel, Phone.screen()));
    }

    /**
     * UP makes "Exit" the middle entry, and two DOWNs move from there past "New tour" to "Single
     * course".
     */
    @Test
    public void titleEntriesOpenTheirScreensAndTheMenuRotates() throws Exception {
        phone = Phone.toTitle();
        assertEquals("New tour", middleEntry());
        phone.press(Phone.UP);
        assertEquals("Exit", middleEntry());
        phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals("Single course", middleEntry());
        // entry after entry, each opens its screen and Back returns to the title
        int[] screens = {9, 4, 5, 6, 7, 3};
        // Each round opens the entry in the middle, waits for its screen, forces the title back
        // with setScreen(2), then presses DOWN i + 2 times before the next FIRE.
        for (int i = 0; i < screens.length; i++) {
            phone.press(Phone.FIRE);
            phone.waitFor("GameScreen", "screenId", screens[i]);
            phone.call("GameScreen", "setScreen", (byte) 2);
            for (int k = 0; k <= i; k++) {
                phone.press(Phone.DOWN);
            }
            phone.press(Phone.DOWN);
        }
        // The entry now in the middle opens screen 8; the right soft key leads back to the title,
        // and on the title it opens question screen 3 with question 0.
        phone.call("GameScreen", "setScreen", (byte) 2);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 8);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 2);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 3);
        assertEquals(0, phone.num("GameScreen", "question"));
    }

    @Test
    public void withATourSaveTheMenuHasResumeFirst() throws Exception {
        phone = Phone.toTitle();
        assertEquals(7, phone.num("GameScreen", "itemCount"));
        // The save is made through reflection, and the restart then builds the menu from the
        // stored save.
        phone.call("Tournament", "saveTour");
        phone.exit();
        phone = Phone.toTitle();
        assertEquals(8, phone.num("GameScreen", "itemCount"));
        assertEquals("Resume", middleEntry());
        phone.press(Phone.DOWN);
        assertEquals("New tour", middleEntry());
        // a new tour first asks to delete the save
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 3);
        assertEquals(1, phone.num("GameScreen", "question"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 8);
        assertEquals(false, phone.get("Tournament", "tournamentSave"));
    }

    @Test
    public void optionsAreSavedOnBackAndKeptAfterARestart() throws Exception {
        phone = Phone.toTitle();
        phone.call("GameScreen", "setScreen", (byte) 4);
        // the sound question turned sound off; on plays the jingle
        phone.press(Phone.FIRE);
        // toTitle answered the sound question with off, so the first FIRE turns effects on and the
        // second turns them off.
        assertEquals(true, phone.get("SoundSettings", "sfxEnabled"));
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("SoundSettings", "sfxEnabled"));
        // DOWN then FIRE toggles vibration, and the entry's text becomes index 31.
        phone.press(Phone.DOWN, Phone.FIRE);
        assertEquals(false, phone.get("SoundSettings", "vibrationEnabled"));
        int[] items = (int[]) phone.get("GameScreen", "menuItems");
        assertEquals(31, items[1]);
        // Leaving with the right soft key stores the options; after the restart both settings read
        // back false.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 2);
        phone.exit();
        phone = Phone.start();
        assertEquals(false, phone.get("SoundSettings", "vibrationEnabled"));
        assertEquals(false, phone.get("SoundSettings", "sfxEnabled"));
    }

    @Test
    public void highScoreTablesTurnAndAResetBringsBackTheDefaults() throws Exception {
        phone = Phone.toTitle();
        int[] scores = (int[]) phone.get("Tournament", "highScores");
        int defaultFirst = scores[0];
        // Changes the shared array in place so that saveHighScores writes the 1, which must
        // survive the restart.
        scores[0] = 1;
        phone.call("Tournament", "saveHighScores");
        phone.exit();
        phone = Phone.toTitle();
        assertEquals(1, ((int[]) phone.get("Tournament", "highScores"))[0]);
        phone.call("GameScreen", "setScreen", (byte) 5);
        // Three tables wrap: RIGHT goes from 0 to 1, then LEFT goes from 1 to 0 and from 0 to 2.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("GameScreen", "selectedIndex"));
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(2, phone.num("GameScreen", "selectedIndex"));
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 2);
        // options, reset high scores, yes
        phone.call("GameScreen", "setScreen", (byte) 4);
        phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 3);
        // Question 2 confirms the reset; FIRE answers yes and returns to the options screen, 4.
        assertEquals(2, phone.num("GameScreen", "question"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 4);
        assertEquals(defaultFirst, ((int[]) phone.get("Tournament", "highScores"))[0]);
        int[] defaults = (int[]) phone.get("Tournament", "highScores");
        // Fifteen defaults in tables of five: within a table each score is 4 more than the one
        // before; i % 5 == 0 starts a table and also keeps index -1 from being read.
        for (int i = 0; i < 15; i++) {
            assertTrue(i % 5 == 0 || defaults[i] == defaults[i - 1] + 4);
        }
    }

    @Test
    public void helpAndAboutScrollThroughAllTheirLines() throws Exception {
        phone = Phone.toTitle();
        int[] screens = {6, 7};
        // Last cursor positions: 31 on screen 6 and 21 on screen 7.
        int[] lastCursor = {31, 21};
        for (int s = 0; s < 2; s++) {
            phone.call("GameScreen", "setScreen", (byte) screens[s]);
            // UP at the top leaves the cursor at 0, and DOWN pressed two times beyond the last
            // position stops there.
            phone.press(Phone.UP);
            assertEquals(0, phone.num("GameScreen", "cursor"));
            for (int i = 0; i < lastCursor[s] + 2; i++) {
                phone.press(Phone.DOWN);
            }
            assertEquals(lastCursor[s], phone.num("GameScreen", "cursor"));
            phone.press(Phone.RIGHT_SOFT);
            phone.waitFor("GameScreen", "screenId", 2);
        }
    }

    @Test
    public void exitNoReturnsToTheTitleAndYesEndsTheMidlet() throws Exception {
        phone = Phone.toTitle();
        // The right soft key on the title asks the exit question (screen 3), and a second right
        // soft key answers no.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 3);
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 2);
        // The right soft key asks again, and the left soft key answers yes, ending the MIDlet;
        // running() must turn false within 5 seconds.
        phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
        long end = System.currentTimeMillis() + 5000;
        while (phone.running() && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
        assertFalse(phone.running());
    }
}
