/*
 * These tests drive a golf-style tournament mode through a Phone harness, by pressing keys,
 * waiting for GameScreen.screenId to reach given numbers, and reading or writing fields of
 * Tournament, SledPhysics and other classes by name. Each test starts from setUp's wiped state at
 * the title. Some tests walk the screens with newTour and play. Others call Tournament methods
 * directly after initRound. Persistence tests exit the phone mid-test and start a new one, so
 * tearDown exits whichever instance is current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TourTest {

    private Phone phone;

    @Before
    public void setUp() throws Exception {
        Phone.wipe();
        phone = Phone.toTitle();
    }

    @After
    public void tearDown() throws Exception {
        phone.exit();
    }

    /**
     * Rows are players: humans first, then the computer at index 2. Columns are holes, followed by
     * a total column at index total().
     */
    private byte[][] scores() throws Exception {
        return (byte[][]) phone.get("Tournament", "scores");
    }

    /** The course's hole count, which is also the index of a player's total in scores(). */
    private int total() throws Exception {
        return phone.num("Tournament", "holesPerCourse");
    }

    /** New tour with two humans, names kept, characters 0 and 0, course 1: the first intro. */
    private void newTour() throws Exception {
        // The first FIRE leaves the title. DOWN then FIRE on screen 8 chooses the two-human setup;
        // each human then confirms screens 9 and 10 once.
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 8);
        phone.press(Phone.DOWN, Phone.FIRE);
        for (int human = 0; human < 2; human++) {
            phone.waitFor("GameScreen", "screenId", 9);
            phone.press(Phone.FIRE);
            phone.waitFor("GameScreen", "screenId", 10);
            phone.press(Phone.FIRE);
        }
        phone.waitFor("GameScreen", "screenId", 11);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
    }

    /** From the intro: plays the hole in the given strokes and goes on from the comment. */
    private void play(int strokes) throws Exception {
        phone.waitFor("GameScreen", "screenId", 15);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        int player = phone.num("Tournament", "player");
        int hole = phone.num("Tournament", "hole");
        // The player and hole must be read after screen 21 is reached, because the write targets
        // the current player's cell. For example, play(3) as player 0 on hole 0 sets
        // scores[0][0]=3 and adds 3 to scores[0][total()].
        scores()[player][hole] = (byte) strokes;
        // A compound assignment on a byte narrows the sum back to byte, so a total above 127
        // wraps.
        scores()[player][total()] += strokes;
        phone.set("SledPhysics", "state", 2);
        phone.set("Tournament", "cameraMode", 2);
        phone.waitFor("GameScreen", "screenId", 20);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 16);
    }

    /**
     * hideNotify and showNotify are protected no-argument methods of the MIDP Canvas. Reflection
     * with setAccessible lets the test fire them on the phone's canvas as the platform would.
     */
    private void notify(String method) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(method);
        m.setAccessible(true);
        m.invoke(phone.canvas);
    }

    @Test
    public void aNewTourHasItsHumansAndComputerPlayers() throws Exception {
        newTour();
        // The players field counts only the humans, yet the arrays also hold a third entry, the
        // computer at index 2.
        assertEquals(2, phone.num("Tournament", "players"));
        byte[] characters = (byte[]) phone.get("Tournament", "characters");
        String[] names = (String[]) phone.get("Tournament", "playerNames");
        assertEquals(0, characters[0]);
        assertEquals(0, characters[1]);
        // The computer's character differs from the 0 both humans kept, and its name is the text
        // entry offset by that character.
        assertNotEquals(0, characters[2]);
        assertEquals(((String[]) phone.get("BaseCanvas", "texts"))[158 + characters[2]], names[2]);
        assertEquals(0, phone.num("Tournament", "player"));
    }

    @Test
    public void eachHumanPlaysTheHoleThenTheTableAndStandingsLeadToTheNextHole() throws Exception {
        newTour();
        play(3);
        // After only the first human, the computer's cell for hole 0 is still empty.
        assertEquals(0, scores()[2][0]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
        assertEquals(1, phone.num("Tournament", "player"));
        play(2);
        // the computer player's score is drawn once, after the last human
        int computer = scores()[2][0];
        // This is hole 0, so the computer's total must equal its single hole score.
        assertTrue(computer >= 2);
        assertEquals(computer, scores()[2][total()]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 17);
        byte[] order = (byte[]) phone.get("Tournament", "standings");
        // Standings list player indices in ascending order of total, so the lowest total comes
        // first.
        assertTrue(scores()[order[0]][total()] <= scores()[order[1]][total()]);
        assertTrue(scores()[order[1]][total()] <= scores()[order[2]][total()]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
        // After the standings, play moves to hole 1 and back to the first human.
        assertEquals(1, phone.num("Tournament", "hole"));
        assertEquals(0, phone.num("Tournament", "player"));
    }

    @Test
    public void theHoleTableShowsTheHolePlayedAndNoRowPastTheCourse() throws Exception {
        // For each hole, setting screen 16 must place the cursor on a six-row window that holds
        // the hole and ends no later than the last hole. If total() is 9 and the hole is 8, only
        // first=3 meets all three bounds.
        phone.call("Tournament", "initRound", (byte) 0);
        for (int hole = 0; hole < total(); hole++) {
            phone.set("Tournament", "hole", (byte) hole);
            phone.call("GameScreen", "setScreen", (byte) 16);
            int first = phone.num("GameScreen", "cursor");
            assertTrue(first <= hole && hole < first + 6 && first + 6 <= total());
        }
    }

    @Test
    public void aHumanWinUnlocksTheNextCourseAndEntersTheHighScores() throws Exception {
        newTour();
        // Player 0 takes 1 stroke and player 1 takes 2 on every hole, giving totals of total() and
        // 2*total(). Hole 0 in the previous test gave the computer at least 2 strokes. After the
        // last hole's standings, FIRE leads to screen 18 instead of 15.
        for (int hole = 0; hole < total(); hole++) {
            play(1);
            phone.press(Phone.FIRE);
            phone.waitFor("GameScreen", "screenId", 15);
            play(2);
            phone.press(Phone.FIRE);
            phone.waitFor("GameScreen", "screenId", 17);
            phone.press(Phone.FIRE);
        }
        phone.waitFor("GameScreen", "screenId", 18);
        assertEquals(0, ((byte[]) phone.get("Tournament", "standings"))[0]);
        // A human win unlocks course 1 and clears the saved tour. The restart below checks that
        // both are persisted, that course 2 stays locked, and that both humans' totals head the
        // high scores.
        assertEquals(false, ((boolean[]) phone.get("Tournament", "courseLocked"))[1]);
        assertEquals(false, phone.get("Tournament", "tournamentSave"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 5);
        phone.exit();
        phone = Phone.start();
        assertEquals(false, ((boolean[]) phone.get("Tournament", "courseLocked"))[1]);
        assertEquals(true, ((boolean[]) phone.get("Tournament", "courseLocked"))[2]);
        int[] high = (int[]) phone.get("Tournament", "highScores");
        assertEquals(total(), high[0]);
        assertEquals(2 * total(), high[1]);
    }

    @Test
    public void aTourQuitFromPauseResumesWithTheBallAndStrokes() throws Exception {
        newTour();
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        phone.press(Phone.UP);
        // One stroke is played with a fixed angle and power, and the ball's resting position is
        // recorded once SledPhysics.state returns to 0.
        phone.call("Tournament", "setAngle", 64);
        phone.call("Tournament", "strike", 30);
        phone.waitFor("SledPhysics", "state", 0);
        int x = phone.num("SledPhysics", "posX");
        int y = phone.num("SledPhysics", "posY");
        // LEFT_SOFT, DOWN, FIRE quits from the pause menu to screen 2. After a restart, the
        // title's first menu item must read Resume.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 2);
        phone.exit();
        phone = Phone.toTitle();
        assertEquals("Resume", ((String[]) phone.get("BaseCanvas", "texts"))[((int[]) phone.get("GameScreen", "menuItems"))[0]]);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
        assertEquals("1", phone.get("Tournament", "strokesText"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        // Resuming restores the ball position and both the stroke count and the score recorded for
        // that one stroke.
        assertEquals(x, phone.num("SledPhysics", "posX"));
        assertEquals(y, phone.num("SledPhysics", "posY"));
        assertEquals(1, scores()[0][0]);
    }

    @Test
    public void aTourQuitFromTheHoleTableResumesThere() throws Exception {
        newTour();
        play(3);
        // Quitting from the hole table after the first human has played must resume on that table.
        // From there play goes on to the second human, with the level map loaded again.
        phone.press(Phone.RIGHT_SOFT);
        phone.waitFor("GameScreen", "screenId", 2);
        phone.exit();
        phone = Phone.toTitle();
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 16);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
        assertEquals(1, phone.num("Tournament", "player"));
        assertNotNull(phone.get("LevelMap", "tileTypes"));
        play(2);
    }

    @Test
    public void hidingTheCanvasSavesTheTourAndPausesPlay() throws Exception {
        newTour();
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        // Deleting the saved tour first means a true tournamentSave can only come from hideNotify.
        // showNotify then brings play to screen 19.
        phone.call("Tournament", "deleteTour");
        notify("hideNotify");
        assertEquals(true, phone.get("Tournament", "tournamentSave"));
        notify("showNotify");
        phone.waitFor("GameScreen", "screenId", 19);
    }

    @Test
    public void computerPlayersTakeTheCharactersLeftByTheHumans() throws Exception {
        // Each of the twenty runs starts from a fresh initRound, so an assignment that varies
        // between calls is checked across several outcomes.
        for (int run = 0; run < 20; run++) {
            phone.call("Tournament", "initRound", (byte) 0);
            byte[] characters = (byte[]) phone.get("Tournament", "characters");
            characters[0] = 1;
            phone.call("Tournament", "assignPlayers");
            assertTrue(characters[1] != 1 && characters[2] != 1 && characters[1] != characters[2]);
        }
    }

    @Test
    public void highScoresInsertBelowAnEqualTotal() throws Exception {
        phone.call("Tournament", "initRound", (byte) 0);
        phone.set("Tournament", "course", (byte) 1);
        // This array is read once and checked after each insert, so the test relies on
        // insertHighScore changing it in place.
        int[] high = (int[]) phone.get("Tournament", "highScores");
        int second = high[6];
        // A total equal to the entry at index 6 goes in below it, at index 7, under the default
        // name. A total of 1 then goes in at index 5, pushing the earlier entry from 7 down to 8.
        // A total of 120 places nowhere and clears newHighScore.
        scores()[0][total()] = (byte) second;
        phone.call("Tournament", "insertHighScore");
        assertEquals(second, high[6]);
        assertEquals(second, high[7]);
        assertEquals("PLAYER 1", ((String[]) phone.get("Tournament", "highScoreNames"))[7]);
        scores()[0][total()] = (byte) 1;
        phone.call("Tournament", "insertHighScore");
        assertEquals(1, high[5]);
        assertEquals(second, high[8]);
        assertEquals(true, phone.get("Tournament", "newHighScore"));
        scores()[0][total()] = (byte) 120;
        phone.call("Tournament", "insertHighScore");
        assertEquals(false, phone.get("Tournament", "newHighScore"));
    }

    @Test
    public void theTourRecordIsReadBackFieldForField() throws Exception {
        // Each field is set to a value other than its initRound default. Only a real load can
        // restore these values after the second initRound. The savedScreen value of 2 is never set
        // here and must come from saveTour.
        phone.call("Tournament", "initRound", (byte) 0);
        phone.set("Tournament", "players", (byte) 2);
        phone.set("Tournament", "course", (byte) 2);
        phone.set("Tournament", "hole", (byte) 5);
        phone.set("Tournament", "player", (byte) 1);
        ((byte[]) phone.get("Tournament", "characters"))[2] = 2;
        ((String[]) phone.get("Tournament", "playerNames"))[1] = "abc";
        scores()[1][4] = 6;
        scores()[2][total()] = 40;
        phone.call("Tournament", "saveTour");
        phone.call("Tournament", "initRound", (byte) 0);
        phone.call("Tournament", "loadTour");
        assertEquals(2, phone.num("Tournament", "savedScreen"));
        assertEquals(2, phone.num("Tournament", "players"));
        assertEquals(2, phone.num("Tournament", "course"));
        assertEquals(5, phone.num("Tournament", "hole"));
        assertEquals(1, phone.num("Tournament", "player"));
        assertEquals(2, ((byte[]) phone.get("Tournament", "characters"))[2]);
        assertEquals("abc", ((String[]) phone.get("Tournament", "playerNames"))[1]);
        assertEquals(6, scores()[1][4]);
        assertEquals(40, scores()[2][total()]);
    }

    @Test
    public void aComputerWinUnlocksNothing() throws Exception {
        phone.call("Tournament", "initRound", (byte) 0);
        // Index 1 has the lowest total, 30. Setting screen 17 builds the standings that screen 18
        // reads, and course 1 must stay locked.
        scores()[0][total()] = 50;
        scores()[1][total()] = 30;
        scores()[2][total()] = 40;
        phone.call("GameScreen", "setScreen", (byte) 17);
        phone.call("GameScreen", "setScreen", (byte) 18);
        assertEquals(1, ((byte[]) phone.get("Tournament", "standings"))[0]);
        assertEquals(true, ((boolean[]) phone.get("Tournament", "courseLocked"))[1]);
    }
}
