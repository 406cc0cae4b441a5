import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: the program's start. It shows the one game canvas and runs its loop in a thread. */
public class GloftDRVR extends MIDlet {
    public static GloftDRVR instance;

    private RaceCanvas canvas;

    public GloftDRVR() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new RaceCanvas();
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
