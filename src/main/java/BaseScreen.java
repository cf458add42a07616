/*
 * Abstract base for screens: subclasses supply the six Screen callbacks, while changeScreen runs
 * exit on the screen held in GameCanvas.screen before enter on the given one, and playSound
 * forwards to the shared SoundPlayer.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class BaseScreen implements Screen {

    public abstract void render(Graphics g);

    public abstract void enter();

    public abstract void exit();

    public abstract void refresh(Canvas canvas);

    public abstract void drawOverlay(Graphics g);

    public abstract void keyPressed(int keyCode);

    public final void changeScreen(Screen screen) {
        GameCanvas.screen.exit();
        screen.enter();
    }

    public final void playSound(int index, boolean isMidi) {
        GameCanvas.sound.play(index, isMidi);
    }
}
