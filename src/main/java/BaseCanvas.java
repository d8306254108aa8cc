/*
 * Runs a MIDP game on one thread. run reads the screen size and the text table and calls start,
 * then loops until handleInput returns true, when it ends the MIDlet. Each frame it advances the
 * four timer slots by the elapsed milliseconds, copies the eight key slots for handleInput,
 * repaints, and sleeps 30 ms. keyPressed and keyReleased run on the UI thread and share the key
 * arrays with the loop under a lock on keys. Static helpers keep image slots, draw clipped regions
 * of images, lay out text, and do 20-bit fixed point maths, angles and random numbers; drawOnFrame
 * draws with the graphics that resetGraphics last stored.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas base of the game: the frame loop, keys, timers, image slots, text, fixed point maths and
 * vibration. GameScreen is its one subclass.
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    // Fixed point numbers have 20 fractional bits.
    public static final int FIXED_ONE = 1 << 20;
    /**
     * One half in fixed point, 524288.
     */
    public static final int FIXED_HALF = FIXED_ONE >> 1;

    /**
     * Set by run from the canvas size before start is called; resetGraphics clips to this area.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Entry i is line i of /texts.txt, with null for an empty line; if the file can't be read it
     * is an empty array.
     */
    public static String[] texts;
    /**
     * Up to four lines that drawDebug draws in red, one font height apart from the top.
     */
    public static String[] messages = new String[4];
    /**
     * Only stored by setVolume here.
     */
    public static int volume;
    public static int themeIndex;
    // The MIDlet that shows this canvas; it is ended when handleInput returns true.
    public static MIDlet midlet;

    protected int textMode;
    protected Image smallImage;
    protected Image bigImage;
    /**
     * Set to true by hideNotify; nothing in this class sets it back.
     */
    protected boolean backPressed;

    /**
     * Indexed by the slot numbers given to loadImage, getImage and drawSprite; a slot whose load
     * failed holds null, and drawSprite then draws nothing.
     */
    private static final Image[] images = new Image[35];
    private static final Random random = new Random();
    // Key states: bit 0 down, bit 1 changed this frame.
    private static final byte[] keys = new byte[8];
    /**
     * True when a release arrived while its press (state 3) was not yet seen by the loop, so the
     * press is delivered first and the release on the next frame.
     */
    private static final boolean[] releasePending = new boolean[8];
    /**
     * Four timer slots, one entry per slot in each array; timerElapsed holds the milliseconds not
     * yet turned into a count step.
     */
    private static final int[] timerCounts = new int[4];
    private static final int[] timerEnd = new int[4];
    private static final int[] timerPeriod = new int[4];
    private static final int[] timerElapsed = new int[4];
    private static final boolean[] timerRunning = new boolean[4];
    /**
     * Null until the first resetGraphics, so drawOnFrame needs a paint to have called
     * resetGraphics first.
     */
    private static Graphics frameGraphics;
    /**
     * Shared by all drawing and measuring; setFont replaces it.
     */
    private static Font font = Font.getDefaultFont();

    /**
     * Called once by run, after the screen size and texts are set and before the first frame.
     */
    public abstract boolean start();

    // Called when the canvas is hidden: the game is interrupted.
    public abstract void interrupted();

    /**
     * Called from showNotify when the canvas is shown again.
     */
    public abstract void requestRepaint();

    /**
     * Gets the milliseconds since the previous frame and this frame's copy of the key states;
     * returning true ends the loop and the MIDlet.
     */
    public abstract boolean handleInput(long elapsedMs, byte[] keys);

    public void run() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        texts = loadTexts("/texts.txt");
        start();
        // A per-frame copy, so key events arriving while handleInput runs don't change the states
        // it is reading.
        byte[] frameKeys = new byte[8];
        long last = System.currentTimeMillis();
        boolean done = false;
        while (!done) {
            long now = System.currentTimeMillis();
            // Includes the previous frame's work and its 30 ms sleep.
            long elapsed = now - last;
            last = now;
            // Timers move before input, so handleInput sees this frame's counts.
            updateTimers((int) elapsed);
            // The same lock keyPressed and keyReleased take on the UI thread.
            synchronized (keys) {
                for (int i = 0; i < 8; i++) {
                    // A key held down reads 3 on the frame of its press and 1 on the frames after;
                    // a normal release reads 2 once, then 0.
                    frameKeys[i] = keys[i];
                    // A key pressed and released within one frame is seen pressed in this frame
                    // and released in the next.
                    keys[i] = releasePending[i] ? 2 : (byte) (keys[i] & 1);
                    releasePending[i] = false;
                }
            }
            done = handleInput(elapsed, frameKeys);
            // serviceRepaints waits for the paint to finish, so each frame is drawn before the
            // sleep and the next handleInput.
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
            }
        }
        midlet.notifyDestroyed();
    }

    /**
     * State 3 is down and changed; cancelling a pending release makes a press, release and press
     * within one frame read as held.
     */
    protected void keyPressed(int keyCode) {
        int key = keyIndex(keyCode);
        synchronized (keys) {
            keys[key] = 3;
            releasePending[key] = false;
        }
    }

    /**
     * While the loop hasn't yet seen the press (still 3), the release is deferred so the press is
     * not lost; otherwise 2 marks up and changed.
     */
    protected void keyReleased(int keyCode) {
        int key = keyIndex(keyCode);
        synchronized (keys) {
            if (keys[key] == 3) {
                releasePending[key] = true;
            } else {
                keys[key] = 2;
            }
        }
    }

    protected void showNotify() {
        requestRepaint();
    }

    protected void hideNotify() {
        backPressed = true;
        interrupted();
    }

    /**
     * Codes -6 and -7 go to slots 6 and 7 before the game action lookup; the tests' Phone helper
     * sends them as its left and right soft keys.
     */
    private int keyIndex(int keyCode) {
        if (keyCode == -6) {
            return 6;
        }
        if (keyCode == -7) {
            return 7;
        }
        // getGameAction throws IllegalArgumentException for a code that is not a valid key; that
        // case falls through to slot 0.
        try {
            switch (getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 5;
            }
        } catch (IllegalArgumentException e) {
        }
        // Slot 0 collects the keys the game does not use.
        return 0;
    }

    /**
     * A key held across this call reads as up until its next event, and its release then reads 2.
     */
    public static void clearState() {
        synchronized (keys) {
            for (int i = 0; i < 8; i++) {
                keys[i] = 0;
                releasePending[i] = false;
            }
        }
    }

    // Timer slot: a count that goes up by one every periodMs from 0 until it reaches end.
    public static void startTimer(int slot, int periodMs, int end) {
        timerCounts[slot] = 0;
        timerElapsed[slot] = 0;
        timerPeriod[slot] = periodMs;
        timerEnd[slot] = end;
        timerRunning[slot] = true;
    }

    /**
     * Catches up several periods in one long frame and carries the remainder. Example: period 100,
     * end 5, elapsed 250 gives count 2 with 50 kept. A slot stays running after reaching end, with
     * its count held at end.
     */
    private static void updateTimers(int elapsed) {
        for (int slot = 0; slot < 4; slot++) {
            if (timerRunning[slot]) {
                timerElapsed[slot] += elapsed;
                while (timerCounts[slot] < timerEnd[slot] && timerElapsed[slot] >= timerPeriod[slot]) {
                    timerElapsed[slot] -= timerPeriod[slot];
                    timerCounts[slot]++;
                }
            }
        }
    }

    public static int timerCount(int slot) {
        return timerCounts[slot];
    }

    public static boolean timerActive(int slot) {
        return timerRunning[slot];
    }

    /**
     * Only the count and the running flag are reset; period and end stay until the next
     * startTimer.
     */
    public static void stopTimer(int slot) {
        timerRunning[slot] = false;
        timerCounts[slot] = 0;
    }

    /**
     * Any exception leaves the slot null, and that null is returned.
     */
    public static Image loadImage(int slot, String path) {
        try {
            images[slot] = Image.createImage(path);
        } catch (Exception e) {
            images[slot] = null;
        }
        return images[slot];
    }

    public static Image getImage(int slot) {
        return images[slot];
    }

    public static void unloadImage(int slot) {
        images[slot] = null;
    }

    public static void drawSprite(int x, int y, int srcX, int srcY, int w, int h, int anchor, int slot, Graphics g) {
        drawSprite(x, y, srcX, srcY, w, h, anchor, images[slot], g);
    }

    // Draws a region of the image; w or h -1 takes the whole image. The clip is left on the region.
    public static void drawSprite(int x, int y, int srcX, int srcY, int w, int h, int anchor, Image image, Graphics g) {
        if (image == null) {
            return;
        }
        if (w == -1) {
            w = image.getWidth();
        }
        if (h == -1) {
            h = image.getHeight();
        }
        // Only RIGHT and BOTTOM move the region; the centring flags are not read, so they draw as
        // TOP|LEFT.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // The clip limits drawing to the w by h region, and the image is shifted so that its pixel
        // (srcX, srcY) lands at (x, y). Example: the third 16-pixel frame of a strip has srcX 32,
        // so the image is drawn at x - 32.
        g.setClip(x, y, w, h);
        g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawOnFrame(int x, int y, int srcX, int srcY, int w, int h, int anchor, int slot) {
        drawSprite(x, y, srcX, srcY, w, h, anchor, slot, frameGraphics);
    }

    // Sets the clip to the whole screen; the graphics of the frame being painted are kept for
    // drawOnFrame.
    public static void resetGraphics(Graphics g) {
        // drawText and drawBackdrop both pass through here, so they also update the graphics that
        // drawOnFrame uses.
        frameGraphics = g;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawBackdrop(Graphics g) {
        // The reset is needed because drawSprite leaves the clip on its last region.
        resetGraphics(g);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws with whatever clip the graphics has; it does not reset it.
     */
    public static void drawDebug(Graphics g) {
        g.setColor(255, 0, 0);
        for (int i = 0; i < messages.length; i++) {
            if (messages[i] != null) {
                g.drawString(messages[i], 0, i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // One text an entry, one entry a line; an empty line is a missing (null) entry.
    private static String[] loadTexts(String path) {
        try {
            // If the resource is missing, the read on a null stream throws and the catch returns
            // an empty array.
            InputStream in = path.getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            // The count is newlines plus one, so "a\n\nb" gives three entries ("a", null, "b"),
            // and a trailing newline adds a final null entry.
            int count = 1;
            for (int i = 0; i < all.length(); i++) {
                if (all.charAt(i) == '\n') {
                    count++;
                }
            }
            String[] result = new String[count];
            int begin = 0;
            for (int i = 0; i < count; i++) {
                int end = all.indexOf('\n', begin);
                if (end == -1) {
                    end = all.length();
                }
                // Empty lines become null so that every index still matches its line number.
                result[i] = end > begin ? all.substring(begin, end) : null;
                begin = end + 1;
            }
            return result;
        } catch (Exception e) {
            return new String[0];
        }
    }

    public void setFont(int kind) {
        // Kind 0 selects bold and any other value plain, both small and proportional; the font is
        // static, so the change affects every later measure and draw.
        font = Font.getFont(Font.FACE_PROPORTIONAL, kind == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public int measureText(String text) {
        return text == null ? 0 : font.stringWidth(text);
    }

    public void drawText(Graphics g, char c, int x, int y, int w, int h, int align) {
        drawText(g, String.valueOf(c), x, y, w, h, align);
    }

    // align: 1 right, 4 centred across w, 8 centred down h, 0 top-left
    public void drawText(Graphics g, String text, int x, int y, int w, int h, int align) {
        if (text == null) {
            return;
        }
        // The right bit wins over centring. Example: w 100 with text width 40 and align 4 adds 30
        // to x; h 20 with font height 14 and align 8 adds 3 to y.
        if ((align & 1) != 0) {
            x += w - font.stringWidth(text);
        } else if ((align & 4) != 0) {
            x += (w - font.stringWidth(text)) >> 1;
        }
        if ((align & 8) != 0) {
            y += (h - font.getHeight()) >> 1;
        }
        // This also widens the clip to the whole screen, so text is not cut by a clip left by
        // drawSprite.
        resetGraphics(g);
        g.setFont(font);
        g.setColor(0, 0, 0);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Only whole values from -2048 to 2047 fit after the 20-bit shift.
     */
    public static int toFixed(int value) {
        return value << 20;
    }

    public static int fromFixed(int value) {
        // The arithmetic shift rounds toward negative infinity: minus one half gives -1.
        return value >> 20;
    }

    public static int mul(int a, int b) {
        // The product is formed in a long so the 40 fractional bits don't overflow. Example:
        // mul(FIXED_HALF, toFixed(3)) is 1572864, which is 1.5.
        return (int) (((long) a * b) >> 20);
    }

    // whole + num / den in fixed point
    public static int ratio(int whole, int num, int den) {
        // Example: ratio(2, 1, 4) is 2097152 + 262144, which is 2.25. The division truncates
        // toward zero, and den 0 throws ArithmeticException.
        return toFixed(whole) + toFixed(num) / den;
    }

    public static int abs(int value) {
        // Integer.MIN_VALUE comes back unchanged, because its negation overflows.
        return value < 0 ? -value : value;
    }

    // Cosine and sine of an angle of 0..255 for a full turn.
    public static int cos(int angle) {
        // Angle 64 is a quarter turn: cos gives 0 and sin gives FIXED_ONE. The cast truncates
        // toward zero.
        return (int) (Math.cos(angle * Math.PI / 128) * FIXED_ONE);
    }

    public static int sin(int angle) {
        return (int) (Math.sin(angle * Math.PI / 128) * FIXED_ONE);
    }

    public static int randomInt(int n) {
        // Returns 0 to n - 1; n must be positive or nextInt throws.
        return random.nextInt(n);
    }

    public static int randomBetween(int min, int max) {
        // Both ends are included: (3, 5) gives 3 + nextInt(3), so 3, 4 or 5.
        return min + randomInt(max - min + 1);
    }

    public static void setVolume(int value) {
        volume = value;
    }

    // The options screen has no theme entry, so there is no theme to apply.
    public static void applyTheme(int theme) {
    }

    // Options texts 30/31 turn vibration on and off.
    public static void vibrate() {
        // No vibration before MiniGolfMIDlet sets midlet; each call asks the display for 100 ms.
        if (SoundSettings.vibrationEnabled && midlet != null) {
            Display.getDisplay(midlet).vibrate(100);
        }
    }
}
