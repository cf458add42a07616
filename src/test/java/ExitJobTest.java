/*
 * Starts the MIDlet and reaches the main menu, then checks that pressing UP and SELECT there
 * removes the MIDlet's context from the emulator bridge.
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 6, in a JVM of its own: the main menu's exit ends the MIDlet. */
public class ExitJobTest {

    @Test
    public void exitEndsTheMidlet() throws Exception {
        GameDriver.start();
        GameDriver.mainMenu();
        assertNotNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
        GameDriver.press(GameDriver.UP, GameDriver.SELECT);
        assertNull(MIDletBridge.getMIDletContext(GameCanvas.midlet));
    }
}
