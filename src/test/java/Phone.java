import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: runs the MIDlet in MicroEmulator, headless and in this process, with its classes
 * loaded by the emulator's MIDlet class loader; presses keys on its canvas and reads or sets the
 * static state of the game's classes through that loader. Record stores are files under
 * target/home (user.home), so they outlive a restart of the MIDlet.
 */
final class Phone {

    /**
     * The same numbers as the key slots in BaseCanvas.keyIndex.
     */
    static final int UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, FIRE = 5, LEFT_SOFT = 6, RIGHT_SOFT = 7;

    final MIDlet midlet;
    final Canvas canvas;

    private Phone(MIDlet midlet, Canvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    /** Deletes the record stores: the next start is a first start. */
    static void wipe() {
        // The record store files of the --rms file store; a missing directory is skipped.
        File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
    }

    /** Starts the MIDlet and waits for its first screen (the sound question, id 0). */
    static Phone start() throws Exception {
        // Taken first, so a MIDlet left from an earlier start is not mistaken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // --rms file keeps stores on disk between starts.
        Headless.main(new String[] {"--rms", "file", "--appclasspath", "target/classes", "MiniGolfMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("MiniGolfMIDlet")) {
                Object current = Display.getDisplay(midlet).getCurrent();
                if (current instanceof Canvas) {
                    Phone phone = new Phone(midlet, (Canvas) current);
                    phone.waitFor("GameScreen", "screenId", 0);
                    return phone;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the MIDlet and goes through the sound question (sound off) and the logo to the title. */
    static Phone toTitle() throws Exception {
        Phone phone = start();
        phone.press(DOWN, FIRE);
        phone.waitFor("GameScreen", "screenId", 2);
        phone.press(FIRE);
        return phone;
    }

    /**
     * From the title: loads a hole of single-course play for player 1 and waits for its intro. The
     * hole is chosen with fire on the hole choice, so the game's own thread loads it.
     */
    void loadHole(int course, int hole) throws Exception {
        // One player, character 0, then course and hole set directly.
        call("Tournament", "initRound", (byte) 1);
        ((byte[]) get("Tournament", "characters"))[0] = 0;
        set("Tournament", "course", (byte) course);
        set("Tournament", "hole", (byte) hole);
        call("GameScreen", "setScreen", (byte) 12);
        press(FIRE);
        waitFor("GameScreen", "screenId", 15);
        // the intro is loaded and drawn before the test goes on
        waitFor("GameScreen", "needsRepaint", false);
    }

    /** Loads a hole and starts play with the camera on the ball. */
    void playHole(int course, int hole) throws Exception {
        loadHole(course, hole);
        press(FIRE);
        waitFor("GameScreen", "screenId", 21);
        press(UP);
        waitFor("Tournament", "cameraMode", 1);
    }

    static int fixed(double value) {
        // Rounds to the nearest step of 20 fractional bits: fixed(10.5) = 11010048.
        return (int) Math.round(value * (1 << 20));
    }

    boolean running() {
        return MIDletBridge.getCurrentMIDlet() == midlet;
    }

    Class<?> type(String name) throws Exception {
        // The MIDlet's loader gives the running game's statics, not a second copy in the test's
        // loader.
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    Object get(String className, String field) throws Exception {
        return field(className, field).get(null);
    }

    int num(String className, String field) throws Exception {
        // Works for byte, short, int or long fields.
        return ((Number) get(className, field)).intValue();
    }

    void set(String className, String field, Object value) throws Exception {
        field(className, field).set(null, value);
    }

    Object call(String className, String method, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            // Matched by name and count only; the first declared match is called. A byte parameter
            // needs a Byte argument, so callers cast.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // Holds the canvas lock during the call, so it does not overlap game code that
                // locks the canvas.
                synchronized (canvas) {
                    return m.invoke(null, args);
                }
            }
        }
        throw new NoSuchMethodException(method);
    }

    private Field field(String className, String name) throws Exception {
        Field f = type(className).getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The screen's pixels as the emulator last painted them. */
    static int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    /** Presses and releases each key in turn, a few frames apart. */
    void press(int... keys) throws Exception {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    void down(int key) throws Exception {
        key("keyPressed", key);
    }

    void up(int key) throws Exception {
        key("keyReleased", key);
    }

    private void key(String method, int key) throws Exception {
        // Soft keys use -6 and -7 as keyIndex expects; the others use the device code of the game
        // action.
        int code = key == LEFT_SOFT ? -6 : key == RIGHT_SOFT ? -7
                : canvas.getKeyCode(new int[] {0, Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE}[key]);
        // Canvas's method is called, but the call dispatches to BaseCanvas's override.
        Method m = Canvas.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(canvas, code);
        // 120 ms spans several 30 ms frames, so the game sees each change before the next.
        Thread.sleep(120);
    }

    /** Waits until the static field holds the value. */
    void waitFor(String className, String field, Object value) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object now = get(className, field);
            // String forms compare, so 2 matches a byte field of 2 and false matches a Boolean.
            if (String.valueOf(now).equals(String.valueOf(value))) {
                return;
            }
            Thread.sleep(30);
        }
        throw new AssertionError(className + "." + field + " is " + get(className, field) + ", not " + value);
    }

    /** Ends the MIDlet through the title's exit question and waits for it to be gone. */
    void exit() throws Exception {
        if (!running()) {
            return;
        }
        // From any screen: title, exit question, yes.
        call("GameScreen", "setScreen", (byte) 2);
        press(RIGHT_SOFT, FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (running() && System.currentTimeMillis() < end) {
            Thread.sleep(30);
        }
    }
}
