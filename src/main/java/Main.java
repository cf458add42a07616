/*
 * MIDlet that does all its setup in the constructor: it builds the canvas, creates the assets,
 * installs the first screen, shows the canvas, and only then starts the loop thread, so the loop
 * never runs without a screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private GameCanvas gameCanvas;
    public static Display display;

    public Main() {
        display = Display.getDisplay(this);
        if (gameCanvas == null) {
            gameCanvas = new GameCanvas(this, display);
            gameCanvas.initAssets();
            gameCanvas.initScreen();
            display.setCurrent(gameCanvas);
            gameCanvas.startLoop();
        }
    }

    public final void destroyApp(boolean unconditional) {
        gameCanvas = null;
        notifyDestroyed();
    }

    public final void pauseApp() {
    }

    public final void startApp() {
    }
}
