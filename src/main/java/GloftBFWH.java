/*
 * Entry point that shows a RenderHost, running it on its own thread, and on destroy may pass
 * AppHost.exitRequest to platformRequest after releasing RenderHost resources.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftBFWH
extends MIDlet {
    public static RenderHost screen = null;
    public static GloftBFWH instance;
    public static Display display = null;

    public GloftBFWH() {
        System.gc();
        instance = this;
    }

    public final void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // Only the first start builds the screen and its thread; a resume after pause re-shows the
        // existing one, so no second render thread starts.
        if (screen == null) {
            screen = new RenderHost();
            display.setCurrent(screen);
            new Thread(screen).start();
        } else {
            display.setCurrent(screen);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // A pending URL is opened in the platform browser before exiting
        if (AppHost.exitRequest != null) {
            // A null screen skips teardown, so RenderHost.releaseResources() runs at most once.
            if (screen != null) {
                RenderHost.releaseResources();
                screen = null;
            }
            // Any exception from platformRequest is dropped, so the MIDlet still reaches
            // notifyDestroyed.
            try {
                GloftBFWH.instance.platformRequest(AppHost.exitRequest);
            }
            catch (Exception exception) {
            }
        }
        // Reached whether or not an exit request was pending.
        this.notifyDestroyed();
    }
}
