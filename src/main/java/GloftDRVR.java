/*
 * Starts the game: the first startApp creates the race canvas, shows it full screen and runs it on
 * a new thread, later startApp calls after a pause do nothing, and destroyApp releases the screen
 * before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It shows the one game canvas full screen (so the soft keys reach it as the key
 * codes -6 and -7, which its key map reads) and runs its loop in a thread.
 */
public class GloftDRVR extends MIDlet {
    public static GloftDRVR instance;

    private RaceCanvas canvas;

    public GloftDRVR() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new RaceCanvas();
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        canvas.releaseScreen();
        notifyDestroyed();
    }
}
