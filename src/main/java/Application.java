/*
 * Starts the program: the constructor takes the locale from an application property, falls back to
 * the device's microedition.locale, loads the strings for it and builds the game screen. startApp
 * shows that screen and runs it on its own thread, and destroyApp asks it to exit and joins that
 * thread before notifying the system.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Application extends MIDlet
{
    private GameScreen canvas;
    private Thread gameThread = null;

    public Application()
    {
        String locale;

        if ((locale = getAppProperty("MobiLeap-Locale")) == null)
        {
            locale = System.getProperty("microedition.locale");
        }

        Localizer.loadStrings(this, locale);

        canvas = new GameScreen(this);
    }

    protected final void startApp() throws MIDletStateChangeException
    {
        Display.getDisplay(this).setCurrent(canvas);

        // startApp can run again after a pause, so the null check keeps a single game thread.
        if (gameThread == null)
        {
            // Start game screen thread
            gameThread = new Thread(canvas);
            gameThread.start();
        }
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp(boolean unconditional)
    {
        // Ask game thread to exit
        canvas.requestExit();

        // Wait for game thread to exit
        try
        {
            gameThread.join();
        }

        catch (Exception e)
        {
        }

        // Notify the system about exit
        notifyDestroyed();
    }
}
