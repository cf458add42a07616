/*
 * Enters the sea mini-game from a new game and checks its three-entry menu, a dive, a fish holding
 * the diver, the pause menu and both quest outcomes. The dive covers swimming, a catch and the
 * clock running out. The helpers dive, collect, timeUp and readDialog hold the waits and forged
 * states these tests share. collect and the hold test write private fields and press SELECT in one
 * GameDriver.onEventThread block, so that press acts on the forged state. Quest progress is read
 * from questState and, once the quest is done, from the game store's record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Scanner;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 26-29: the sea (FishingScreen): its menu, the dive, the pause menu and the quest. */
public class SeaJobsTest {

    private GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /**
     * DOWN then SELECT on the map opens the sea as the game's miniGame, where the mountain needs
     * UP.
     */
    private FishingScreen openSea() throws Exception {
        this.game = GameDriver.newGame();
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        return (FishingScreen) this.game.miniGame;
    }

    private static int field(FishingScreen sea, String name) throws Exception {
        return GameDriver.number(sea, name);
    }

    /** From the dive's menu entry to the end of the ready banner. */
    private static void dive(FishingScreen sea) throws Exception {
        // Only waits; the caller must already have pressed the SELECT that starts the dive.
        GameDriver.waitUntil(() -> field(sea, "screenId") == 1 && field(sea, "subState") == 1);
    }

    /** A press while the diver faces an item on the sea floor that needs one more press. */
    private static void collect(FishingScreen sea, int item) throws Exception {
        GameDriver.onEventThread(() -> {
            try {
                // Slot 0 is filled with the given item id and the other two slots are left as zero
                // bytes. targetIndex 0 aims the SELECT at slot 0.
                GameDriver.set(sea, "slotState", new byte[][] {{1, (byte) item, 1, 1, 5}, new byte[5], new byte[5]});
                GameDriver.set(sea, "targetIndex", (byte) 0);
                GameDriver.set(sea, "hookState", (byte) 0);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sea.keyPressed(GameDriver.SELECT);
        });
    }

    /** The clock runs out: the result banner, then any key shows the catch table. */
    private static void timeUp(FishingScreen sea) throws Exception {
        // subState 2 is the result banner, and the SELECT below must open the catch table as
        // subState 3.
        GameDriver.set(sea, "timeLeft", 0);
        GameDriver.waitUntil(() -> field(sea, "subState") == 2);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, field(sea, "subState"));
    }

    /** Turns the dialog's pages until its last one is shown. */
    private static void readDialog() throws Exception {
        // Waits until the page's text is no longer pending, then gives one more frame for
        // messageShown to be set. Only then is SELECT pressed to turn the page, so the loop
        // returns with the last page still on screen.
        while (true) {
            GameDriver.waitUntil(() -> !GameCanvas.text.pending);
            GameDriver.frames(1);
            if (GameCanvas.messageShown) {
                return;
            }
            GameDriver.press(GameDriver.SELECT);
        }
    }

    @Test
    public void menuOfThreeAndLeave() throws Exception {
        FishingScreen sea = openSea();
        assertEquals(0, field(sea, "screenId"));
        // Three DOWNs from 0 stop at 2, the last entry, and SELECT there leaves the sea.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(2, field(sea, "menuSelection"));
        GameDriver.press(GameDriver.SELECT);
        assertFalse(this.game.miniGameActive);
        assertEquals(null, this.game.miniGame);
    }

    @Test
    public void diveCollectsFromTheSeaFloorUntilTheClockEnds() throws Exception {
        FishingScreen sea = openSea();
        this.game.playerHp = 80;
        GameDriver.press(GameDriver.SELECT);
        dive(sea);
        // playerHp 80 must show as hpLevel 20, the hp missing from 100.
        assertEquals(20, field(sea, "hpLevel"));
        // the two-minute clock; its first second may already be counted
        int[] clock = this.game.clockDigits;
        assertTrue(clock[1] * 60 + clock[2] * 10 + clock[3] >= 118);
        GameDriver.press(GameDriver.DOWN);
        // DOWN must start the descent: casting is set and posY goes past 39.
        assertTrue((Boolean) GameDriver.get(sea, "casting"));
        assertTrue(field(sea, "posY") > 39);
        // breath is used up while under water
        GameDriver.waitUntil(() -> field(sea, "o2Level") > 0);
        int x = field(sea, "posX");
        GameDriver.press(GameDriver.RIGHT, GameDriver.RIGHT);
        assertTrue(field(sea, "posX") != x);

        // Item 2 from the sea floor must be counted in stuffCounts[1].
        collect(sea, 2);
        assertEquals(1, this.game.stuffCounts[1]);

        timeUp(sea);
        // In the catch table LEFT gives stepCount 2 and RIGHT gives 0. Leaving with hpLevel 50
        // must then set playerHp to 70, while the catch stays counted.
        GameDriver.press(GameDriver.LEFT);
        assertEquals(2, field(sea, "stepCount"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, field(sea, "stepCount"));
        GameDriver.set(sea, "hpLevel", 50);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, field(sea, "screenId"));
        assertEquals(70, this.game.playerHp);
        assertEquals(1, this.game.stuffCounts[1]);
    }

