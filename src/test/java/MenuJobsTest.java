/*
 * Drives the running MIDlet through its start sequence, the main menu, the help, settings and
 * about dialogs, and the start menu. It then asserts on private fields that GameDriver reads by
 * name. All tests share one started MIDlet and the static fields of GameCanvas. Each test
 * therefore begins from GameDriver.mainMenu, restart, newGame or deleteStore, and puts back any
 * static value it changes. Keys go through GameDriver.press, and states that change over frames
 * are awaited with waitUntil rather than read at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1-5 and 7-12: the start, the main menu and its dialogs, the start menu. */
public class MenuJobsTest {

    /**
     * Runs once for the class, and the MIDlet stays up for every test below, so tests must reset
     * shared static state themselves rather than rely on a fresh process.
     */
    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /**
     * Reads the menu screen's private screenState. The tests below expect 2 for the main menu, 4
     * for the start menu and 3 once a game has been chosen.
     */
    private static int state(MainMenuScreen menu) throws Exception {
        return GameDriver.number(menu, "screenState");
    }

    @Test
    public void startShowsThreeLogosThenTheTitleThenTheMenu() throws Exception {
        MainMenuScreen menu = GameDriver.restart();
        // After restart the screen must be at -3 right away, and -2 follows without a key. Each
        // SELECT after that must move it to 0, then 1, then 2, the main menu.
        assertEquals(-3, state(menu));
        GameDriver.waitUntil(() -> state(menu) == -2);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 0);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 1);
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 2);
    }

    @Test
    public void mainMenuWrapsOverFiveEntriesAndOpensOne() throws Exception {
        MainMenuScreen menu = GameDriver.mainMenu();
        // The cursor starts on entry 0 and wraps: UP gives 4, the last of five entries, and two
        // DOWNs go from 4 to 0 to 1.
        GameDriver.press(GameDriver.UP);
        assertEquals(4, GameDriver.number(menu, "menuSelection"));
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(1, GameDriver.number(menu, "menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, GameDriver.number(menu, "subState"));
    }

    @Test
    public void helpTurnsFifteenPagesWrappingBothWays() throws Exception {
        MainMenuScreen menu = GameDriver.mainMenu();
        // Entry 1 opens help on page 0. LEFT wraps to page 14, the last of fifteen, and two RIGHTs
        // go from 14 to 0 to 1.
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT, GameDriver.LEFT);
        assertEquals(14, GameDriver.number(menu, "cursorIndex"));
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(1, GameDriver.number(menu, "cursorIndex"));
        // The right soft key closes the dialog back to subState 0 without leaving the main menu.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.number(menu, "subState"));
    }

    @Test
    public void settingsAreWrittenOnCloseAndReadAtTheNextStart() throws Exception {
        // Deleting the settings store first means the record read below can only have been written
        // by this test.
        GameDriver.deleteStore("DaejanggumSetDB");
        MainMenuScreen menu = GameDriver.mainMenu();
        // Entry 2 opens settings on row 0, where two RIGHTs must raise speedLevel from 0 to 2.
        // DOWN then moves to the second row, where LEFT must set soundMode to 1.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.SELECT, GameDriver.RIGHT, GameDriver.RIGHT);
        GameDriver.press(GameDriver.DOWN, GameDriver.LEFT);
        assertEquals(2, GameCanvas.speedLevel);
        assertEquals(1, GameCanvas.soundMode);
        // the cursor wraps over the dialog's two rows
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, GameDriver.number(menu, "cursorIndex"));
        GameDriver.press(GameDriver.UP);
        assertEquals(1, GameDriver.number(menu, "cursorIndex"));
        // Closing the dialog is what writes the store. The record is read back directly to pin its
        // layout: byte 0 holds soundMode and byte 2 holds speedLevel.
        GameDriver.press(GameDriver.RIGHT_SOFT);

        RecordStore store = RecordStore.openRecordStore("DaejanggumSetDB", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        assertEquals(1, record[0]);
        assertEquals(2, record[2]);
        // a new process starts with the defaults and reads the store
        GameCanvas.soundMode = 0;
        GameCanvas.speedLevel = 0;
        GameDriver.restart();
        assertEquals(1, GameCanvas.soundMode);
        assertEquals(2, GameCanvas.speedLevel);

        // At speedLevel 2 one frameDelay call must take at least 290 ms. Only a lower bound is
        // checked, because scheduling can make it longer.
        long begin = System.currentTimeMillis();
        ((GameCanvas) Main.display.getCurrent()).frameDelay();
        assertTrue(System.currentTimeMillis() - begin >= 290);
        // Puts the defaults back so later tests run at normal speed with the music on.
        GameCanvas.soundMode = 0;
        GameCanvas.speedLevel = 0;
    }

    @Test
    public void aboutHasTwoPages() throws Exception {
        MainMenuScreen menu = GameDriver.mainMenu();
        GameDriver.press(GameDriver.UP, GameDriver.UP, GameDriver.SELECT, GameDriver.RIGHT);
        assertEquals(3, GameDriver.number(menu, "subState"));
        assertEquals(1, GameDriver.number(menu, "infoIndex"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.number(menu, "infoIndex"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(1, GameDriver.number(menu, "infoIndex"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.number(menu, "subState"));
    }

    @Test
    public void startMenuGoesBackWithTheRightSoftKey() throws Exception {
        MainMenuScreen menu = GameDriver.mainMenu();
        // SELECT on entry 0 opens the start menu, state 4, and the right soft key returns to the
        // main menu, state 2.
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 4);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(() -> state(menu) == 2);
    }

    @Test
    public void newGameWithoutASaveLoadsAFreshGame() throws Exception {
        // With no game store, the start menu's cursor must start on entry 0, the new game, and
        // SELECT loads a game without asking first.
        GameDriver.deleteStore("DaejanggumDB");
        MainMenuScreen menu = GameDriver.mainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 4);
        assertEquals(0, GameDriver.number(menu, "menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 3);
        // A fresh game must start with 5000 money, 100 hp, questMode 1, quest 0 at 0 and every
        // stuff count at 0.
        GameCanvas2 game = GameDriver.enteredGame();
        assertEquals(5000, game.money);
        assertEquals(100, game.playerHp);
        assertEquals(1, game.questMode);
        assertEquals(0, game.questState[0]);
        for (int count : game.stuffCounts) {
            assertEquals(0, count);
        }
    }

    @Test
    public void newGameOverASaveAsksFirstAndKeyOneDeletesTheSave() throws Exception {
        // A game is started and left, and the test expects a save to exist afterwards. The cursor
        // then starts on entry 1, so UP is needed to reach the new game entry.
        GameDriver.newGame().money = 1;
        GameDriver.quitToMenu();
        MainMenuScreen menu = (MainMenuScreen) GameCanvas.screen;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 4);
        GameDriver.press(GameDriver.UP, GameDriver.SELECT);
        // Dialog 5 is the question asked before a save is overwritten, and the right soft key
        // dismisses it to subState 0.
        assertEquals(5, GameDriver.number(menu, "subState"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, GameDriver.number(menu, "subState"));
        // SELECT reopens dialog 5 because the cursor is still on entry 0, and the 1 key confirms.
        // The game store must then be gone and the new game back at 5000 money.
        GameDriver.press(GameDriver.SELECT, '1');
        assertFalse(GameCanvas.recordStoreExists("DaejanggumDB"));
        assertEquals(5000, GameDriver.enteredGame().money);
    }

    @Test
    public void continueWithoutASaveShowsDialogSix() throws Exception {
        GameDriver.deleteStore("DaejanggumDB");
        MainMenuScreen menu = GameDriver.mainMenu();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 4);
        // Entry 1 is continue. With no store it shows dialog 6, which the 7 key closes while the
        // start menu stays at state 4.
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(6, GameDriver.number(menu, "subState"));
        GameDriver.press('7');
        assertEquals(0, GameDriver.number(menu, "subState"));
        assertEquals(4, state(menu));
    }

    @Test
    public void continueBringsBackTheSavedGame() throws Exception {
        // Values set on the live game must survive quitToMenu and continue. assertNotEquals checks
        // that a new GameCanvas2 was built, so matching values must have been read back rather
        // than kept on the same object.
        GameCanvas2 played = GameDriver.newGame();
        played.money = 1234;
        played.stuffCounts[32] = 5;
        played.stuffCounts[60] = 2;
        played.playerHp = 70;
        played.questState[0] = 2;
        GameDriver.quitToMenu();
        MainMenuScreen menu = (MainMenuScreen) GameCanvas.screen;
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> state(menu) == 4);
        assertEquals(1, GameDriver.number(menu, "menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        GameCanvas2 game = GameDriver.enteredGame();
        assertNotEquals(played, game);
        assertEquals(1234, game.money);
        assertEquals(5, game.stuffCounts[32]);
        assertEquals(2, game.stuffCounts[60]);
        assertEquals(0, game.stuffCounts[0]);
        assertEquals(70, game.playerHp);
        assertEquals(1, game.questMode);
        assertEquals(2, game.questState[0]);
    }

    @Test
    public void mainMenuPlaysTheMusicWhileSoundIsOn() throws Exception {
        // Player 0 of the sound object's private players array is taken before the menu is shown,
        // so its state can be checked. Two frames give the menu loop time to start or stop it.
        Player player = ((Player[]) GameDriver.get(GameCanvas.sound, "players"))[0];
        GameDriver.mainMenu();
        GameDriver.frames(2);
        assertEquals(Player.STARTED, player.getState());
        // soundMode 1 must stop the music within two frames, and it is set back to 0 for the other
        // tests.
        GameCanvas.soundMode = 1;
        GameDriver.frames(2);
        assertNotEquals(Player.STARTED, player.getState());
        GameCanvas.soundMode = 0;
    }

    @Test
    public void savedIntsReadBackAsWritten() {
        byte[] buffer = new byte[8];
        // Checks the save file's int codec. Two of the four bytes written for 1 at offset 4 are
        // pinned, so the stored layout cannot drift, and a negative value at offset 0 must read
        // back unchanged.
        GameCanvas.writeInt(buffer, 4, 1);
        assertEquals((byte) 0xFF, buffer[4]);
        assertEquals((byte) 0xFE, buffer[7]);
        assertEquals(1, GameCanvas.readInt(buffer, 4));
        GameCanvas.writeInt(buffer, 0, -123456789);
        assertEquals(-123456789, GameCanvas.readInt(buffer, 0));
    }
}
