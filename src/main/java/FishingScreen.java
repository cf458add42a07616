/*
 * Runs a timed underwater collecting mini-game with three screens: a menu, a play field and a
 * dialog. screenId selects the screen. A switch is requested through pendingScreen and happens at
 * the end of render, which releases the old screen's images and loads the new ones. On the play
 * field, painting drives the game: drawScene calls update once per frame, and update advances the
 * clock, the rising and sinking floor items, the swimming fish and the player's glide, while key
 * handlers steer or hit the targeted item. Shared counters (stepCount, animTick, tailTick) and the
 * slotState and fishSlots tables tie movement, collision and drawing together. A quest run cycles
 * intro dialog, play, result banner, catch table and result dialog, with phase choosing the text
 * and next screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * enter must run before render: it loads the menu images render expects, and keyPressed and
 * refresh then dispatch on the screenId it sets.
 */
public final class FishingScreen extends BaseScreen {
    /**
     * Fixed size of the drawing area, used for full repaints, the back buffer, clip resets and the
     * fade image; GameCanvas offsets place it on the device screen.
     */
    private static final int CANVAS_W = 176;
    private static final int CANVAS_H = 208;

    // Game phases
    private static final byte PHASE_PLAYING = 1;
    /**
     * Phase 0, which has no constant, is the quest intro; initScene picks the dialog text from
     * phase and onDialogKey picks what a key does next.
     */
    private static final byte PHASE_RESULT = 2;
    private static final byte PHASE_SHOW_CATCH = 3;
    private static final byte PHASE_FINISH = 4;

    /**
     * Host canvas holding the shared state read and written here: pause flag, timing, clock
     * digits, dialog, portraits, quest state and item counts.
     */
    private GameCanvas2 game;
    /**
     * Set by the menu; the next render calls exit instead of drawing anything.
     */
    public boolean finished;

    private Image[] backgroundImages;
    private Image interfaceImage;
    private Image subMenuImage;
    private Image[] readyImages;
    private Image[] stuffImages;
    private Image[] charBodyImages;
    private Image[] charFaceImages;
    private Image[] gaugeImages;
    private Image[] npcImages;
    private Image numberImage;
    private Image rockImage;
    private Image buttonImage;
    private Image struckImage;
    private Image sharkImage;
    private Image waterImage;
    private Image getImage;
    private Image[] menuImages;
    private Image[] menuBarImages;
    private Image topBack;
    private Image midBack;
    private Image bottomBack;
    private Image menuBack;
    private Image[] resultImages;
    /**
     * Seconds left in a round, starting at 120; updateTimer takes one per second and ends the
     * round once it is 0.
     */
    private int timeLeft;
    /**
     * Entry x per fish kind, indexed by fishSlots[...][4]: kind 0 starts at -2 and swims right,
     * kinds 1 and 2 start at 210, past the right edge, and swim left.
     */
    private int[] slotBaseX = {-2, 210, 210};
    /**
     * Centre y of each fish lane; the stage thresholds bracket them, e.g. lane 0 at 90 lies
     * between 83 and 95.
     */
    private int[] slotY = {90, 123, 155};
    private byte phase;
    /**
     * 0 menu, 1 play field, 2 dialog; -1 only between enter and its setScreen call, so that call
     * always sees a change and loads images.
     */
    private byte screenId;
    /**
     * Requested screen plus one, so 0 means none: 1 menu, 2 play field, 3 dialog. render acts on
     * it after drawing, and initScene clears it.
     */
    public byte pendingScreen;
    /**
     * Play-field sub-state: 0 ready countdown, 1 playing, 2 result banner, 3 catch table.
     */
    private byte subState;
    /**
     * Distances of the four glide steps, [0] horizontal and [1] vertical, indexed by stepCount.
     */
    private byte[][] glideSteps;
    /**
     * Shared counter whose meaning follows subState: glide step while playing, frame counter in
     * the countdown and banner, page index in the catch table. initScene and loadResultImages zero
     * it when its meaning changes.
     */
    private byte stepCount;
    /**
     * Direction last set: 0 up, 1 left, 2 right, 3 down; moveFloat moves along it.
     */
    private byte moveDir;
    /**
     * Side to restore when diving from the surface, where side is 0; updated on every turn.
     */
    private byte lastSide;
    /**
     * 0 at the surface; 1 puts the body to the right of posX and 2 to its left, which is how
     * findTarget, slotZone, hitsFish and drawHook measure it.
     */
    private byte side;
    /**
     * Body sprite (dx, dy) pairs per side, indexed by animFrame times two.
     */
    private byte[][] spriteOffsets = {
            {-1, 18, -1, 18},
            {15, -2, 17, 1, 14, 3},
            {-33, 0, -33, 2, -33, 2}
    };
    /**
     * Width of each body frame in the side strips; frameOffsets gives its source x (0, 17, 33).
     */
    private byte[] frameWidths = {17, 16, 19};
    private byte[] frameOffsets = {0, 17, 33};
    /**
     * Player anchor, kept within x 18..158 and y 39..174; any y below 58 counts as the surface.
     */
    private int posX;
    private int posY;
    /**
     * Alternates 0 and 1 while idle, held or blinking, and 0 and 2 while hitting an item
     * (hookState 1).
     */
    private byte animFrame;
    /**
     * 0 free, 1 hitting the targeted floor item, 2 held by a kind-0 fish, 3 blinking for seven
     * frames after being let go.
     */
    private byte hookState;
    /**
     * Face image index: 1 once oxygen is full and damage is rising, back to 0 when oxygen falls
     * again.
     */
    private byte gaugeState;
    /**
     * Damage taken, 0..100, drawn as the empty top part of the left gauge; a round starts it at
     * 100 minus game.playerHp.
     */
    private int hpLevel;
    /**
     * Oxygen used, 0..100, drawn the same way on the right gauge.
     */
    private byte o2Level;
    /**
     * Depth band: -1 at the surface, then 0..6 going down. Odd stages lie inside fish lanes 0..2
     * and stage 6 is the floor where items rise.
     */
    private byte stage;
    /**
     * True from diving until surfacing; drives oxygen use in updateGauges.
     */
    private boolean casting;
    private boolean hookReady;
    private byte holdTicks;
    /**
     * Fade frame 0..2 and direction: 0 fades out towards the finish dialog, 1 fades back in.
     */
    private byte fadeStep;
    private byte fadeDir;
    private boolean fading;
    /**
     * Menu row 0..2; also reset when the play field pauses.
     */
    private byte menuSelection;
    /**
     * Quest goal as {item id, count still needed}; it is only built in the intro dialog, and it is
     * only read while phase is PHASE_PLAYING, which that dialog sets.
     */
    private byte[] targetInfo;
    /**
     * Action presses still needed to break free of a holding fish.
     */
    private int hookTimer;
    /**
     * Floor slot whose item was just collected, for the rising pickup label; -1 when none.
     */
    private byte lastCaught;
    /**
     * Where the bubble animation restarts; refreshed every third frame from the anchor.
     */
    private int tipX;
    private int tipY;
    /**
     * 0 time up, 1 damage full, 2 quest goal met; selects the banner image, and 2 leads to
     * PHASE_RESULT.
     */
    private byte resultKind;
    private byte resultFrame;
    /**
     * Per floor slot: [0] active flag, [1] item id, [2] hits left, [3] 0 rising or 1 sinking, [4]
     * height 0..5.
     */
    private byte[][] slotState;
    /**
     * Seven rows of {item id, count collected} for the catch table; fishToIndex maps an id to its
     * row.
     */
    private byte[][] fishTable;
    /**
     * Bubble size in pixels for tailTick 0, 1 and 2.
     */
    private byte[] tailSizes = {4, 4, 5};
    private byte tailTick;
    /**
     * Floor slot the player can hit now, or -1; recomputed every frame at stage 6.
     */
    private byte targetIndex;
    private byte flashTick;
    /**
     * Draw offset per fish kind: kind 0 is drawn 48 px left of its x, so its x is its leading
     * right edge.
     */
    private byte[] charXOffsets;
    /**
     * Per lane: [0] 0 none, 1 swimming, 2 holding the player; [1] x; [2] y; [3] release counter
     * starting at 1; [4] kind 0..2.
     */
    private int[][] fishSlots;
    /**
     * Left and right x of floor slot 0's hittable span; each later slot is 37 px further right.
     */
    private byte[] hookOffsets;
    /**
     * Per-kind x step indexed by animTick: kind 0 moves right 5 a frame, kind 1 left 2 or 3, kind
     * 2 left 3 to 5.
     */
    private byte[][] moveAccel;
    /**
     * Frame width and height per fish kind; two frames sit side by side in each strip.
     */
    private byte[][] spriteSizes;
    /**
     * Runs 0..3 and advances once per update in moveFish; it indexes moveAccel and picks fish
     * frames by parity.
     */
    private byte animTick;

    /**
     * Only builds the fixed tables and links the host; images and round state come later from
     * enter and setScreen.
     */
    public FishingScreen(GameCanvas2 canvas) {
        this.glideSteps = new byte[][]{{8, 5, 3, 2}, {4, 3, 2, 1}};
        this.hookOffsets = new byte[]{45, 57};
        this.moveAccel = new byte[][]{{5, 5, 5, 5}, {-3, -2, -2, -2}, {-5, -4, -3, -3}};
        this.spriteSizes = new byte[][]{{48, 24}, {26, 17}, {30, 19}};
        this.charXOffsets = new byte[]{-48, 0, 0};
        this.game = canvas;
        this.finished = false;
        this.fading = false;
    }

