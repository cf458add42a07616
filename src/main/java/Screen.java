import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks the canvas routes to the active screen: painting, the loop's refresh tick and key
 * presses, with enter and exit bracketing its use.
 */
public interface Screen {
    public abstract void render(Graphics g);

    public abstract void enter();

    public abstract void exit();

    public abstract void refresh(Canvas canvas);

    public abstract void drawOverlay(Graphics g);

    public abstract void keyPressed(int keyCode);

}
