import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game screen once, shows it full screen and sets its loop going.
 */
public final class MiniGolfMIDlet extends MIDlet {

    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after a pause. Only the first call creates the screen and its
        // thread; later calls show it again.
        if (screen == null) {
            // Set before the thread starts, because run ends the MIDlet through it.
            BaseCanvas.midlet = this;
            screen = new GameScreen();
            screen.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