    /**
     * Draws the current screen, then the dialog text and fade on top, and only then performs a
     * pending switch, so the old screen finishes this frame with its images before release drops
     * them.
     */
    public final void render(Graphics g) {
        // exit runs here, on the frame after finished is set, instead of from the key handler.
        if (this.finished) {
            exit();
            return;
        }
        switch (this.screenId) {
            case 0:
                g.drawImage(this.topBack, 0, 0, 20);
                g.drawImage(this.midBack, 0, this.topBack.getHeight(), 20);
                g.drawImage(this.bottomBack, 0, this.topBack.getHeight() + this.midBack.getHeight(), 20);
                // The selected row uses the wider right part of the bar strip (source x 99, width
                // 114) drawn from x 31; the others use its left 99 px from x 38. Both centre near
                // x 88, e.g. 31 + 114 / 2 = 88.
                for (byte index = 0; index < 3; index++) {
                    if (this.menuSelection == index) {
                        GameCanvas2.drawImageRegion(g, this.menuBarImages[1], 31, 40 + index * 35 + 2, 99, 0, 114, 30);
                    } else {
                        GameCanvas2.drawImageRegion(g, this.menuBarImages[1], 38, 40 + index * 35 + 2, 0, 0, 99, 30);
                    }
                    g.drawImage(this.menuImages[index], 88, 48 + index * 35, 17);
                }
                break;
            case 1:
                drawScene(g);
                if (this.game.gameStop) {
                    this.game.drawPauseMenu(g);
                }
                break;
            case 2:
                // dialogFrame indexes portraitX, so portraits slide over frames 0..2. Once it
                // reaches 3 it is held at 2 and busy turns on, which lets drawOverlay show the
                // text.
                if (this.game.dialogFrame == 3) {
                    this.game.dialogFrame = 2;
                    GameCanvas.busy = true;
                }
                g.drawImage(this.menuBack, 0, 0, 0);
                int offset = 0;
                // Portraits appear only in an unfinished quest run; the refusal dialog starts at
                // frame 2 without them.
                if (this.game.questMode == 1 && this.game.questState[0] != 1) {
                    for (byte index2 = 0; index2 < 2; index2 = (byte) (index2 + 1)) {
                        g.drawImage(this.game.portraits[index2][GameCanvas2.portraitFrames[index2]], this.game.portraitX[index2][this.game.dialogFrame], 137, 36);
                    }
                }
                this.game.drawDialog(g, 137);
                this.game.dialogFrame++;
                // A restart request hides the text for this one frame; the next frame finds
                // dialogFrame at 3 again and turns busy back on.
                if (this.game.dialogRefresh) {
                    GameCanvas.busy = false;
                    this.game.dialogRefresh = false;
                    break;
                }
                break;
        }
        if (GameCanvas.busy) {
            drawOverlay(g);
        }
        if (this.fading) {
            drawFade(g);
        }
        // setScreen ends in initScene, which zeroes pendingScreen, so each request is acted on
        // exactly once.
        if (this.pendingScreen > 0) {
            GameCanvas.busy = false;
            setScreen((byte) (this.pendingScreen - 1));
            this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, CANVAS_W, CANVAS_H);
        }
    }

    /**
     * With screenId at -1, setScreen(0) releases nothing and loads the menu images.
     */
    public final void enter() {
        this.phase = 0;
        this.screenId = -1;
        this.hookReady = false;
        this.holdTicks = 0;
        setScreen((byte) 0);
        System.gc();
    }

    /**
     * Drops the fixed tables and the current screen's images, then detaches from the host. The
     * tables are only built in the constructor, so this instance must not be entered again
     * afterwards.
     */
    public final void exit() {
        this.targetInfo = null;
        this.spriteOffsets = null;
        this.frameWidths = null;
        this.frameOffsets = null;
        this.hookOffsets = null;
        this.glideSteps = null;
        this.moveAccel = null;
        this.spriteSizes = null;
        this.charXOffsets = null;
        this.slotBaseX = null;
        this.slotY = null;
        this.tailSizes = null;
        this.hookOffsets = null;
        release();
        this.game.miniGameActive = false;
        this.game.miniGame = null;
        System.gc();
    }

    /**
     * Keeps the play field and dialog repainting, which is what runs the game since update is
     * called from paint. The menu repaints only from key handling, and no repaint is requested
     * here while paused.
     */
    public final void refresh(Canvas c) {
        if (this.screenId != 0 && !this.game.gameStop) {
            c.repaint(GameCanvas.offsetX, GameCanvas.offsetY, CANVAS_W, CANVAS_H);
        }
    }

    /**
     * Applies one glide step along moveDir: moves by glideSteps[axis][stepCount], asks canMove,
     * then either keeps the move and advances stepCount or undoes it and leaves stepCount as it
     * was. update keeps calling this while stepCount is non-zero and ends the glide past step 3,
     * so a free horizontal glide covers 8+5+3+2 = 18 px and a vertical one 4+3+2+1 = 10 px.
     */
    public final void moveFloat() {
        switch (this.moveDir) {
            case 0:
                this.posY -= this.glideSteps[1][this.stepCount];
                if (canMove(0)) {
                    // Above 39 the position is clamped. Between 39 and 57 the player has surfaced:
                    // side 2 moves the anchor back 25 px, undoing the shift made on diving, and
                    // the side, glide, casting and stage all reset.
                    if (this.posY < 39) {
                        this.posY = 39;
                    } else if (this.posY < 58) {
                        if (this.side == 2) {
                            this.posX -= 25;
                            if (this.posX < 18) {
                                this.posX = 18;
                                this.stepCount = 0;
                            }
                        }
                        this.moveDir = 0;
                        this.side = 0;
                        this.stepCount = 0;
                        this.stage = -1;
                        this.hookReady = false;
                        this.holdTicks = 0;
                        if (this.casting) {
                            this.casting = false;
                        }
                    } else {
                        this.stepCount = (byte) (this.stepCount + 1);
                    }
                } else {
                    this.posY += this.glideSteps[1][this.stepCount];
                }
                // Stage changes only on vertical moves, and by at most one band per call.
                updateStage(0);
                break;
            case 1:
                this.posX -= this.glideSteps[0][this.stepCount];
                if (canMove(1)) {
                    // Reaching a side limit stops the glide at once by zeroing stepCount.
                    if (this.posX < 18) {
                        this.hookReady = false;
                        this.holdTicks = 0;
                        this.posX = 18;
                        this.stepCount = 0;
                    } else {
                        this.stepCount = (byte) (this.stepCount + 1);
                    }
                } else {
                    this.posX += this.glideSteps[0][this.stepCount];
                }
                break;
            case 2:
                this.posX += this.glideSteps[0][this.stepCount];
                if (canMove(2)) {
                    if (this.posX > 158) {
                        this.hookReady = false;
                        this.holdTicks = 0;
                        this.posX = 158;
                        this.stepCount = 0;
                    } else {
                        this.stepCount = (byte) (this.stepCount + 1);
                    }
                } else {
                    this.posX -= this.glideSteps[0][this.stepCount];
                }
                break;
            case 3:
                this.posY += this.glideSteps[1][this.stepCount];
                if (canMove(3)) {
                    // 174 is the deepest the anchor goes, just above the floor band tested in
                    // findTarget.
                    if (this.posY > 174) {
                        this.hookReady = false;
                        this.holdTicks = 0;
                        this.posY = 174;
                        this.stepCount = 0;
                    } else {
                        this.stepCount = (byte) (this.stepCount + 1);
                    }
                } else {
                    this.posY -= this.glideSteps[1][this.stepCount];
                }
                updateStage(3);
                break;
        }
    }

    /**
     * Per-frame play step, called from drawScene only in subState 1. Order matters: timer and
     * floor items first, then fish, which may grab the player and set hookState 2. Then floor
     * targeting, then the player's own movement, which is skipped while held or blinking.
     */
    public final void update() {
        if (this.casting && !this.hookReady) {
            if (this.holdTicks < 4) {
                this.holdTicks = (byte) (this.holdTicks + 1);
            } else {
                this.hookReady = true;
            }
        }
        // updateTimer can end the round; it only changes subState, so the rest of this frame still
        // runs.
        updateTimer();
        updateFishState();
        moveFish();
        // At the floor, the slot in front of the body is targetable only while its item is active
        // and has risen above height 2. Losing the target also ends a hit in progress.
        if (this.stage == 6) {
            this.targetIndex = -1;
            int zone = slotZone();
            if (this.slotState[zone][0] == 1 && this.slotState[zone][4] > 2) {
                this.targetIndex = findTarget(zone);
            }
            if (this.targetIndex == -1) {
                this.hookState = 0;
            }
        }
        if (this.hookState < 2) {
            // No glide in progress, so the player floats. At the top, 39 dips to 40 and the next
            // frame's surface branch returns it to 39, giving a one-pixel bob. Under water the
            // player rises 1 px a frame unless canMove(0) forbids it.
            if (this.stepCount == 0) {
                if (this.posY <= 39) {
                    this.posY++;
                } else if (this.posY < 58) {
                    if (this.side == 2) {
                        this.posX -= 25;
                        if (this.posX < 18) {
                            this.posX = 18;
                        }
                    }
                    this.side = 0;
                    this.moveDir = 0;
                    this.posY--;
                    this.hookReady = false;
                    this.holdTicks = 0;
                    if (this.casting) {
                        this.casting = false;
                    }
                    this.stage = -1;
                } else {
                    this.posY--;
                    if (!canMove(0)) {
                        this.posY++;
                    }
                    updateStage(0);
                }
                // hookState 0 alternates frames 0 and 1; hookState 1 alternates 0 and 2, the
                // hitting pose.
                if (this.hookState == 0) {
                    if (this.animFrame == 0) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                } else if (this.animFrame == 2) {
                    this.animFrame = 0;
                } else {
                    this.animFrame = 2;
                }
            } else {
                moveFloat();
                if (this.hookState == 0) {
                    if (this.animFrame == 0) {
                        this.animFrame = 1;
                    } else {
                        this.animFrame = 0;
                    }
                } else if (this.animFrame == 2) {
                    this.animFrame = 0;
                } else {
                    this.animFrame = 2;
                }
                // moveFloat has just advanced past the fourth step, so the glide ends here.
                if (this.stepCount > 3) {
                    this.stepCount = 0;
                }
            }
        } else if (this.hookState == 2) {
            // Held: no movement, only a two-frame struggle until enough action presses break free.
            if (this.animFrame == 1) {
                this.animFrame = 0;
            } else {
                this.animFrame = 1;
            }
        } else {
            // Blinking after release: flashTick counts 1..7, and at 7 the player is free again.
            this.flashTick = (byte) (this.flashTick + 1);
            if (this.animFrame == 1) {
                this.animFrame = 0;
            } else {
                this.animFrame = 1;
            }
            if (this.flashTick > 6) {
                this.flashTick = 0;
                this.hookState = 0;
            }
        }
        // Every third frame the bubble restarts 14 px from the anchor towards the body and 2 px
        // below posY; drawBobber then moves it with tailTick.
        if (this.side > 0) {
            this.tailTick = (byte) (this.tailTick + 1);
            if (this.tailTick > 2) {
                this.tailTick = 0;
                if (this.side == 1) {
                    this.tipX = this.posX + 14;
                } else {
                    this.tipX = this.posX - 14;
                }
                this.tipY = this.posY + 2;
            }
        }
    }

    /**
     * Returns zone when the body's vertical span (posY+5 to posY+13) overlaps the floor band
     * 180..191 and either edge of that slot's hittable span lies strictly inside the 23 px body on
     * the current side; otherwise -1. Example: zone 1 spans 82..94, and with side 1 and posX 70
     * the body covers 70..93, so 82 is inside and 1 is returned.
     */
    public final byte findTarget(int zone) {
        boolean inRange = false;
        byte result = -1;
        if (this.posY + 5 < 191 && this.posY + 13 > 180) {
            inRange = true;
        }
        if (inRange) {
            int leftEdge = this.hookOffsets[0] + zone * 37;
            int rightEdge = this.hookOffsets[1] + zone * 37;
            if (this.side == 1) {
                if ((leftEdge > this.posX && leftEdge < this.posX + 23) || (rightEdge > this.posX && rightEdge < this.posX + 23)) {
                    result = (byte) zone;
                }
            } else if ((leftEdge > this.posX - 23 && leftEdge < this.posX) || (rightEdge > this.posX - 23 && rightEdge < this.posX)) {
                result = (byte) zone;
            }
        }
        return result;
    }

    /**
     * Moves stage by one band across the thresholds. The body's bottom (posY+13) is tested against
     * each lane's upper line (83, 117, 150) and its top (posY+5) against the lower line (95, 129,
     * 161). direction 0 means upward; any other value is treated as downward.
     */
    public final void updateStage(int direction) {
        if (direction == 0) {
            switch (this.stage) {
                case 1:
                    if (this.posY + 13 < 83) {
                        this.stage = 0;
                        return;
                    }
                    return;
                case 2:
                    if (this.posY + 5 < 95) {
                        this.stage = 1;
                        return;
                    }
                    return;
                case 3:
                    if (this.posY + 13 < 117) {
                        this.stage = 2;
                        return;
                    }
                    return;
                case 4:
                    if (this.posY + 5 < 129) {
                        this.stage = 3;
                        return;
                    }
                    return;
                case 5:
                    if (this.posY + 13 < 150) {
                        this.stage = 4;
                        return;
                    }
                    return;
                case 6:
                    if (this.posY + 5 < 161) {
                        this.stage = 5;
                        // Rising off the floor ends any hit in progress and drops the target.
                        if (this.hookState == 1) {
                            this.hookState = 0;
                            this.targetIndex = -1;
                            return;
                        }
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        switch (this.stage) {
            case 0:
                if (this.posY + 13 >= 83) {
                    this.stage = 1;
                    return;
                }
                return;
            case 1:
                if (this.posY + 5 >= 95) {
                    this.stage = 2;
                    return;
                }
                return;
            case 2:
                if (this.posY + 13 >= 117) {
                    this.stage = 3;
                    return;
                }
                return;
            case 3:
                if (this.posY + 5 >= 129) {
                    this.stage = 4;
                    return;
                }
                return;
            case 4:
                if (this.posY + 13 >= 150) {
                    this.stage = 5;
                    return;
                }
                return;
            case 5:
                if (this.posY + 5 >= 161) {
                    this.stage = 6;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Called after a tentative move and returns whether it may stand. Vertically it checks only
     * when the move carries the body into a lane band, downward past the upper line or upward past
     * the lower one, and defers to hitsFish for that lane's fish. Horizontally it checks only
     * inside a band, with isClear. Everywhere else movement is free.
     */
    public final boolean canMove(int direction) {
        boolean result = true;
        switch (direction) {
            case 0:
                if (this.stage == 2 && this.posY + 5 < 95) {
                    result = hitsFish(0, this.fishSlots[0][4]);
                    break;
                } else if (this.stage == 4 && this.posY + 5 < 129) {
                    result = hitsFish(1, this.fishSlots[1][4]);
                    break;
                } else if (this.stage == 6 && this.posY + 5 < 161) {
                    result = hitsFish(2, this.fishSlots[2][4]);
                    break;
                }
                break;
            case 1:
                if (this.stage == 1) {
                    result = isClear(0, this.fishSlots[0][4]);
                    break;
                } else if (this.stage == 3) {
                    result = isClear(1, this.fishSlots[1][4]);
                    break;
                } else if (this.stage == 5) {
                    result = isClear(2, this.fishSlots[2][4]);
                    break;
                }
                break;
            case 2:
                if (this.stage == 1) {
                    result = isClear(0, this.fishSlots[0][4]);
                    break;
                } else if (this.stage == 3) {
                    result = isClear(1, this.fishSlots[1][4]);
                    break;
                } else if (this.stage == 5) {
                    result = isClear(2, this.fishSlots[2][4]);
                    break;
                }
                break;
            case 3:
                if (this.stage == 0 && this.posY + 13 >= 83) {
                    result = hitsFish(0, this.fishSlots[0][4]);
                    break;
                } else if (this.stage == 2 && this.posY + 13 >= 117) {
                    result = hitsFish(1, this.fishSlots[1][4]);
                    break;
                } else if (this.stage == 4 && this.posY + 13 >= 150) {
                    result = hitsFish(2, this.fishSlots[2][4]);
                    break;
                }
                break;
        }
        return result;
    }

    /**
     * Picks the floor slot from the body's far edge, 23 px from the anchor towards the body. Side
     * 1: edge below 82 is slot 0, below 119 slot 1, else 2. Otherwise: edge above 93 is slot 2,
     * above 56 slot 1, else 0. Example: side 1, posX 70 gives edge 93 and slot 1.
     */
    public final int slotZone() {
        int edge;
        if (this.side == 1) {
            edge = this.posX + 23;
            if (edge < 82) {
                return 0;
            }
            return edge < 119 ? 1 : 2;
        }
        edge = this.posX - 23;
        if (edge > 93) {
            return 2;
        }
        return edge > 56 ? 1 : 0;
    }

    /**
     * Returns zone when the lane's fish x falls in a small window in front of the body on its
     * current side, otherwise -1. For kind 0, whose x is its leading edge, the window is
     * posX..posX+15 on side 1. For kinds 1 and 2 it is a few pixels near the body's far end.
     * moveFish uses it both to halt kinds 1 and 2 against the player and to detect a kind-0 grab.
     */
    public final int findFishInZone(int zone, int fishType) {
        switch (fishType) {
            case 0:
                if (this.side == 1 && this.fishSlots[zone][1] > this.posX && this.fishSlots[zone][1] < this.posX + 15) {
                    return zone;
                } else if (this.side == 2 && this.fishSlots[zone][1] > this.posX - 23 && this.fishSlots[zone][1] < this.posX - 8) {
                    return zone;
                }
                break;
            case 1:
                if (this.side == 1 && this.fishSlots[zone][1] > this.posX + 18 && this.fishSlots[zone][1] < this.posX + 23) {
                    return zone;
                } else if (this.side == 2 && this.fishSlots[zone][1] > this.posX - 8 && this.fishSlots[zone][1] < this.posX - 2) {
                    return zone;
                }
                break;
            case 2:
                if (this.side == 1 && this.fishSlots[zone][1] > this.posX + 22 && this.fishSlots[zone][1] < this.posX + 27) {
                    return zone;
                } else if (this.side == 2 && this.fishSlots[zone][1] > this.posX - 8 && this.fishSlots[zone][1] < this.posX - 2) {
                    return zone;
                }
                break;
        }
        return -1;
    }

    public final void updateTimer() {
        this.game.currentTime = System.currentTimeMillis();
        long delta = this.game.currentTime - this.game.lastTime;
        int elapsedSeconds;
        // At most one second is counted per call, however many whole seconds have passed. lastTime
        // is then reset to now, so any fraction of a second past the boundary is dropped.
        if ((elapsedSeconds = (int) delta / 1000) != 0) {
            // Each second updates the gauges and clock digits. When the new value is a multiple of
            // 3 (117, 114, ..., 0), empty floor slots are refilled.
            if (this.timeLeft > 0) {
                this.timeLeft--;
                updateGauges();
                updateClock();
                if (this.timeLeft % 3 == 0) {
                    assignFish();
                }
            } else {
                this.game.gameStop = false;
                this.resultKind = 0;
                this.subState = 2;
                loadResultImages(this.subState);
            }
            this.game.lastTime = this.game.currentTime;
        }
    }

    /**
     * Loads only the current screen's images. setScreen catches any exception, so a failing file
     * stops loading at that point and leaves the later fields null.
     */
    public final void loadImages() throws Exception {
        switch (this.screenId) {
            case 0:
                this.menuImages = new Image[3];
                this.menuBarImages = new Image[2];
                this.menuBarImages[0] = Image.createImage("/img/submenu/font_backbar.png");
                this.menuBarImages[1] = Image.createImage("/img/mini/menubar.png");
                this.menuImages[0] = Image.createImage("/img/mini/menu_5.png");
                this.menuImages[1] = Image.createImage("/img/mini/menu_6.png");
                this.menuImages[2] = Image.createImage("/img/mini/menu_4.png");
                this.topBack = Image.createImage("/img/menu/menuback_3.png");
                this.midBack = Image.createImage("/img/menu/menuback_4.png");
                this.bottomBack = Image.createImage("/img/menu/menuback_5.png");
                break;
            case 1:
                this.backgroundImages = new Image[6];
                // These layers are used only by buildBackground, which discards them straight
                // away.
                for (byte index = 0; index < 6; index++) {
                    this.backgroundImages[index] = Image.createImage("/img/mini/fish_back_" + index + ".png");
                }
                this.interfaceImage = Image.createImage("/img/mini/interface.png");
                this.subMenuImage = Image.createImage("/img/mini/submenu.png");
                buildBackground();
                this.readyImages = new Image[2];
                this.stuffImages = new Image[4];
                this.charBodyImages = new Image[3];
                this.charFaceImages = new Image[2];
                this.gaugeImages = new Image[5];
                this.npcImages = new Image[3];
                // One loop covers all the per-index sets: indices 0 and 1 fill five arrays, index
                // 2 fills the three- and four-element arrays, index 3 the last stuff image, and
                // index 4 loads the gauge images.
                for (byte index2 = 0; index2 < 5; index2++) {
                    if (index2 < 2) {
                        this.readyImages[index2] = Image.createImage("/img/mini/ready_" + index2 + ".png");
                        this.charFaceImages[index2] = Image.createImage("/img/mini/fish_charface_" + index2 + ".png");
                        this.charBodyImages[index2] = Image.createImage("/img/mini/fish_charbody_" + index2 + ".png");
                        this.stuffImages[index2] = Image.createImage("/img/mini/fishstuff_" + index2 + ".png");
                        this.npcImages[index2] = Image.createImage("/img/mini/fish_npc_" + index2 + ".png");
                    } else if (index2 < 3) {
                        this.charBodyImages[index2] = Image.createImage("/img/mini/fish_charbody_" + index2 + ".png");
                        this.stuffImages[index2] = Image.createImage("/img/mini/fishstuff_" + index2 + ".png");
                        this.npcImages[index2] = Image.createImage("/img/mini/fish_npc_" + index2 + ".png");
                    } else if (index2 < 4) {
                        this.stuffImages[index2] = Image.createImage("/img/mini/fishstuff_" + index2 + ".png");
                    } else {
                        this.gaugeImages[0] = Image.createImage("/img/mini/gaguebar.png");
                        this.gaugeImages[1] = Image.createImage("/img/mini/hpgague.png");
                        this.gaugeImages[2] = Image.createImage("/img/mini/hpgaguename.png");
                        this.gaugeImages[3] = Image.createImage("/img/mini/o2gague.png");
                        this.gaugeImages[4] = Image.createImage("/img/mini/o2gaguename.png");
                    }
                }
                this.numberImage = Image.createImage("/img/mini/minigamenum.png");
                this.rockImage = Image.createImage("/img/mini/fish_rock.png");
                this.buttonImage = Image.createImage("/img/mini/button.png");
                this.struckImage = Image.createImage("/img/mini/struck.png");
                this.sharkImage = Image.createImage("/img/mini/fish_shark.png");
                this.waterImage = Image.createImage("/img/mini/fish_water.png");
                this.getImage = Image.createImage("/img/mini/get.png");
                break;
            case 2:
                this.menuBack = Image.createImage("/img/menu/menuback_0.png");
                // A failure on portrait 0 is ignored; portrait 1 comes from the host's character
                // loader.
                if (this.game.questMode == 1) {
                    this.game.portraits = new Image[2][1];
                    try {
                        this.game.portraits[0][0] = Image.createImage("/img/mini/char_6_0.png");
                    } catch (Exception e) {
                    }
                    this.game.portraits[1] = this.game.loadCharacterImages(1, 3);
                    GameCanvas2.portraitFrames = new byte[2];
                    break;
                }
                break;
        }
    }

    /**
     * Kind 2 loads the banner named by resultKind, so resultKind must be set before the call; any
     * other kind loads the three catch-table images. Load failures are swallowed. It also zeroes
     * stepCount, which the banner uses as a frame counter and the table as its page.
     */
    public final void loadResultImages(byte kind) {
        this.stepCount = 0;
        this.resultImages = null;
        if (kind == 2) {
            this.resultImages = new Image[1];
            try {
                this.resultImages[0] = Image.createImage("/img/mini/gameresult_" + this.resultKind + ".png");
                return;
            } catch (Exception e) {
                return;
            }
        }
        this.resultImages = new Image[3];
        try {
            this.resultImages[0] = Image.createImage("/img/submenu/font_bar.png");
            this.resultImages[1] = Image.createImage("/img/submenu/font_clear.png");
            this.resultImages[2] = Image.createImage("/img/submenu/font_correct.png");
        } catch (Exception e2) {
        }
    }

    /**
     * Resets per-screen state every time a screen is entered, including re-entry of the same
     * screen, which setScreen allows without reloading images.
     */
    public final void initScene() {
        this.pendingScreen = 0;
        this.subState = 0;
        this.stepCount = 0;
        switch (this.screenId) {
            case 0:
                this.menuSelection = 0;
                this.phase = 0;
                return;
            // Starts a round: player at (110, 39) on the surface with side 0 and lastSide 1, 120 s
            // on the clock, no oxygen used, and damage carried over from playerHp. slotState must
            // exist before assignFish, and fishSlots before placeFish.
            case 1:
                this.game.clockDigits = new int[4];
                this.moveDir = 0;
                this.side = 0;
                this.lastSide = 1;
                this.animFrame = 0;
                this.hookState = 0;
                this.gaugeState = 0;
                this.stage = -1;
                this.posX = 110;
                this.posY = 39;
                this.tipX = this.posX + 14;
                this.tipY = 60;
                this.hookTimer = 0;
                this.timeLeft = 120;
                updateClock();
                this.targetIndex = -1;
                this.lastCaught = -1;
                // Example: playerHp 80 gives hpLevel 20, so the health gauge starts 20 px short.
                this.hpLevel = 100 - this.game.playerHp;
                this.o2Level = 0;
                this.casting = false;
                this.slotState = new byte[][]{new byte[5], new byte[5], new byte[5]};
                assignFish();
                // Row order must match fishToIndex: 14, 15, 2, 3, 36, 33, then 1; counts start at
                // 0.
                this.fishTable = new byte[][]{new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2], new byte[2]};
                this.fishTable[0][0] = 14;
                this.fishTable[1][0] = 15;
                this.fishTable[2][0] = 2;
                this.fishTable[3][0] = 3;
                this.fishTable[4][0] = 36;
                this.fishTable[5][0] = 33;
                this.fishTable[6][0] = 1;
                this.fishSlots = new int[][]{new int[5], new int[5], new int[5]};
                placeFish(0);
                placeFish(1);
                placeFish(2);
                this.animTick = 0;
                return;
            case 2:
                // The quest dialog runs only while questMode is 1 and questState[0] is not 1, the
                // value set on completion. Otherwise the refusal text shows with no portrait slide
                // (dialogFrame 2).
                GameCanvas.text.setBounds(160, 55, 0, 0);
                if (this.game.questMode == 1 && this.game.questState[0] != 1) {
                    this.game.dialogFrame = 0;
                    // Phase 0 starts a quest run and sets the goal: 6 of item 33. questState[0] at
                    // 0 gives the first intro text; any other value, such as the 2 set after a
                    // short run, gives the second.
                    if (this.phase == 0) {
                        this.targetInfo = new byte[]{33, 6};
                        if (this.game.questState[0] == 0) {
                            GameCanvas.text.loadText("/txt/danzi_go_0.txt");
                        } else {
                            GameCanvas.text.loadText("/txt/danzi_go_1.txt");
                        }
                    } else if (this.phase == PHASE_RESULT) {
                        GameCanvas.text.loadText("/txt/danzi_result_1.txt");
                    } else if (this.phase == PHASE_SHOW_CATCH) {
                        // Records that a run ended without the goal, so the next intro uses the
                        // second text.
                        this.game.questState[0] = 2;
                        GameCanvas.text.loadText("/txt/danzi_result_2.txt");
                    } else if (this.phase == PHASE_FINISH) {
                        GameCanvas.text.loadText("/txt/danzi_result_3.txt");
                    }
                } else {
                    this.game.dialogFrame = 2;
                    GameCanvas.text.loadText("/txt/danzi_no.txt");
                }
                this.game.dialogRefresh = false;
                return;
            default:
                return;
        }
    }

    public final void releaseReady() {
        this.readyImages = null;
    }

    /**
     * Horizontal check inside a lane: true when posX lies outside the fish's span. Kind 0 spans 45
     * px to the left of its x; kinds 1 and 2 span 23 and 27 px to the right. Only the anchor is
     * tested, not the body's far edge.
     */
    public final boolean isClear(int zone, int fishType) {
        switch (fishType) {
            case 0:
                return this.posX >= this.fishSlots[zone][1] || this.posX <= this.fishSlots[zone][1] - 45;
            case 1:
                return this.posX >= this.fishSlots[zone][1] + 23 || this.posX <= this.fishSlots[zone][1];
            case 2:
                return this.posX >= this.fishSlots[zone][1] + 27 || this.posX <= this.fishSlots[zone][1];
            default:
                return true;
        }
    }

    /**
     * Blits the prebuilt background, then the top text. When there is a target it shows that
     * item's name; otherwise, during a quest run, it shows the goal item and how many are still
     * needed. The sub-menu strip supplies the two icons (source x 29 and 0).
     */
    public final void drawHud(Graphics g) {
        g.drawImage(this.game.backBuffer, 0, 0, 20);
        if (this.phase == PHASE_PLAYING) {
            if (this.targetIndex != -1) {
                g.drawString(GameCanvas.text.stuffNames[this.slotState[this.targetIndex][1] - 1], 38, 5, 17);
            } else {
                GameCanvas2.drawImageRegion(g, this.subMenuImage, 6, 6, 29, 0, 21, 12);
                g.drawString(GameCanvas.text.stuffNames[this.targetInfo[0] - 1], 30, 5, 0);
                g.drawString(String.valueOf(this.targetInfo[1]), 67, 5, 24);
            }
        } else if (this.targetIndex != -1) {
            g.drawString(GameCanvas.text.stuffNames[this.slotState[this.targetIndex][1] - 1], 38, 5, 17);
        }
        GameCanvas2.drawImageRegion(g, this.subMenuImage, 104, 6, 0, 0, 29, 12);
    }

    /**
     * Composites the static scenery once into game.backBuffer and drops the source images; drawHud
     * blits it every frame and release drops it. Nineteen 10 px floor tiles (190 px) cover the 176
     * px width, the halves of layer 1 sit at x 0 and 140, layer 4 repeats from x 29 every 33 px,
     * and the interface frame is drawn at both edges.
     */
    public final void buildBackground() {
        this.game.backBuffer = Image.createImage(CANVAS_W, CANVAS_H);
        Graphics g = this.game.backBuffer.getGraphics();
        for (byte index = 0; index < 19; index = (byte) (index + 1)) {
            g.drawImage(this.backgroundImages[5], index * 10, CANVAS_H, 36);
        }
        g.drawImage(this.backgroundImages[0], 0, 0, 20);
        for (byte index2 = 0; index2 < 2; index2 = (byte) (index2 + 1)) {
            GameCanvas2.drawImageRegion(g, this.backgroundImages[1], index2 * 140, 37, 36 * index2, 0, 36, 171);
        }
        g.drawImage(this.backgroundImages[2], 0, 57, 20);
        g.drawImage(this.backgroundImages[3], 88, 60, 33);
        for (byte index3 = 0; index3 < 3; index3 = (byte) (index3 + 1)) {
            g.drawImage(this.backgroundImages[4], 29 + 33 * index3, CANVAS_H, 36);
        }
        g.drawImage(this.interfaceImage, 0, 0, 20);
        g.drawImage(this.interfaceImage, CANVAS_W, 0, 24);
        this.backgroundImages = null;
        this.interfaceImage = null;
        System.gc();
    }

    /**
     * Draws the head from the face strip, with the 18 px frame chosen by side and the image by
     * gaugeState, then the body frame for animFrame. For side 2 the head is moved 18 px left so it
     * sits on the anchor's left, where that body extends.
     */
    public final void drawHook(Graphics g) {
        byte xOffset = 0;
        if (this.side == 2) {
            xOffset = 18;
        }
        GameCanvas2.drawImageRegion(g, this.charFaceImages[this.gaugeState], this.posX - xOffset, this.posY, this.side * 18, 0, 18, 18);
        if (this.side != 0) {
            GameCanvas2.drawImageRegion(g, this.charBodyImages[this.side], this.posX + this.spriteOffsets[this.side][this.animFrame * 2], this.posY + this.spriteOffsets[this.side][(this.animFrame * 2) + 1], this.frameOffsets[this.animFrame], 0, this.frameWidths[this.animFrame], 19);
        } else {
            // The surface body uses its own strip of 21 px frames, 15 px high.
            GameCanvas2.drawImageRegion(g, this.charBodyImages[this.side], this.posX + this.spriteOffsets[this.side][this.animFrame * 2], this.posY + this.spriteOffsets[this.side][(this.animFrame * 2) + 1], 21 * this.animFrame, 0, 21, 15);
        }
    }

    /**
     * Draws the player, except on odd flashTick while blinking. It adds the action prompt while
     * held or targeting, the rising pickup label, and a bubble whenever the body faces a side.
     */
    public final void drawBobber(Graphics g) {
        if (this.hookState < 3) {
            drawHook(g);
            // The prompt appears while a grab is being fought off (hookTimer above 0) or while a
            // floor item is targeted.
            if (this.hookTimer > 0 || this.targetIndex != -1) {
                byte animStep = 0;
                if (this.animFrame > 0) {
                    animStep = 1;
                }
                GameCanvas2.drawImageRegion(g, this.buttonImage, this.posX - 20, this.posY - 20, animStep % 2 * 21, 0, 21, 17);
                g.drawImage(this.struckImage, this.posX - 6, this.posY - 28, 20);
            }
        } else if (this.flashTick % 2 == 0) {
            drawHook(g);
        }
        // The pickup label rises 4 px a frame from y 170 above the caught slot and clears once
        // resultFrame passes 3, after four frames.
        if (this.lastCaught > -1) {
            g.drawImage(this.getImage, 40 + this.lastCaught * 37, 170 - (this.resultFrame << 2), 0);
            this.resultFrame = (byte) (this.resultFrame + 1);
            if (this.resultFrame > 3) {
                this.lastCaught = -1;
                this.resultFrame = 0;
            }
        }
        // The bubble drifts 2 px sideways, away from the body's far end, and 6 px up per tailTick;
        // its source frame is 4 px per tick and its size comes from tailSizes.
        if (this.side > 0) {
            byte waveOffset = 2;
            if (this.side == 2) {
                waveOffset = -2;
            }
            GameCanvas2.drawImageRegion(g, this.waterImage, this.tipX + (this.tailTick * waveOffset), this.tipY - (this.tailTick * 6), this.tailTick * 4, 0, this.tailSizes[this.tailTick], this.tailSizes[this.tailTick]);
        }
    }

    /**
     * Runs one fade frame per render. Three frames run out (fadeDir 0); after them phase becomes
     * PHASE_FINISH and the dialog screen is reopened with the final text. Three more frames run in
     * (fadeDir 1) before fading clears. The gray level is set to 255 again after each full-screen
     * image.
     */
    public final void drawFade(Graphics fadeGraphics) {
        Image screenBuffer = Image.createImage(CANVAS_W, CANVAS_H);
        Graphics g = screenBuffer.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, CANVAS_W, CANVAS_H);
        if (this.fadeDir == 0) {
            switch (this.fadeStep) {
                case 0:
                    fadeGraphics.setGrayScale(50);
                    break;
                case 1:
                    fadeGraphics.setGrayScale(150);
                    break;
                default:
                    fadeGraphics.setGrayScale(250);
                    break;
            }
        } else if (this.fadeDir == 1) {
            switch (this.fadeStep) {
                case 0:
                    fadeGraphics.setGrayScale(250);
                    break;
                case 1:
                    fadeGraphics.setGrayScale(150);
                    break;
                default:
                    fadeGraphics.setGrayScale(50);
                    break;
            }
        }
        this.fadeStep = (byte) (this.fadeStep + 1);
        fadeGraphics.drawImage(screenBuffer, 0, 0, 0);
        fadeGraphics.setGrayScale(255);
        if (this.fadeStep > 2) {
            if (this.fadeDir == 0) {
                this.fadeDir = (byte) (this.fadeDir + 1);
                this.fadeStep = 0;
                this.phase = PHASE_FINISH;
                GameCanvas.busy = false;
                this.pendingScreen = 3;
            } else {
                this.fadeStep = 0;
                this.fadeDir = 0;
                this.fading = false;
            }
        }
    }

    /**
     * messageShown stores drawText's result; onDialogKey advances only when it is true, and
     * otherwise asks the text to restart.
     */
    public final void drawOverlay(Graphics g) {
        GameCanvas.messageShown = GameCanvas.text.drawText(g, 10, 150);
    }

    /**
     * Game logic runs from paint: one update() per frame while playing and not paused. Draw order
     * sets layering: rocks in drawSlots cover rising items, and the gauges go on top.
     */
    public final void drawScene(Graphics g) {
        if (this.subState == 1 && !this.game.gameStop) {
            update();
        }
        drawHud(g);
        drawSlots(g);
        drawFish(g);
        drawBobber(g);
        drawGauges(g);
        // Overlays per sub-state: countdown, pause backdrop, result banner, catch table.
        switch (this.subState) {
            case 0:
                // Countdown: frames 1..4 show ready_0 and 5..10 show ready_1, bobbing 1 px on odd
                // frames. On frame 10 play begins and the countdown images are dropped.
                this.stepCount = (byte) (this.stepCount + 1);
                if (this.stepCount < 5) {
                    g.drawImage(this.readyImages[0], 88, 70 + this.stepCount % 2, 17);
                    return;
                } else {
                    g.drawImage(this.readyImages[1], 88, 70 + this.stepCount % 2, 17);
                    if (this.stepCount == 10) {
                        releaseReady();
                        this.subState = 1;
                        this.stepCount = 0;
                        return;
                    }
                    return;
                }
            case 1:
                if (this.game.gameStop) {
                    this.game.drawPauseBackground(g);
                    return;
                }
                return;
            case 2:
                // The banner bobs while stepCount wraps 0..5; any key then moves to the table in
                // onGameKey.
                this.stepCount = (byte) (this.stepCount + 1);
                g.drawImage(this.resultImages[0], 88, 70 + this.stepCount % 2, 17);
                if (this.stepCount > 4) {
                    this.stepCount = 0;
                    return;
                }
                return;
            case 3:
                g.setColor(15693221);
                g.fillRect(35, 40, 106, 19);
                g.setColor(14035043);
                g.fillRect(35, 59, 106, 57);
                g.setColor(16251804);
                g.drawRect(35, 40, 105, 75);
                // Table frame: a 19 px title row over three 19 px rows, with a divider at x 95
                // between names and counts.
                for (byte index = 0; index < 3; index = (byte) (index + 1)) {
                    g.drawLine(35, 59 + index * 19, 141, 59 + index * 19);
                }
                g.drawLine(95, 59, 95, 115);
                g.drawString("采集材料", 88, 43, 17);
                // Three rows per page; stepCount is the page index
                for (byte index2 = 0; index2 < 3; index2 = (byte) (index2 + 1)) {
                    // Example: page 2 covers rows 6..8, but only row 6 exists, so the last page
                    // shows a single line.
                    int tableIndex = index2 + (this.stepCount * 3);
                    if (tableIndex < 7) {
                        g.drawString(GameCanvas.text.stuffNames[this.fishTable[tableIndex][0] - 1], 40, 62 + index2 * 19, 0);
                        g.drawString(String.valueOf(this.fishTable[tableIndex][1]), 124, 62 + index2 * 19, 24);
                        g.drawString("个", 138, 62 + index2 * 19, 24);
                    }
                }
                // The bar image is clipped to the 106 px strip below the table, then the clip is
                // restored for the rest of the frame.
                g.setClip(35, 115, 106, 16);
                g.drawImage(this.resultImages[0], 0, 115, 0);
                g.setClip(0, 0, CANVAS_W, CANVAS_H);
                g.drawImage(this.resultImages[1], 88, 117, 17);
                for (byte index3 = 0; index3 < 2; index3 = (byte) (index3 + 1)) {
                    GameCanvas2.drawImageRegion(g, this.resultImages[2], 36 + index3 * 93, 116, index3 * 12, 0, 12, 13);
                }
                return;
            default:
                return;
        }
    }

    /**
     * Clock digits come from game.clockDigits as 5 px cells of the number strip: minutes at x 135
     * and 142, seconds at 156 and 163, separator at 150. Each gauge image is clipped to its lower
     * 100 - level pixels, so level 0 shows the full 100 px bar and level 100 shows nothing.
     */
    public final void drawGauges(Graphics g) {
        for (byte index = 0; index < 2; index = (byte) (index + 1)) {
            GameCanvas2.drawImageRegion(g, this.numberImage, 135 + index * 7, 7, this.game.clockDigits[index] * 5, 0, 5, 7);
        }
        for (byte index2 = 0; index2 < 2; index2 = (byte) (index2 + 1)) {
            GameCanvas2.drawImageRegion(g, this.numberImage, 156 + index2 * 7, 7, this.game.clockDigits[index2 + 2] * 5, 0, 5, 7);
        }
        GameCanvas2.drawImageRegion(g, this.subMenuImage, 150, 6, 46, 0, 4, 8);
        g.drawImage(this.gaugeImages[0], 4, 80, 20);
        g.drawImage(this.gaugeImages[2], 1, 183, 20);
        g.setClip(7, 83 + this.hpLevel, 8, 100 - this.hpLevel);
        g.drawImage(this.gaugeImages[1], 8, 83, 20);
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
        g.drawImage(this.gaugeImages[0], 158, 80, 20);
        g.drawImage(this.gaugeImages[4], 155, 183, 20);
        g.setClip(161, 83 + this.o2Level, 8, 100 - this.o2Level);
        g.drawImage(this.gaugeImages[3], 162, 83, 20);
        g.setClip(0, 0, CANVAS_W, CANVAS_H);
    }

    public final void drawFish(Graphics g) {
        for (byte slot = 0; slot < 3; slot = (byte) (slot + 1)) {
            if (this.fishSlots[slot][0] != 0) {
                // A fish holding the player (state 2) alternates between its normal frame and the
                // shark image on odd animTick.
                if (this.fishSlots[slot][0] == 2) {
                    if (this.animTick % 2 == 0) {
                        drawFishAt(g, slot);
                    } else {
                        g.drawImage(this.sharkImage, this.fishSlots[slot][1] + this.charXOffsets[this.fishSlots[slot][4]], this.fishSlots[slot][2] - (this.spriteSizes[this.fishSlots[slot][4]][1] >> 1), 20);
                    }
                } else {
                    drawFishAt(g, slot);
                }
            }
        }
    }

    /**
     * Items rise 3 px per height step from y 192 (height 5 gives 177) and are drawn before the
     * rocks, so the rocks cover their lower part.
     */
    public final void drawSlots(Graphics g) {
        for (byte slot = 0; slot < 3; slot = (byte) (slot + 1)) {
            if (this.slotState[slot][0] == 1) {
                g.drawImage(this.stuffImages[fishCategory(this.slotState[slot][1])], 40 + slot * 37, 192 - (this.slotState[slot][4] * 3), 20);
            }
            g.drawImage(this.rockImage, 30 + slot * 37, CANVAS_H, 36);
        }
    }

    public final void drawFishAt(Graphics g, byte slot) {
        // Source x is animTick parity times the frame width, and y is centred on the lane by
        // subtracting half the sprite height.
        GameCanvas2.drawImageRegion(g, this.npcImages[this.fishSlots[slot][4]], this.fishSlots[slot][1] + this.charXOffsets[this.fishSlots[slot][4]], this.fishSlots[slot][2] - (this.spriteSizes[this.fishSlots[slot][4]][1] >> 1), (this.animTick % 2) * this.spriteSizes[this.fishSlots[slot][4]][0], 0, this.spriteSizes[this.fishSlots[slot][4]][0], this.spriteSizes[this.fishSlots[slot][4]][1]);
    }

    /**
     * Odd stages 1, 3 and 5 lie inside lanes 0, 1 and 2; all other stages give -1.
     */
    public final int stageToLane(int stageIndex) {
        if (stageIndex == 1) {
            return 0;
        }
        if (stageIndex == 3) {
            return 1;
        }
        return stageIndex == 5 ? 2 : -1;
    }

    /**
     * Row of fishTable for an item id; any id not listed falls to row 6, the row for id 1.
     */
    public final int fishToIndex(byte fishType) {
        if (fishType == 14) {
            return 0;
        }
        if (fishType == 15) {
            return 1;
        }
        if (fishType == 2) {
            return 2;
        }
        if (fishType == 3) {
            return 3;
        }
        if (fishType == 36) {
            return 4;
        }
        return fishType == 33 ? 5 : 6;
    }

    /**
     * Hits needed to collect an item, drawn from game.randomInt with a range that depends on the
     * id.
     */
    public final int rollCount(byte fishType) {
        if (fishType == 14) {
            return this.game.randomInt(5, 15);
        }
        if (fishType == 2) {
            return this.game.randomInt(1, 7);
        }
        if (fishType == 36) {
            return this.game.randomInt(4, 15);
        }
        if (fishType == 33) {
            return this.game.randomInt(3, 10);
        }
        if (fishType == 15) {
            return this.game.randomInt(8, 15);
        }
        return fishType == 3 ? this.game.randomInt(2, 12) : this.game.randomInt(2, 8);
    }

    /**
     * Chooses the next floor item from one roll of game.randomInt(1, 101): 1..10 give 14, or 15
     * when a second roll is below 20; 11..20 give 1; 21..50 give 2, or 3 on a second roll below
     * 20; 51..80 give 36; any other value gives 33.
     */
    public final byte rollFishType() {
        int randomValue;
        if ((randomValue = this.game.randomInt(1, 101)) > 0 && randomValue < 11) {
            if (this.game.randomInt(1, 101) < 20) {
                return 15;
            }
            return 14;
        } else if (randomValue > 10 && randomValue < 21) {
            return 1;
        } else {
            if (randomValue > 20 && randomValue < 51) {
                if (this.game.randomInt(1, 101) < 20) {
                    return 3;
                }
                return 2;
            } else if (randomValue <= 50 || randomValue >= 81) {
                return 33;
            } else {
                return 36;
            }
        }
    }

    /**
     * Maps an item id to its stuffImages index: 14, 15 and 1 give 0; 2 and 3 give 1; 33 gives 3;
     * any other id gives 2.
     */
    public final int fishCategory(byte fishType) {
        if (fishType == 14 || fishType == 15 || fishType == 1) {
            return 0;
        }
        return (fishType == 2 || fishType == 3) ? 1 : fishType == 33 ? 3 : 2;
    }

    /**
     * Drops the images and tables owned by the current screenId. setScreen calls it before
     * changing screenId, and exit calls it for the last screen.
     */
    public final void release() {
        switch (this.screenId) {
            case 0:
                this.menuImages = null;
                this.menuBarImages = null;
                break;
            case 1:
                this.game.backBuffer = null;
                this.stuffImages = null;
                this.charBodyImages = null;
                this.charFaceImages = null;
                this.subMenuImage = null;
                this.numberImage = null;
                this.gaugeImages = null;
                this.rockImage = null;
                this.npcImages = null;
                this.buttonImage = null;
                this.struckImage = null;
                this.sharkImage = null;
                this.waterImage = null;
                this.resultImages = null;
                this.getImage = null;
                this.slotState = null;
                this.fishSlots = null;
                this.game.clockDigits = null;
                this.fishTable = null;
                break;
            case 2:
                this.menuBack = null;
                this.game.releaseDialog();
                break;
        }
    }

    /**
     * Routes by screen. The handlers pair -1 with 2 (up), -2 with 8 (down), -3 with 4 (left), -4
     * with 6 (right) and -5 with 5 (action).
     */
    public final void keyPressed(int keyCode) {
        System.out.println("At fishing KeyPressed");
        System.out.println("keyCode == " + keyCode);
        switch (this.screenId) {
            case 0:
                onMenuKey(keyCode);
                return;
            case 1:
                onGameKey(keyCode);
                return;
            case 2:
                onDialogKey(keyCode);
                return;
            default:
                return;
        }
    }

    /**
     * Vertical entry check: false when either the anchor or the body's far end (23 px towards the
     * side) lies strictly inside the fish's span, true otherwise. Example: kind 1 at x 100 spans
     * 100..123; posX 90 on side 1 puts the far end at 113, inside, so the move is refused.
     */
    public final boolean hitsFish(int slot, int fishType) {
        int sideDx;
        if (this.side == 1) {
            sideDx = 23;
        } else {
            sideDx = -23;
        }
        switch (fishType) {
            case 0:
                if ((this.posX > this.fishSlots[slot][1] - 45 && this.posX < this.fishSlots[slot][1]) || (this.posX + sideDx > this.fishSlots[slot][1] - 45 && this.posX + sideDx < this.fishSlots[slot][1])) {
                    return false;
                }
                break;
            case 1:
                if ((this.posX > this.fishSlots[slot][1] && this.posX < this.fishSlots[slot][1] + 23) || (this.posX + sideDx > this.fishSlots[slot][1] && this.posX + sideDx < this.fishSlots[slot][1] + 23)) {
                    return false;
                }
                break;
            case 2:
                if ((this.posX > this.fishSlots[slot][1] && this.posX < this.fishSlots[slot][1] + 27) || (this.posX + sideDx > this.fishSlots[slot][1] && this.posX + sideDx < this.fishSlots[slot][1] + 27)) {
                    return false;
                }
                break;
        }
        return true;
    }

    /**
     * Decides what a direction key does and returns whether moveFloat should move afterwards. A
     * key against the body's side only turns: side flips and posX shifts 25 px so the body stays
     * roughly in place, with no move. At the surface (moveDir 0, side 0) only down dives; left and
     * right do nothing there, since posY is not above 58. Repeating the current direction always
     * moves.
     */
    public final boolean setDirection(int direction) {
        boolean shouldMove = false;
        if (direction != this.moveDir) {
            if (this.moveDir == 0) {
                if (direction == 3 && this.side == 0) {
                    if (this.lastSide == 2) {
                        // Side 2 measures the body leftward from the anchor, so diving with it
                        // moves the anchor 25 px right, clamped to 158; surfacing undoes the
                        // shift.
                        this.posX += 25;
                        if (this.posX > 158) {
                            this.posX = 158;
                        }
                    }
                    this.moveDir = (byte) direction;
                    this.side = this.lastSide;
                    // Diving starts just below the surface line at stage 0 and turns on casting,
                    // which starts oxygen use.
                    this.posY = 58;
                    this.stage = 0;
                    this.casting = true;
                    shouldMove = true;
                } else if (direction == 1 && this.side == 2) {
                    this.moveDir = (byte) direction;
                    this.side = this.moveDir;
                    this.lastSide = this.side;
                    this.posX -= 25;
                } else if (direction == 2 && this.side == 1) {
                    this.moveDir = (byte) direction;
                    this.side = this.moveDir;
                    this.lastSide = this.side;
                    this.posX += 25;
                } else if (this.posY > 58) {
                    this.moveDir = (byte) direction;
                    shouldMove = true;
                }
            } else if (this.moveDir == 1) {
                if (direction == 0 || direction == 3) {
                    this.moveDir = (byte) direction;
                    shouldMove = true;
                } else {
                    this.moveDir = (byte) direction;
                    this.side = this.moveDir;
                    this.lastSide = this.side;
                    this.posX += 25;
                }
            } else if (this.moveDir == 2) {
                if (direction == 0 || direction == 3) {
                    this.moveDir = (byte) direction;
                    shouldMove = true;
                } else {
                    this.moveDir = (byte) direction;
                    this.side = this.moveDir;
                    this.lastSide = this.side;
                    this.posX -= 25;
                }
            } else if (direction == 1 && this.side == 2) {
                this.moveDir = (byte) direction;
                this.side = this.moveDir;
                this.lastSide = this.side;
                this.posX -= 25;
            } else if (direction == 2 && this.side == 1) {
                this.moveDir = (byte) direction;
                this.side = this.moveDir;
                this.lastSide = this.side;
                this.posX += 25;
            } else {
                this.moveDir = (byte) direction;
                shouldMove = true;
            }
        } else {
            shouldMove = true;
        }
        return shouldMove;
    }

    /**
     * Steps each swimming fish by moveAccel for its kind and animTick. Kinds 1 and 2 that reach
     * the player in the player's lane take the step back and wait. Fish beyond -30 or 230 respawn
     * with a new kind. Then a kind-0 fish reaching the player in that lane grabs them: hookState
     * 2, the player snaps to 9 px above the fish's centre line, and hookTimer is drawn with an
     * upper bound of 10 times that fish's release counter.
     */
    public final void moveFish() {
        int slot = stageToLane(this.stage);
        for (byte index2 = 0; index2 < 3; index2 = (byte) (index2 + 1)) {
            if (this.fishSlots[index2][0] == 1) {
                this.fishSlots[index2][1] += this.moveAccel[this.fishSlots[index2][4]][this.animTick];
                if (this.fishSlots[index2][4] != 0 && slot == index2 && findFishInZone(index2, this.fishSlots[index2][4]) == index2) {
                    this.fishSlots[index2][1] -= this.moveAccel[this.fishSlots[index2][4]][this.animTick];
                }
                if (this.fishSlots[index2][1] < -30 || this.fishSlots[index2][1] > 230) {
                    this.fishSlots[index2][0] = 0;
                    placeFish(index2);
                }
            }
        }
        if (this.hookState < 2 && slot > -1 && this.fishSlots[slot][4] == 0) {
            int index = findFishInZone(slot, 0);
            if (index != -1) {
                this.hookReady = false;
                this.holdTicks = 0;
                this.hookState = 2;
                this.fishSlots[index][0] = 2;
                this.hookTimer = this.game.randomInt(6, 10 * this.fishSlots[index][3]);
                this.posY = this.fishSlots[index][2] - 9;
            }
        }
        // animTick advances only here, so fish animation stops whenever update does.
        this.animTick = (byte) (this.animTick + 1);
        if (this.animTick > 3) {
            this.animTick = 0;
        }
    }

    /**
     * In a quest run any key advances once the text is done (not pending and messageShown), by
     * phase: intro to play, result to the fade and finish text, short run to the menu, finish
     * marks the quest done and returns to the menu. Outside a quest only -7 leaves, to the menu.
     */
    public final void onDialogKey(int keyCode) {
        if (this.game.questMode == 1 && this.game.questState[0] != 1) {
            if (this.phase == 0) {
                if (!GameCanvas.text.pending) {
                    if (GameCanvas.messageShown) {
                        this.phase = PHASE_PLAYING;
                        this.pendingScreen = 2;
                    } else {
                        this.game.dialogRefresh = true;
                        GameCanvas.text.requestRestart();
                    }
                }
            } else if (this.phase == PHASE_RESULT) {
                if (!GameCanvas.text.pending) {
                    if (GameCanvas.messageShown) {
                        this.fading = true;
                    } else {
                        this.game.dialogRefresh = true;
                        GameCanvas.text.requestRestart();
                    }
                }
            } else if (this.phase == PHASE_SHOW_CATCH) {
                if (!GameCanvas.text.pending) {
                    if (GameCanvas.messageShown) {
                        this.pendingScreen = 1;
                    } else {
                        this.game.dialogRefresh = true;
                        GameCanvas.text.requestRestart();
                    }
                }
            } else if (this.phase == PHASE_FINISH && !GameCanvas.text.pending) {
                if (GameCanvas.messageShown) {
                    this.game.questState[0] = 1;
                    this.game.questCompleted();
                    this.pendingScreen = 1;
                } else {
                    this.game.dialogRefresh = true;
                    GameCanvas.text.requestRestart();
                }
            }
        } else if (keyCode == -7 && !GameCanvas.text.pending && GameCanvas.messageShown) {
            this.pendingScreen = 1;
        }
    }

    public final void onGameKey(int keyCode) {
        System.out.println("main.m_gameStop == " + this.game.gameStop);
        // In play, -6 pauses first; while paused every key goes to the host's pause menu.
        if (this.subState == 1) {
            if (this.game.gameStop) {
                this.game.pauseKeyPressed(keyCode);
                return;
            }
            if (keyCode == -6) {
                this.game.gameStop = true;
                this.menuSelection = 0;
                this.game.openPauseMenu();
                this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, CANVAS_W, CANVAS_H);
            }
            if (!this.game.gameStop) {
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        // With a target, each action press uses one hit. At zero hits the item is
                        // counted in the table and the inventory, the slot empties and the pickup
                        // label starts.
                        if (this.hookState < 2) {
                            if (this.targetIndex != -1) {
                                this.hookReady = false;
                                this.holdTicks = 0;
                                this.slotState[this.targetIndex][2]--;
                                this.hookState = 1;
                                if (this.slotState[this.targetIndex][2] <= 0) {
                                    this.fishTable[fishToIndex(this.slotState[this.targetIndex][1])][1]++;
                                    this.game.stuffCounts[this.slotState[this.targetIndex][1] - 1]++;
                                    // The quest item counts toward targetInfo instead of the
                                    // inventory, so its stuffCounts increment is undone.
                                    if (this.phase == PHASE_PLAYING && this.targetInfo[0] == this.slotState[this.targetIndex][1]) {
                                        this.game.stuffCounts[this.slotState[this.targetIndex][1] - 1]--;
                                        this.targetInfo[1]--;
                                        if (this.targetInfo[1] == 0) {
                                            this.resultKind = 2;
                                            this.game.gameStop = false;
                                            this.subState = 2;
                                            loadResultImages(this.subState);
                                        }
                                    }
                                    // Inactive slots are refilled by assignFish on a later
                                    // multiple-of-3 second.
                                    this.slotState[this.targetIndex][0] = 0;
                                    this.hookState = 0;
                                    this.lastCaught = this.targetIndex;
                                    this.resultFrame = 0;
                                    this.targetIndex = -1;
                                }
                            }
                            break;
                        }
                        // While held, each press takes one from hookTimer; at zero the player
                        // starts blinking and the fish swims on with its counter raised, so its
                        // next grab can need more presses.
                        if (this.hookState == 2) {
                            this.hookTimer--;
                            if (this.hookTimer <= 0) {
                                this.hookState = 3;
                                // stage >> 1 maps odd stages 1, 3 and 5 to lanes 0, 1 and 2, the
                                // lane where the grab happened.
                                this.fishSlots[this.stage >> 1][0] = 1;
                                this.fishSlots[this.stage >> 1][3]++;
                            }
                        }
                        break;
                    case -4:
                    case 54:
                        if (this.hookState != 2) {
                            // Each direction key restarts the glide at step 0; a held player
                            // cannot steer.
                            this.stepCount = 0;
                            if (setDirection(2)) {
                                moveFloat();
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        if (this.hookState != 2) {
                            this.stepCount = 0;
                            if (setDirection(1)) {
                                moveFloat();
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (this.hookState != 2) {
                            this.stepCount = 0;
                            if (setDirection(3)) {
                                moveFloat();
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (this.hookState != 2) {
                            this.stepCount = 0;
                            if (setDirection(0)) {
                                moveFloat();
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
            return;
        } else if (this.subState == 2) {
            this.subState = 3;
            loadResultImages(this.subState);
        } else if (this.subState == 3) {
            // Left and right page through three pages, wrapping at both ends.
            if (keyCode == -3 || keyCode == 52) {
                this.stepCount = (byte) (this.stepCount - 1);
                if (this.stepCount < 0) {
                    this.stepCount = 2;
                }
            } else if (keyCode == -4 || keyCode == 54) {
                this.stepCount = (byte) (this.stepCount + 1);
                if (this.stepCount > 2) {
                    this.stepCount = 0;
                }
            } else if (keyCode == -7) {
                // Up to 20 damage is forgiven: hpLevel 50 gives 30 and playerHp 70, while hpLevel
                // 10 gives 0 and playerHp 100.
                int bonus;
                if ((bonus = this.hpLevel - 20) < 0) {
                    bonus = 0;
                }
                this.game.playerHp = 100 - bonus;
                // A quest run goes on to the dialog: resultKind 2 picks the success text
                // (PHASE_RESULT), and anything else the short-run text (PHASE_SHOW_CATCH). Other
                // runs return to the menu.
                if (this.phase == PHASE_PLAYING) {
                    if (this.resultKind == 2) {
                        this.phase = PHASE_RESULT;
                    } else {
                        this.phase = PHASE_SHOW_CATCH;
                    }
                    this.pendingScreen = 3;
                } else {
                    this.pendingScreen = 1;
                }
            }
        }
    }

    /**
     * Up and down repaint only the two rows that changed, a 116×70 area from x 30 at the upper of
     * the two. Action on rows 0 and 1 requests the play field and dialog (pendingScreen 2 and 3);
     * row 2 or -7 ends the mini-game.
     */
    public final void onMenuKey(int keyCode) {
        if (keyCode == -1 || keyCode == 50) {
            if (this.menuSelection > 0) {
                this.menuSelection = (byte) (this.menuSelection - 1);
                this.game.canvas.repaint(GameCanvas.offsetX + 88 - 58, GameCanvas.offsetY + 40 + (this.menuSelection * 35), 116, 70);
            }
        } else if (keyCode == -2 || keyCode == 56) {
            if (this.menuSelection < 2) {
                this.menuSelection = (byte) (this.menuSelection + 1);
                this.game.canvas.repaint(GameCanvas.offsetX + 88 - 58, GameCanvas.offsetY + 40 + ((this.menuSelection - 1) * 35), 116, 70);
            }
        } else if (keyCode == -7) {
            this.finished = true;
            this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, CANVAS_W, CANVAS_H);
        } else if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
            if (this.menuSelection < 2) {
                this.pendingScreen = (byte) (this.menuSelection + 2);
            } else {
                this.finished = true;
            }
            this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, CANVAS_W, CANVAS_H);
        }
    }

    /**
     * Runs once per second. Under water, oxygen rises 3 until 100, then damage rises 7 and the
     * face changes; on the surface, oxygen falls 10 to 0. Being held adds 5 damage. Damage
     * reaching 100 ends the round with resultKind 1. Example: from 0, oxygen is 99 after 33 s and
     * capped at 100 on the 34th.
     */
    public final void updateGauges() {
        if (this.casting) {
            if (this.o2Level < 100) {
                this.o2Level = (byte) (this.o2Level + 3);
                if (this.o2Level >= 100) {
                    this.hookReady = false;
                    this.holdTicks = 0;
                    this.o2Level = 100;
                }
            } else {
                this.gaugeState = 1;
                this.hpLevel += 7;
                if (this.hpLevel >= 100) {
                    this.hpLevel = 100;
                    this.game.gameStop = false;
                    this.resultKind = 1;
                    this.subState = 2;
                    loadResultImages(this.subState);
                }
            }
        } else if (this.o2Level > 0) {
            this.gaugeState = 0;
            this.o2Level = (byte) (this.o2Level - 10);
            if (this.o2Level < 0) {
                this.o2Level = 0;
            }
        }
        if (this.hookState == 2) {
            this.hpLevel += 5;
            if (this.hpLevel >= 100) {
                this.hpLevel = 100;
                this.resultKind = 1;
                this.game.gameStop = false;
                this.subState = 2;
                loadResultImages(this.subState);
            }
        }
    }

    /**
     * Respawns a lane's fish as swimming, with a random kind at that kind's entry x, the lane's y,
     * and its release counter back at 1.
     */
    public final void placeFish(int slot) {
        this.fishSlots[slot][0] = 1;
        this.fishSlots[slot][4] = this.game.randomInt(0, 3);
        this.fishSlots[slot][1] = this.slotBaseX[this.fishSlots[slot][4]];
        this.fishSlots[slot][2] = this.slotY[slot];
        this.fishSlots[slot][3] = 1;
    }

    /**
     * Fills inactive floor slots from a random start index up to 2, so slots below the start wait
     * for a later call. New items start lowered and rising, with hits from rollCount.
     */
    public final void assignFish() {
        for (int index = this.game.randomInt(0, 2); index < 3; index++) {
            if (this.slotState[index][0] == 0) {
                this.slotState[index][0] = 1;
                this.slotState[index][1] = rollFishType();
                this.slotState[index][2] = (byte) rollCount(this.slotState[index][1]);
                this.slotState[index][3] = 0;
                this.slotState[index][4] = 0;
            }
        }
    }

    /**
     * Changing screens releases the old screen's images before loading the new; requesting the
     * current screen again only reruns initScene.
     */
    public final void setScreen(byte screenId) {
        if (this.screenId != screenId) {
            release();
            this.screenId = screenId;
            try {
                loadImages();
            } catch (Exception e) {
                // Continue even if some images fail to load
            }
        }
        initScene();
    }

    /**
     * Moves floor items between heights 0 and 5 each frame. A lowered item starts rising when a
     * roll exceeds 7, climbs 1 per frame to 5, then turns to sinking. A sinking item waits at 5
     * until a roll exceeds 8, then drops 1 per frame and turns back to rising at 0.
     */
    public final void updateFishState() {
        for (byte slot = 0; slot < 3; slot = (byte) (slot + 1)) {
            if (this.slotState[slot][0] == 1) {
                if (this.slotState[slot][3] == 0) {
                    if (this.slotState[slot][4] == 0) {
                        if (this.game.randomInt(0, 10) > 7) {
                            this.slotState[slot][4] = 1;
                        }
                    } else {
                        this.slotState[slot][4] = (byte) (this.slotState[slot][4] + 1);
                        if (this.slotState[slot][4] > 4) {
                            this.slotState[slot][3] = 1;
                        }
                    }
                } else if (this.slotState[slot][4] == 5) {
                    if (this.game.randomInt(0, 10) > 8) {
                        this.slotState[slot][4] = 4;
                    }
                } else {
                    this.slotState[slot][4] = (byte) (this.slotState[slot][4] - 1);
                    if (this.slotState[slot][4] < 1) {
                        this.slotState[slot][3] = 0;
                    }
                }
            }
        }
    }

    /**
     * Splits timeLeft into clock digits, with digit 0 fixed at 0: 120 gives 0, 2, 0, 0 and 75
     * gives 0, 1, 1, 5.
     */
    public final void updateClock() {
        this.game.clockDigits[0] = 0;
        this.game.clockDigits[1] = this.timeLeft / 60;
        int remainingSeconds = this.timeLeft % 60;
        this.game.clockDigits[2] = remainingSeconds / 10;
        this.game.clockDigits[3] = remainingSeconds % 10;
    }
}
