/*
 * Enters the mountain mini-game from a new game and checks its two-entry menu, a full climb and
 * the pause menu. The climb covers gathering, the clock running out and the result table. States a
 * player would need luck to reach are written into private fields through GameDriver.set. Some are
 * set on their own, others together with a key press inside one GameDriver.onEventThread block.
 * The scene is the game's miniGame, and leaving it must clear both miniGame and miniGameActive.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 30-32: the mountain (GatherScene): its menu, the climb and the pause menu. */
public class MountainJobsTest {

    private GameCanvas2 game;

    @BeforeClass
    public static void startMidlet() throws Exception {
        GameDriver.start();
    }

    /**
     * UP then SELECT on the map opens the mountain as the game's miniGame.
     */
    private GatherScene openMountain() throws Exception {
        this.game = GameDriver.newGame();
        GameDriver.press(GameDriver.UP, GameDriver.SELECT);
        return (GatherScene) this.game.miniGame;
    }

    private static int field(GatherScene mountain, String name) throws Exception {
        return GameDriver.number(mountain, name);
    }

    /**
     * SELECT on menu entry 0 starts the climb, and the wait ends once sceneId 1 has reached
     * subState 1.
     */
    private static void climb(GatherScene mountain) throws Exception {
        GameDriver.press(GameDriver.SELECT);
        GameDriver.waitUntil(() -> field(mountain, "sceneId") == 1 && field(mountain, "subState") == 1);
    }

    @Test
    public void menuOfTwoAndLeave() throws Exception {
        GatherScene mountain = openMountain();
        assertEquals(0, field(mountain, "sceneId"));
        // Two DOWNs from 0 stop at 1, the second of two entries, and SELECT there leaves the
        // mountain.
        GameDriver.press(GameDriver.DOWN, GameDriver.DOWN);
        assertEquals(1, field(mountain, "menuCursor"));
        GameDriver.press(GameDriver.SELECT);
        assertFalse(this.game.miniGameActive);
        assertEquals(null, this.game.miniGame);
    }

    @Test
    public void climbGathersUntilTheClockEnds() throws Exception {
        GatherScene mountain = openMountain();
        this.game.playerHp = 90;
        climb(mountain);
        // the two-minute clock; its first second may already be counted
        int[] clock = this.game.clockDigits;
        // Two minutes are 120 seconds. The lowest reading accepted is 1:58, that is 60 + 50 + 8 =
        // 118.
        assertTrue(clock[1] * 60 + clock[2] * 10 + clock[3] >= 118);
        assertEquals(1, field(mountain, "lane"));
        // With playerHp set to 90, the climb must start in lane 1 with damage of at least 10.
        int damage = field(mountain, "damage");
        assertTrue(damage >= 10);
        GameDriver.press(GameDriver.RIGHT);
        // Either the move to lane 2 or a rise in damage happens first, so the wait accepts both.
        GameDriver.waitUntil(() -> field(mountain, "lane") == 2 || field(mountain, "damage") > damage);

        // Forging a found target in sprite 0 and pressing SELECT in the same block makes that
        // press gather it. The gather must add one to stuffCounts[16] and count it in row 0 of
        // itemTable.
        GameDriver.onEventThread(() -> {
            try {
                GameDriver.set(mountain, "flashTimer", (byte) 0);
                GameDriver.set(mountain, "targetFound", true);
                GameDriver.set(mountain, "selected", (byte) 0);
                ((int[][]) GameDriver.get(mountain, "sprites"))[0] = new int[] {88, 120, 17, 1, 1, 1, 1};
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            mountain.keyPressed(GameDriver.SELECT);
        });
        assertEquals(1, this.game.stuffCounts[16]);
        assertEquals(1, ((byte[][]) GameDriver.get(mountain, "itemTable"))[0][1]);

        // Zeroing timeLeft ends the climb, with the result banner shown as subState 2. SELECT
        // opens the table as subState 3, where LEFT must give stepCounter 4 and RIGHT must then
        // give 0.
        GameDriver.set(mountain, "timeLeft", 0);
        GameDriver.waitUntil(() -> field(mountain, "subState") == 2 && field(mountain, "stepCounter") > 0);
        GameDriver.press(GameDriver.SELECT);
        assertEquals(3, field(mountain, "subState"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(4, field(mountain, "stepCounter"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, field(mountain, "stepCounter"));
        // Leaving with damage 50 must leave playerHp at 70, and the gathered item stays counted.
        GameDriver.set(mountain, "damage", 50);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertEquals(0, field(mountain, "sceneId"));
        assertEquals(70, this.game.playerHp);
        assertEquals(1, this.game.stuffCounts[16]);
    }

    @Test
    public void pauseStopsTheClimbThenResumesOrQuits() throws Exception {
        GatherScene mountain = openMountain();
        climb(mountain);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertTrue(this.game.gameStop);
        int y = ((int[][]) GameDriver.get(mountain, "sprites"))[0][1];
        GameDriver.frames(2);
        assertEquals(y, ((int[][]) GameDriver.get(mountain, "sprites"))[0][1]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        assertFalse(this.game.gameStop);
        GameDriver.frames(2);
        assertTrue(y != ((int[][]) GameDriver.get(mountain, "sprites"))[0][1]);
        // From the pause menu, UP then SELECT must quit the climb and leave gameStop cleared.
        GameDriver.press(GameDriver.LEFT_SOFT, GameDriver.UP, GameDriver.SELECT);
        assertFalse(this.game.gameStop);
        assertFalse(this.game.miniGameActive);
    }
}