    @Test
    public void aFishHoldingTheDiverLetsGoAfterPresses() throws Exception {
        FishingScreen sea = openSea();
        GameDriver.press(GameDriver.SELECT);
        dive(sea);
        // Forges stage 1, hookState 2 and hookTimer 2. The first SELECT must keep hookState at 2
        // and the second must raise it to 3, leaving fish slot 0 with the values 1 and 2 checked
        // below.
        GameDriver.onEventThread(() -> {
            try {
                GameDriver.set(sea, "stage", (byte) 1);
                GameDriver.set(sea, "hookState", (byte) 2);
                GameDriver.set(sea, "hookTimer", 2);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            sea.keyPressed(GameDriver.SELECT);
        });
        assertEquals(2, field(sea, "hookState"));
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, field(sea, "hookState"));
        int[][] fishSlots = (int[][]) GameDriver.get(sea, "fishSlots");
        assertEquals(1, fishSlots[0][0]);
        assertEquals(2, fishSlots[0][3]);
    }

    @Test
    public void pauseResumesOrQuitsTheDive() throws Exception {
        FishingScreen sea = openSea();
        GameDriver.press(GameDriver.SELECT);
        dive(sea);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(this.game.gameStop);
        // In the pause menu, DOWN, DOWN, SELECT resumes the dive in screenId 1, while DOWN, SELECT
        // quits it. Both must clear gameStop.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN, GameDriver.SELECT);
        assertFalse(this.game.gameStop);
        assertEquals(1, field(sea, "screenId"));
        GameDriver.press(GameDriver.LEFT_SOFT, GameDriver.DOWN, GameDriver.SELECT);
        assertFalse(this.game.gameStop);
        assertFalse(this.game.miniGameActive);
    }

    @Test
    public void questDoneWithSixSeaCucumbersIsSaved() throws Exception {
        FishingScreen sea = openSea();
        // Menu entry 1 opens the quest talk as screenId 2. portraitFrames[1] must go from 0 to 1
        // once its pages have been read.
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        assertEquals(2, field(sea, "screenId"));
        GameDriver.waitUntil(() -> !GameCanvas.text.pending);
        assertEquals(0, GameCanvas2.portraitFrames[1]);
        readDialog();
        assertEquals(1, GameCanvas2.portraitFrames[1]);
        GameDriver.press(GameDriver.SELECT);
        dive(sea);
        // The quest asks for six of item 33, and lowering the count to 1 lets one forged catch
        // complete it. A quest catch must not be added to stuffCounts[32].
        byte[] target = (byte[]) GameDriver.get(sea, "targetInfo");
        assertEquals(33, target[0]);
        assertEquals(6, target[1]);
        target[1] = 1;
        collect(sea, 33);
        assertEquals(0, this.game.stuffCounts[32]);
        GameDriver.waitUntil(() -> field(sea, "subState") == 2);
        // SELECT dismisses the result banner and the right soft key leaves the table, which brings
        // back the quest talk. After two more dialogs, quest 0 must be marked 1 and saved at once.
        GameDriver.press(GameDriver.SELECT, GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(() -> field(sea, "screenId") == 2);
        readDialog();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> field(sea, "phase") == 4);
        readDialog();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(1, this.game.questState[0]);
        RecordStore store = RecordStore.openRecordStore("DaejanggumDB", false);
        // The int at offset 256 of record 1 in the game store must hold questState[0].
        assertEquals(1, GameCanvas.readInt(store.getRecord(1), 256));
        store.closeRecordStore();
        GameDriver.waitUntil(() -> field(sea, "screenId") == 0);

        // once done, only the refusal
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        readDialog();
        GameDriver.press(GameDriver.SELECT);
        assertEquals(2, field(sea, "screenId"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(() -> field(sea, "screenId") == 0);
    }

    @Test
    public void questNotDoneStaysOpenAndAsksAgain() throws Exception {
        FishingScreen sea = openSea();
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        readDialog();
        GameDriver.press(GameDriver.SELECT);
        dive(sea);
        timeUp(sea);
        // A dive with no catch must bring the talk back at phase 3 with questState[0] at 2, so the
        // quest stays open.
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitUntil(() -> field(sea, "screenId") == 2);
        assertEquals(3, field(sea, "phase"));
        assertEquals(2, this.game.questState[0]);
        readDialog();
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> field(sea, "screenId") == 0);
        GameDriver.press(GameDriver.DOWN, GameDriver.SELECT);
        GameDriver.waitUntil(() -> field(sea, "screenId") == 2);
        // The \\A delimiter reads the whole resource as one token. Its first char is skipped, and
        // the rest must equal the text shown when the quest is asked again.
        String asked = new Scanner(SeaJobsTest.class.getResourceAsStream("/txt/danzi_go_1.txt"), "UTF-8").useDelimiter("\\A").next();
        assertEquals(asked.substring(1), new String((char[]) GameDriver.get(GameCanvas.text, "textChars")));
    }
}
