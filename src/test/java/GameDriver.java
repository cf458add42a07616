/*
 * Test helper that starts the game once and waits for its canvas. It then feeds keys one at a time
 * on the display's event thread and sleeps a fixed frame time after each, so painting can catch
 * up. The navigation helpers build on each other: restart, mainMenu, newGame and enteredGame each
 * rely on the screen the step before reached. The reflection helpers read and write the screens'
 * private fields, and deleteStore removes a save between tests.
 */
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, once per test JVM, and drives it by
 * keys delivered on the emulator's event thread, where paint runs too.
 */
final class GameDriver {

    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameDriver() {
    }

    static synchronized void start() throws Exception {
        // Main.display stays set after the first start, so later tests in the same JVM reuse the
        // running MIDlet.
        if (Main.display == null) {
            // --rms memory keeps record stores in memory, so saves last only as long as the JVM.
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main"});
        }
        waitUntil(() -> Main.display.getCurrent() instanceof GameCanvas);
    }

    /** Starts over at the first logo, as the MIDlet's start does. */
    static MainMenuScreen restart() throws Exception {
        GameCanvas canvas = (GameCanvas) Main.display.getCurrent();
        onEventThread(canvas::initScreen);
        return (MainMenuScreen) GameCanvas.screen;
    }

    /** From the start, any key skips the three logos and the title: the main menu. */
    static MainMenuScreen mainMenu() throws Exception {
        MainMenuScreen menu = restart();
        press(SELECT, SELECT, SELECT, SELECT);
        return menu;
    }

    /** Main menu, start menu, new game: the loading bar, then the map. */
    static GameCanvas2 newGame() throws Exception {
        // Removes any save left by an earlier test, so the new game starts with no record.
        deleteStore("DaejanggumDB");
        mainMenu();
        press(SELECT, SELECT);
        return enteredGame();
    }

    /** The system menu's quit on the map: the game is saved and the main menu comes back. */
    static void quitToMenu() throws Exception {
        press(LEFT_SOFT, DOWN, SELECT);
        waitUntil(() -> GameCanvas.screen instanceof MainMenuScreen);
        frames(1);
    }

    static GameCanvas2 enteredGame() throws Exception {
        waitUntil(() -> GameCanvas.screen instanceof GameCanvas2);
        frames(2);
        return (GameCanvas2) GameCanvas.screen;
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each queued call captures its own key; GameCanvas.screen is read when the call runs,
            // after earlier keys may have changed it.
            onEventThread(() -> GameCanvas.screen.keyPressed(key));
            frames(1);
        }
    }

    static void frames(int count) throws InterruptedException {
        // A fixed wait of 300 ms per frame, not a check that a frame was drawn.
        Thread.sleep(count * 300L);
    }

    static void onEventThread(Runnable action) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        Throwable[] failure = new Throwable[1];
        // Any throwable is caught on the event thread and rethrown below, so the failure reaches
        // the test thread.
        Main.display.callSerially(() -> {
            try {
                action.run();
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        // Gives up after 10 seconds.
        if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer");
        }
        if (failure[0] != null) {
            throw new AssertionError("the game threw", failure[0]);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitUntil(Condition condition) throws Exception {
        // Polls every 100 ms for up to about 10 seconds.
        for (int i = 0; i < 100; i++) {
            if (condition.holds()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so inherited fields can't be
        // reached this way.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    static void set(Object owner, String name, Object value) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    static int number(Object owner, String name) throws Exception {
        // Going through Number lets byte and int fields be read alike.
        return ((Number) get(owner, name)).intValue();
    }

    static void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }
}
