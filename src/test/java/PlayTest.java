/*
 * JUnit tests of play, each starting from a wiped store at the title and ending through
 * Phone.exit. Some tests walk the menus with key presses; others load a hole through the Phone
 * helper and then run the ball directly by calling SledPhysics, LevelMap and Tournament methods
 * through reflection, mostly in steps of 40 ms. The tests check loading, aiming and charging,
 * scoring, pausing, the map view, walls, the cup, slopes, water and tunnels. The last test
 * searches breadth first over putts to show that each cup of three courses can be reached from its
 * start, with roll stepping the ball the way play does.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PlayTest {

    /**
     * Started in setUp and ended in tearDown for every test.
     */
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
     * Example: cell(1, 1) is 9 + 1 + 9 * 30, which is 280.
     */
    private static int cell(int column, int row) {
        // holes lie at column 9, row 8 of the 30 x 30 map
        return 9 + column + (8 + row) * 30;
    }

    /**
     * Each call goes through Phone.call, which holds the canvas lock while it runs.
     */
    private void physics(int steps) throws Exception {
        for (int i = 0; i < steps; i++) {
            phone.call("SledPhysics", "update", 40L);
        }
    }

    /**
     * Fails if the state is not 0 within 20 seconds.
     */
    private void waitForRest() throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && phone.num("SledPhysics", "state") != 0) {
            Thread.sleep(50);
        }
        assertEquals(0, phone.num("SledPhysics", "state"));
    }

    @Test
    public void playersEditTheirNameAndChooseACharacter() throws Exception {
        // The second title entry leads to screen 9. DOWN, RIGHT and UP edit the name so it begins
        // "QK", and FIRE moves on to screen 10.
        phone.press(Phone.DOWN, Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 9);
        phone.press(Phone.DOWN, Phone.RIGHT, Phone.UP, Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 10);
        assertTrue(((String[]) phone.get("Tournament", "playerNames"))[0].startsWith("QK"));
        // From character 0, three RIGHTs and one LEFT leave character 2.
        phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT);
        assertEquals(2, ((byte[]) phone.get("Tournament", "characters"))[0]);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.num("GameScreen", "cursor"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 11);
    }

    @Test
    public void aLockedCourseDoesNotOpenAndHolesAreChosen() throws Exception {
        phone.call("Tournament", "initRound", (byte) 1);
        ((byte[]) phone.get("Tournament", "characters"))[0] = 0;
        phone.call("GameScreen", "setScreen", (byte) 11);
        // RIGHT selects course 1, and FIRE leaves the screen at 11 because that course is locked;
        // two LEFTs then wrap 1 to 0 to 2 over three courses.
        phone.press(Phone.RIGHT);
        assertEquals(1, phone.num("Tournament", "course"));
        phone.press(Phone.FIRE);
        assertEquals(11, phone.num("GameScreen", "screenId"));
        phone.press(Phone.LEFT, Phone.LEFT);
        assertEquals(2, phone.num("Tournament", "course"));
        // RIGHT wraps back to course 0; two DOWNs put the cursor on 2, and FIRE opens hole choice,
        // screen 12.
        phone.press(Phone.RIGHT, Phone.DOWN, Phone.DOWN);
        assertEquals(2, phone.num("GameScreen", "cursor"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 12);
        // LEFT from hole 0 wraps to the last hole, and two RIGHTs go on through 0 to 1.
        phone.press(Phone.LEFT);
        assertEquals(phone.num("Tournament", "holesPerCourse") - 1, phone.num("Tournament", "hole"));
        phone.press(Phone.RIGHT, Phone.RIGHT);
        assertEquals(1, phone.num("Tournament", "hole"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
        assertEquals(0, phone.num("GameScreen", "screenStep"));
    }

    @Test
    public void aHoleLoadsThenItsIntroStartsPlayWithTheCameraVisitingTheMarkedCells() throws Exception {
        phone.call("Tournament", "initRound", (byte) 1);
        ((byte[]) phone.get("Tournament", "characters"))[0] = 0;
        phone.call("GameScreen", "setScreen", (byte) 12);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 15);
        // loadStep ends at 49 once the hole is loaded; hole 0 of course 0 has par 2 and no strokes
        // yet.
        assertEquals(49, phone.num("Tournament", "loadStep"));
        assertEquals("2", phone.get("Tournament", "parText"));
        assertEquals("0", phone.get("Tournament", "strokesText"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        // Play starts with camera mode 0 and moves to 1 after the visit of the cup.
        assertEquals(0, phone.num("Tournament", "cameraMode"));
        // after the visit of the cup the camera follows the ball
        phone.waitFor("Tournament", "cameraMode", 1);
    }

    @Test
    public void aPuttAimedAtTheCupEndsTheHoleWithItsResult() throws Exception {
        phone.loadHole(0, 0);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        phone.press(Phone.UP);
        assertEquals(1, phone.num("Tournament", "cameraMode"));
        int aim = phone.num("Tournament", "shotAngle");
        // Separate down and up calls, each followed by the helper's 120 ms pause, so the key stays
        // held for that time.
        phone.down(Phone.LEFT);
        phone.up(Phone.LEFT);
        assertTrue(phone.num("Tournament", "shotAngle") < aim);
        phone.down(Phone.RIGHT);
        // Holding RIGHT turns the aim until it is exactly 192; the angle counts 256 to a full
        // turn.
        while (phone.num("Tournament", "shotAngle") != 192) {
            Thread.sleep(5);
        }
        phone.up(Phone.RIGHT);
        // hold fire to charge, release to putt
        phone.down(Phone.FIRE);
        assertEquals(true, phone.get("Tournament", "charging"));
        // Charge time for the putt; releasing the key counts the stroke at once.
        Thread.sleep(450);
        phone.up(Phone.FIRE);
        assertEquals(false, phone.get("Tournament", "charging"));
        assertEquals("1", phone.get("Tournament", "strokesText"));
        assertEquals(1, ((byte[][]) phone.get("Tournament", "scores"))[0][0]);
        // putts again until the ball drops
        while (phone.num("GameScreen", "screenId") == 21) {
            // Putts only when the ball is at rest (state 0).
            if (phone.num("SledPhysics", "state") == 0) {
                phone.down(Phone.FIRE);
                Thread.sleep(250);
                phone.up(Phone.FIRE);
            }
            Thread.sleep(300);
        }
        phone.waitFor("GameScreen", "screenId", 20);
        // State 2 is the ball in the cup; the result screen is 20.
        assertEquals(2, phone.num("SledPhysics", "state"));
        int overPar = ((byte[][]) phone.get("Tournament", "scores"))[0][0] - 2;
        int comment = phone.num("GameScreen", "cursor");
        // Over par -1 must give comment text 181; par must give 177 or 179; any other result a
        // text below 177.
        assertTrue(overPar == -1 ? comment == 181 : overPar == 0 ? comment == 177 || comment == 179 : comment < 177);
        phone.press(Phone.FIRE);
        // After the result, the hole screen is shown again at step 1, and FIRE returns to the
        // title.
        phone.waitFor("GameScreen", "screenId", 15);
        assertEquals(1, phone.num("GameScreen", "screenStep"));
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 2);
    }

    @Test
    public void eightStrokesEndTheHole() throws Exception {
        phone.playHole(0, 0);
        ((byte[][]) phone.get("Tournament", "scores"))[0][0] = 7;
        phone.call("Tournament", "setAngle", 64);
        phone.call("Tournament", "strike", 10);
        phone.waitFor("GameScreen", "screenId", 20);
        assertEquals(0, phone.num("SledPhysics", "state"));
    }

    @Test
    public void theMapViewScrollsAndTheRightSoftKeyReturns() throws Exception {
        phone.playHole(0, 0);
        phone.press(Phone.RIGHT_SOFT);
        // The right soft key switches to camera mode 4, where LEFT lowers LevelMap.viewX.
        assertEquals(4, phone.num("Tournament", "cameraMode"));
        int x = phone.num("LevelMap", "viewX");
        phone.press(Phone.LEFT);
        assertTrue(phone.num("LevelMap", "viewX") < x);
        int aim = phone.num("Tournament", "shotAngle");
        phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, phone.num("Tournament", "cameraMode"));
        // Leaving the map view restores mode 1 and keeps the aim.
        assertEquals(aim, phone.num("Tournament", "shotAngle"));
    }

    @Test
    public void pauseContinuesWhereItWasOrQuitsToTheTitle() throws Exception {
        phone.playHole(0, 0);
        phone.call("Tournament", "setAngle", 100);
        phone.press(Phone.LEFT_SOFT);
        // The left soft key pauses on screen 19; FIRE resumes at screen 21 with camera mode and
        // angle kept.
        phone.waitFor("GameScreen", "screenId", 19);
        phone.press(Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 21);
        assertEquals(1, phone.num("Tournament", "cameraMode"));
        assertEquals(100, phone.num("Tournament", "shotAngle"));
        // The left soft key, DOWN and FIRE pick the second pause entry and quit to the title.
        phone.press(Phone.LEFT_SOFT, Phone.DOWN, Phone.FIRE);
        phone.waitFor("GameScreen", "screenId", 2);
    }

    @Test
    public void aHoleIsLoadedFromHolesDat() throws Exception {
        phone.loadHole(0, 0);
        assertEquals(30, phone.num("LevelMap", "mapWidth"));
        assertEquals(30, phone.num("LevelMap", "mapHeight"));
        // Start at (10.5, 16.5) tiles, compared in 20-bit fixed point.
        assertEquals(Phone.fixed(10.5), phone.num("LevelMap", "startX"));
        assertEquals(Phone.fixed(16.5), phone.num("LevelMap", "startY"));
        assertEquals(0, phone.num("LevelMap", "startDir"));
        // Cell (1, 1) of the hole, map index 280, has tile type 14 and counts as a goal.
        assertEquals(14, ((byte[]) phone.get("LevelMap", "tileTypes"))[cell(1, 1)]);
        assertEquals(true, phone.call("LevelMap", "isGoal", cell(1, 1)));
        int[] markers = (int[]) phone.get("LevelMap", "markerCells");
        assertEquals(10, markers[6]);
        assertEquals(9, markers[7]);
        // the four sides of the 3 x 9 course, in half tiles
        int[][] walls = (int[][]) phone.get("SledPhysics", "walls");
        assertEquals(4, walls.length);
        assertEquals(2, ((byte[][]) phone.get("Tournament", "pars"))[0][0]);
        // a count byte past 127 still reads as that many walls, 7 bytes each
        byte[] data = new byte[1 + 128 * 7];
        // The byte holds -128, so the loader must read it unsigned to get 128; the walls are all
        // zeros.
        data[0] = (byte) 128;
        phone.call("SledPhysics", "loadWalls", new DataInputStream(new ByteArrayInputStream(data)));
        assertEquals(128, ((int[][]) phone.get("SledPhysics", "walls")).length);
    }

    @Test
    public void wallsBounceTheBallBack() throws Exception {
        phone.loadHole(0, 0);
        // Sent right at strength 30 from (10.5, 12.5); after ten 40 ms steps it must be moving
        // left and lie short of x = 12.
        phone.call("SledPhysics", "place", Phone.fixed(10.5), Phone.fixed(12.5));
        phone.call("SledPhysics", "shoot", 30, Phone.fixed(1), 0);
        physics(10);
        assertTrue(phone.num("SledPhysics", "velX") < 0);
        assertTrue(phone.num("SledPhysics", "posX") < Phone.fixed(12));
    }

    @Test
    public void theCupTakesASlowBallAndNotAFastOne() throws Exception {
        phone.loadHole(0, 0);
        // Starting just below the cup tile at row 9 and moving up, strength 0 ends in the cup
        // (state 2) within 25 steps, while strength 100 is moving and airborne (state 1) after 2
        // steps.
        phone.call("SledPhysics", "place", Phone.fixed(10.5), Phone.fixed(10.3));
        phone.call("SledPhysics", "shoot", 0, 0, Phone.fixed(-1));
        physics(25);
        assertEquals(2, phone.num("SledPhysics", "state"));
        phone.call("SledPhysics", "place", Phone.fixed(10.5), Phone.fixed(10.3));
        phone.call("SledPhysics", "shoot", 100, 0, Phone.fixed(-1));
        physics(2);
        assertEquals(1, phone.num("SledPhysics", "state"));
        assertEquals(true, phone.get("SledPhysics", "airborne"));
    }

    @Test
    public void aSlopeAcceleratesTheBallDownhill() throws Exception {
        phone.loadHole(0, 2);
        phone.call("SledPhysics", "place", Phone.fixed(10.5), Phone.fixed(10.5));
        // On hole 2 the ball moves only along x, and one step must give it a positive y speed.
        phone.call("SledPhysics", "shoot", 0, Phone.fixed(1), 0);
        physics(1);
        assertTrue(phone.num("SledPhysics", "velY") > 0);
    }

    @Test
    public void aBallInTheWaterIsLostAndComesBackWhereItRested() throws Exception {
        phone.playHole(0, 8);
        int x = phone.num("SledPhysics", "posX");
        int y = phone.num("SledPhysics", "posY");
        // State 4 is the ball lost in water; once at rest it must be back at the position it was
        // struck from.
        phone.call("Tournament", "strike", 20);
        phone.waitFor("SledPhysics", "state", 4);
        waitForRest();
        assertEquals(x, phone.num("SledPhysics", "posX"));
        assertEquals(y, phone.num("SledPhysics", "posY"));
    }

    @Test
    public void aTunnelTakesTheBallToItsExit() throws Exception {
        phone.playHole(1, 2);
        phone.call("SledPhysics", "place", Phone.fixed(10.5), Phone.fixed(12.6));
        phone.call("SledPhysics", "shoot", 0, 0, Phone.fixed(-1));
        // State 3 is the tunnel; the ball must come to rest at cell(4, 0), map index 253.
        phone.waitFor("SledPhysics", "state", 3);
        waitForRest();
        assertEquals(cell(4, 0), phone.num("SledPhysics", "currentCell"));
    }

    @Test
    public void everyCupCanBeReachedFromItsStart() throws Exception {
        // Handles are looked up once and kept in fields for roll.
        Method shoot = method("SledPhysics", "shoot", int.class, int.class, int.class);
        Method place = method("SledPhysics", "place", int.class, int.class);
        update = method("SledPhysics", "update", long.class);
        tick = method("LevelMap", "tick", int.class);
        exitTunnel = method("SledPhysics", "exitTunnel", int.class);
        state = phone.type("SledPhysics").getDeclaredField("state");
        cell = phone.type("SledPhysics").getDeclaredField("currentCell");
        for (int course = 0; course < 3; course++) {
            for (int hole = 0; hole < phone.num("Tournament", "holesPerCourse"); hole++) {
                phone.loadHole(course, hole);
                // putts from each resting place in 32 directions at 4 strengths, breadth first
                List<int[]> places = new ArrayList<int[]>();
                Set<Integer> seen = new HashSet<Integer>();
                places.add(new int[] {phone.num("LevelMap", "startX"), phone.num("LevelMap", "startY"), 0});
                boolean reached = false;
                // The search stops when the cup is reached, at depth 8, or after 150 places.
                for (int i = 0; i < places.size() && !reached && places.get(i)[2] < 8 && i < 150; i++) {
                    int[] from = places.get(i);
                    // 32 directions (every 8 of 256), each at strengths 10, 40, 70 and 100, so 128
                    // putts per place.
                    for (int angle = 0; angle < 256 && !reached; angle += 8) {
                        phone.call("Tournament", "setAngle", angle);
                        for (int power = 10; power <= 100 && !reached; power += 30) {
                            place.invoke(null, from[0], from[1]);
                            // setAngle fills Tournament.angleCos and angleSin, which give the
                            // direction for shoot.
                            shoot.invoke(null, power, phone.num("Tournament", "angleCos"), phone.num("Tournament", "angleSin"));
                            int state = roll();
                            // roll returns 1 only when the ball is still moving after 1000 steps.
                            assertTrue("the ball never rests on course " + (course + 1) + " hole " + (hole + 1), state != 1);
                            reached = state == 2;
                            int x = phone.num("SledPhysics", "posX");
                            int y = phone.num("SledPhysics", "posY");
                            // Resting places are merged on a quarter-tile grid: x >> 18 is x in
                            // quarter tiles, so 10.5 tiles becomes 42.
                            if (state == 0 && seen.add((x >> 18) * 1000 + (y >> 18))) {
                                places.add(new int[] {x, y, from[2] + 1});
                            }
                        }
                    }
                }
                // The ball goes back to its start before the result is checked.
                place.invoke(null, places.get(0)[0], places.get(0)[1]);
                assertTrue("course " + (course + 1) + " hole " + (hole + 1), reached);
            }
        }
    }

    private Method method(String className, String name, Class<?>... types) throws Exception {
        Method m = phone.type(className).getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m;
    }

    /**
     * Set at the start of everyCupCanBeReachedFromItsStart; only roll reads them.
     */
    private Method update, tick, exitTunnel;
    private Field state, cell;

    /** Runs the ball as play does, through tunnels and cannons, until it rests, drops or is lost. */
    private int roll() throws Exception {
        // Read after the hole is loaded; it is indexed by the same map cell as
        // SledPhysics.currentCell.
        byte[] flags = (byte[]) phone.get("LevelMap", "tileFlags");
        // 1000 steps of 40 ms is 40 seconds of play time.
        for (int step = 0; step < 1000; step++) {
            update.invoke(null, 40L);
            // The map is ticked by the same 40 ms as the physics step.
            tick.invoke(null, 40);
            int now = state.getInt(null);
            if (now == 3) {
                // In a tunnel the ball is moved to its exit and rolling goes on.
                exitTunnel.invoke(null, cell.getInt(null));
            } else if (now != 1) {
                // resting on the plate opens its gate
                for (int t = 0; now == 0 && flags[cell.getInt(null)] == -27 && t < 7000; t += 40) {
                    tick.invoke(null, 40);
                }
                return now;
            }
        }
        return 1;
    }
}
