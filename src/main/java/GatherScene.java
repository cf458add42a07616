/*
 * Runs a two-screen gathering minigame on a 176 by 208 canvas: scene 0 is a two-item menu, and
 * scene 1 is a timed round where items and rock walls scroll down past a player who switches among
 * three lanes, strikes items to collect them and dodges falling rocks. The owning canvas calls
 * refresh to repaint and, during play, to run update, which advances the clock, items, targeting,
 * rocks and walls in that order. render draws the current scene and also performs many state
 * changes, such as the ready countdown, lane commits and result paging. Scene switches go through
 * setScene, which frees the old scene's images, resets state in initScene and then loads the new
 * images. Damage, collected counts and the clock are shared with the GameCanvas2 object, and a
 * round ends when the timer runs out or when damage reaches 100.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GatherScene extends BaseScreen {

    /**
     * Set by the menu; the next render calls exit instead of drawing.
     */
    public boolean finished;
    /**
     * Menu select stores 2, which opens scene 1 (play), and the result screen's -7 key stores 1,
     * which opens scene 0 (menu).
     */
    public byte pendingScene;
    /**
     * Damage taken this round, kept within 0..100; the HP gauge shows 100 minus this value.
     */
    private int damage;
    /**
     * playerX is 79 in lane 1 and moves by 50 per lane, so lane 0 is at 29 and lane 2 at 129.
     * playerY stays 100 and the sprite is 33 px tall, so the player spans y 100..133.
     */
    private int playerX;
    private int playerY;
    /**
     * Player action: 0 before the ready countdown ends and after time runs out, 1 idle, 2 dashing
     * to another lane, 3 striking. drawPlayer consumes phases 2 and 3 and returns to 1.
     */
    private byte phase;
    /**
     * Animation frame toggled 0, 1 on each update; it selects the idle sprite column, the strike
     * frame and the button prompt frame.
     */
    private byte frame;
    /**
     * Pending lane change of -1, 0 or 1. drawPlayer applies it to lane on the idle paint after the
     * dash, and while it is nonzero new moves and wall pushes are refused.
     */
    private byte moveDir;
    /**
     * Lane 0..2; only lane 1 can target items and be hit by rocks.
     */
    private byte lane;
    /**
     * Reused counter: ready countdown ticks in subState 0, banner bob in subState 2, and page
     * index 0..4 of the result table in subState 3.
     */
    private byte stepCounter;
    /**
     * Slot in sprites of the targeted item, meaningful only while targetFound is true.
     */
    private byte selected;
    /**
     * Slot of the item just collected, or -1; while it is set, drawScene shows the rising popup.
     */
    private byte lastCollected;
    private boolean targetFound;
    /**
     * Seconds left in the round, starting at 120.
     */
    private int timeLeft;
    /**
     * Picks the result banner image: 0 when time runs out, 1 when damage reaches 100.
     */
    private byte resultKind;
    /**
     * Together with rowY, an extra tile row drawn at y rowY until the first shake cycle of play
     * ends.
     */
    private boolean scrolling;
    private int rowY;
    /**
     * 15 rows of {item id, count collected this round}; the row order must match indexOfItem.
     */
    private byte[][] itemTable;
    private Image buttonImage;
    private Image[] charImages;
    private Image[] gaugeImages;
    private Image numberImage;
    private Image interfaceImage;
    private Image submenuImage;
    private Image[] menuImages;
    private Image[] resultImages;
    private Image struckImage;
    private Image[] tileImages;
    private Image[] stuffImages;
    private Image[] readyImages;
    private Image[] rockwallImages;
    private Image rockImage;
    private Image subtileImage;
    private Image lineImage;
    private Image getImage;
    private Image[] menuBackImages;
    /**
     * Three item slots of seven ints: x, bottom y, item id, strikes still needed, 1 while not yet
     * collected, 1 while active, and the decoration kind for drawEffect. Slot 0 is the lowest on
     * screen, and higher slots were spawned above it.
     */
    private int[][] sprites;
    /**
     * Indexed by rock step 0..6, the y where a falling rock's bottom sits; step 6 gives 100, the
     * player's top.
     */
    private int[] laneOffsets;
    /**
     * With rowPositions, the rock wall rows per side (0 left, 1 right), each stored as a top y,
     * with index 0 the lowest and new rows appended above it; each side holds at most 10.
     */
    private byte[] rowCounts;
    /**
     * x of a falling rock per side and step; side 0 moves leftward from x 153 and side 1 rightward
     * from x 0, both ending near x 76..77 over lane 1 at step 6.
     */
    private int[][] columnX;
    private int[][] rowPositions;
    /**
     * Set when a strike begins; cleared when the target is lost, the item is finished or the
     * player starts a move.
     */
    private boolean attacking;
    /**
     * 0 normally; 1..4 while the player blinks after a rock hit, during which play keys are
     * ignored and further rocks cannot land.
     */
    private byte flashTimer;
    /**
     * 0 is the menu and 1 the play scene; loading and unloading of images key off this value.
     */
    private byte sceneId;
    /**
     * One rock per side as {state, side, step}. State 0 is idle, 1 falling, 2 landed (drawn once,
     * then cleared) and 3 missed and drifting off.
     */
    private byte[][] hits;
    /**
     * Frame count of the collection popup, 0..3.
     */
    private byte blinkCount;
    /**
     * Vertical offset of the background during play, cycling 0, 10, 20.
     */
    private byte shakeOffset;
    /**
     * 0 ready countdown, 1 playing, 2 result banner, 3 result table.
     */
    private byte subState;
    private byte menuCursor;
    /**
     * Indexed by keyGroup, the pixel height of each item group's image, used to find an item's top
     * from its bottom y.
     */
    byte[] keyOffsets = {27, 21, 24, 26};
    /**
     * Distances above the highest active item, passed to randomInt as the bounds for a new item's
     * y.
     */
    int[] spawnRange = {120, 170};
    private GameCanvas2 game;

    /**
     * Builds the fixed rock path tables; everything scene-specific is allocated later by initScene
     * and loadImages.
     */
    public GatherScene(GameCanvas2 game) {
        columnX = new int[][]{{153, 138, 122, 103, 87, 78, 76}, {0, 15, 31, 50, 66, 75, 77}};
        laneOffsets = new int[]{47, 37, 31, 37, 51, 74, 100};

        this.game = game;
        finished = false;

    }

    /**
     * Draws the current scene, then applies a pending scene switch and paints the pause menu over
     * everything while the game is stopped.
     */
    public final void render(Graphics g) {

        // exit frees this scene and detaches it from the game, so nothing is drawn after it.
        if (finished) {
            exit();
            return;
        }

        switch (sceneId) {
            case 0:

                // 18 strips 10 px wide fill the 176 px width with the menu backdrop.
                for (byte b = 0; b < 18; b++) {
                    g.drawImage(menuBackImages[0], b * 10, 0, 0);
                }

                for (byte b = 0; b < 2; b++) {
                    // The selected bar uses the 114 px wide region at x 31 and the other uses the
                    // 99 px region at x 38; both are centred near x 88, like the labels drawn at
                    // 88 with anchor 17 (HCENTER|TOP).
                    if (menuCursor == b) {
                        GameCanvas2.drawImageRegion(g, menuBackImages[1], 31, 60 + b * 35, 99, 0, 114, 30);
                    } else {
                        GameCanvas2.drawImageRegion(g, menuBackImages[1], 38, 60 + b * 35, 0, 0, 99, 30);
                    }
                     g.drawImage(menuImages[b], 88, 68 + b * 35, 17);
                }

                break;

            case 1:
                drawScene(g);
              
                break;
        }

        // pendingScene holds the target scene + 1, so 0 means nothing is pending. initScene resets
        // it through setScene.
        if (pendingScene > 0) {
            setScene((byte) (pendingScene - 1));
            // The full-screen repaint draws the newly loaded scene.
            this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
        }

        // The pause menu is drawn last so it covers the scene.
        if (game.gameStop) {
            this.game.drawPauseMenu(g);
        }

    }

    /**
     * Starts on the menu; setScene first nulls the menu image fields, then initializes and loads
     * scene 0.
     */
    public final void enter() {

       sceneId = 0;
        attacking = false;
        setScene(sceneId);
        System.gc();
    }

    /**
     * Frees the current scene's resources and clears the game's minigame references so control
     * returns to the game; enter does not rebuild the tables nulled here.
     */
    public final void exit() {
        unloadImages();
        keyOffsets = null;
        spawnRange = null;
        columnX = null;
        laneOffsets = null;
        this.game.miniGameActive = false;
        this.game.miniGame = null;
        System.gc();
    }

    /**
     * Called by the canvas on each tick. In the play scene it repaints every time, which drives
     * the countdown and result screens that advance inside drawScene, but it runs game logic only
     * in subState 1 and never while paused.
     */
    public final void refresh(Canvas c) {
        if (!game.gameStop) {
            if (sceneId == 1) {
                c.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                if (subState == 1) {
                    update();
                }
            }
        }
    }

    /**
     * Appends a row above the current topmost one on the given side. Rows are 27 px tall; when
     * randomInt(0, 10) exceeds 8 the gap is 47..57, otherwise 107..197. Example: topmost at y 5
     * with a gap of 150 puts the new row at -145. Callers need rowCounts[side] to be at least 1
     * and below 10.
     */
    public final void extendRow(int side) {

        int gap = 0;
        final int rowCount = rowCounts[side];

        final int lastY = rowPositions[side][rowCount - 1];

        if (game.randomInt(0, 10) > 8) {
            gap = game.randomInt(47, 57);
            rowPositions[side][rowCounts[side]] = lastY - gap;
        } else {
            gap = game.randomInt(107, 197);
            rowPositions[side][rowCounts[side]] = lastY - gap;
        }

        rowCounts[side]++;
    }

    /**
     * Drops slot 0, the lowest item, by copying slots 1 and 2 down one place and marking slot 2
     * inactive; after the loop i is 2. Slot 2's other values stay as a copy in slot 1 until
     * respawnSprite overwrites them.
     */
    public final void shiftSprites() {
        byte i;
        for (i = 0; i < 2; i++) {
            System.arraycopy(sprites[i + 1], 0, sprites[i], 0, 7);
        }
        sprites[i][5] = 0;
    }

    /**
     * Runs once per update and only when no lane change is pending: it decides whether a wall
     * pushes the player off an edge lane or, in lane 1, which item can be struck.
     */
    public final void updateTargeting() {
        int itemTop = 0;

        targetFound = false;
        if (moveDir == 0) {
            switch (lane) {
                // A wall on the player's own side that overlaps y 100 pushes the player toward the
                // middle lane by starting a dash.
                case 0:
                    if (hasRowNear(0)) {
                        moveDir = 1;
                        phase = 2;
                    }
                    break;
                case 1:
                    if (phase > 0) {
                        // Slots run from lowest to highest on screen, so the first match is the
                        // lowest item in reach.
                        for (byte b = 0; b < 3; b++) {
                            // top of the item's hit area relative to the player
                            if ((itemTop = sprites[b][1] - keyOffsets[keyGroup(sprites[b][2])]) <= playerY + 33) {
                                // This item's top is above y 40, under the HUD, and any later slot
                                // is higher still, so the search stops.
                                if (itemTop < 40) {
                                    break;
                                }
                                // An item is targetable when its bottom is at or below the
                                // player's top and its top is at or above the player's bottom, so
                                // the two overlap vertically, and it is not yet collected.
                                // Example: id 17 is group 2 with height 24; at y 120 its top is
                                // 96, within 40..133, so it is targeted.
                                if (sprites[b][1] >= playerY && itemTop <= playerY + 33 && sprites[b][4] == 1) {
                                    targetFound = true;
                                    selected = b;
                                    break;
                                }
                            }
                        }
                    }

                    break;
                case 2:
                    if (hasRowNear(1)) {
                        moveDir = -1;
                        phase = 2;
                    }
                    break;
                default:
                    break;
            }
        }

        // Losing the target cancels a strike in progress.
        if (!targetFound && attacking) {
            attacking = false;
        }
        ++frame;
        if (frame > 1) {
            frame = 0;
        }
    }

    /**
     * The push check in updateTargeting sees wall positions from before this update's moveRows,
     * and targeting sees item positions after updateSprites.
     */
    public final void update() {

        tickTimer();
        updateSprites();
        updateTargeting();
        updateHits();
        moveRows();

    }

    /**
     * Rows are checked from lowest to highest, and the first one whose top is at or above y 100
     * decides: true when its bottom (top + 27) reaches y 100. Example: top 80 gives bottom 107,
     * true; top 60 gives 87, false. Rows entirely below y 100 are passed over.
     */
    public final boolean hasRowNear(final int side) {
        for (byte b = 0; b < rowCounts[side]; b++) {
            if (rowPositions[side][b] <= 100) {
                if (rowPositions[side][b] + 27 < 100) {
                    return false;
                }
                if (rowPositions[side][b] + 27 >= 100) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Counts down once per whole second. lastTime is reset to now whenever a second passes, so any
     * fraction beyond it is dropped: 1.7 s elapsed counts as one second.
     */
    public final void tickTimer() {

        game.currentTime = System.currentTimeMillis();
        int elapsed = (int) (game.currentTime - game.lastTime);
        if ((elapsed /= 1000) != 0) {
            if (timeLeft > 0) {
                --timeLeft;
                updateTimeDisplay();
                // Each time the remaining seconds reach a multiple of 4 (116, 112 and so on) a
                // rock is tried.
                if (timeLeft % 4 == 0) {
                    activateHit();
                }
            } else {
                // Time is out: phase 0 stops targeting, the banner uses resultKind 0, and subState
                // 2 stops refresh from calling update.
                phase = 0;
                flashTimer = 0;
                resultKind = 0;
                stepCounter = 0;
                game.gameStop = false;
                subState = 2;
                loadResultImages(subState);
            }
            game.lastTime = game.currentTime;
        }
    }

    /**
     * Loads the images for the current sceneId, and any failure propagates to setScene. In scene
     * 1, buildBackground must come after the tile images are loaded.
     */
    public final void loadImages() throws Exception {
        switch (sceneId) {
            case 0:
                menuImages = new Image[2];
                menuBackImages = new Image[2];
                menuBackImages[0] = Image.createImage("/img/submenu/font_backbar.png");
                menuBackImages[1] = Image.createImage("/img/mini/menubar.png");
                menuImages[0] = Image.createImage("/img/mini/menu_5.png");
                menuImages[1] = Image.createImage("/img/mini/menu_4.png");
                break;

            case 1:
                tileImages = new Image[2];
                charImages = new Image[2];
                readyImages = new Image[2];
                gaugeImages = new Image[3];
                stuffImages = new Image[4];
                rockwallImages = new Image[2];

                for (byte b = 0; b < 2; b++) {
                    tileImages[b] = Image.createImage("/img/mini/tile_" + b + ".png");
                    charImages[b] = Image.createImage("/img/mini/minichar_" + b + ".png");
                    readyImages[b] = Image.createImage("/img/mini/ready_" + b + ".png");
                    rockwallImages[b] = Image.createImage("/img/mini/rockwall_" + b + ".png");
                }

                for (byte b = 0; b < 4; b++) {
                    stuffImages[b] = Image.createImage("/img/mini/sanstuff_" + b + ".png");
                }

                gaugeImages[0] = Image.createImage("/img/mini/gaguebar.png");
                gaugeImages[1] = Image.createImage("/img/mini/hpgague.png");
                gaugeImages[2] = Image.createImage("/img/mini/hpgaguename.png");

                subtileImage = Image.createImage("/img/mini/subtile.png");
                interfaceImage = Image.createImage("/img/mini/interface.png");
                numberImage = Image.createImage("/img/mini/minigamenum.png");
                lineImage = Image.createImage("/img/mini/line.png");
                struckImage = Image.createImage("/img/mini/struck.png");
                buttonImage = Image.createImage("/img/mini/button.png");
                submenuImage = Image.createImage("/img/mini/submenu.png");
                rockImage = Image.createImage("/img/mini/rock.png");
                getImage = Image.createImage("/img/mini/get.png");

                buildBackground();
                break;
        }


    }

    /**
     * Loads the images for result subState kind. Kind 2 loads the banner chosen by resultKind, so
     * resultKind must be set first; any other kind loads the three images the table screen draws.
     * A failed load leaves null entries, and the old array is replaced either way.
     */
    public final void loadResultImages(final byte kind) {

        resultImages = null;

        if (kind == 2) {
            resultImages = new Image[1];
            try {
                resultImages[0] = Image.createImage("/img/mini/gameresult_" + resultKind + ".png");
            } catch (Exception ex) {
            }
        } else {
            resultImages = new Image[3];
            try {
                resultImages[0] = Image.createImage("/img/submenu/font_bar.png");
                resultImages[1] = Image.createImage("/img/submenu/font_clear.png");
                resultImages[2] = Image.createImage("/img/submenu/font_correct.png");
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Picks a side at random and starts a rock there at step 0 unless that side's rock is still
     * busy, so each side has at most one rock; the stored side equals the row index.
     */
    public final void activateHit() {
        final int side = game.randomInt(0, 2);
        if (hits[side][0] == 0) {
            hits[side][0] = 1;
            hits[side][1] = (byte) side;
            hits[side][2] = 0;
        }
    }

    /**
     * Resets per-scene state. For play it must run before loadImages, since drawing and the
     * background rely on the arrays made here.
     */
    public final void initScene() {
        pendingScene = 0;
        stepCounter = 0;
        subState = 0;

        switch (sceneId) {
            case 0:
                menuCursor = 0;
                break;
            case 1:
                // Four clock digits, filled right away by updateTimeDisplay.
                game.clockDigits = new int[4];
                scrolling = true;
                // Places the extra tile row near the bottom edge of the screen.
                rowY = 184;
                timeLeft = 120;
                updateTimeDisplay();
                flashTimer = 0;
                // playerHp is kept on the game object as "remaining" gauge, so it is inverted
                // here.
                damage = 100 - game.playerHp;
                phase = 0;
                frame = 0;
                playerX = 79;
                playerY = 100;
                lane = 1;
                selected = -1;
                lastCollected = -1;
                targetFound = false;

                // Item ids in the order indexOfItem returns; the second column, the count, starts
                // at 0 in the new array.
                itemTable = new byte[15][2];
                itemTable[0][0] = 17;
                itemTable[1][0] = 26;
                itemTable[2][0] = 8;
                itemTable[3][0] = 27;
                itemTable[4][0] = 25;
                itemTable[5][0] = 24;
                itemTable[6][0] = 30;
                itemTable[7][0] = 28;
                itemTable[8][0] = 12;
                itemTable[9][0] = 5;
                itemTable[10][0] = 4;
                itemTable[11][0] = 6;
                itemTable[12][0] = 7;
                itemTable[13][0] = 13;
                itemTable[14][0] = 18;

                // sprites, hits and the wall rows must all exist before the first update or draw.
                initSprites();
                initRows();
                break;

        }

    }

    /**
     * The ready images are used only during the countdown, so they are dropped once play starts.
     */
    public final void releaseReadyImages() {
        readyImages = null;
    }

    /**
     * Removes row 0, the lowest, by shifting each later row down one index.
     */
    public final void removeRow(final int side) {
        for (byte b = 0; b < rowCounts[side]; b++) {
            System.arraycopy(rowPositions[side], b + 1, rowPositions[side], b, 1);
        }
        rowCounts[side]--;
    }

    /**
     * The back buffer is 238 px tall and drawn at y -30, so it covers the 208 px screen for any
     * shake offset from 0 to 30; at offset 20 it spans y -10..228.
     */
    public final void drawBackground(final Graphics g) {
        g.translate(0, shakeOffset);
        g.drawImage(game.backBuffer, 0, -30, 20);
        if (scrolling) {
            // Six 30 px tiles give 180 px across, covering the 176 px width.
            for (byte b = 0; b < 6; b++) {
                g.drawImage(tileImages[1], b * 30, rowY, 20);
            }
        }
        g.translate(0, -shakeOffset);
    }

    /**
     * Draws active items with their decorations, then the lane divider lines over them.
     */
    public final void drawSprites(final Graphics g) {
        for (byte b = 0; b < 3; b++) {
            if (sprites[b][5] != 0) {
                // An item whose bottom is above the screen is not drawn, and higher slots are
                // further up still, so drawing stops.
                if (sprites[b][1] < 0) {
                    break;
                }
                drawEffect(g, sprites[b][6], b);
                // Collected items keep their decoration but lose their item image. Anchor 33
                // (HCENTER|BOTTOM) puts the image's bottom centre at (x, y), which is why y is the
                // bottom.
                if (sprites[b][4] == 1) {
                    int keyGroup = keyGroup(sprites[b][2]);
                    g.drawImage(stuffImages[keyGroup], sprites[b][0], sprites[b][1], 33);
                }
            }
        }

        // Three dividers at x 36, 86 and 136, each made of six 35 px segments.
        for (byte b = 0; b < 3; b++) {
            for (byte b2 = 0; b2 < 6; b2++) {
                g.drawImage(lineImage, 36 + b * 50, b2 * 35, 20);
            }
        }
    }

    /**
     * Pre-renders the tiled floor once into the shared 176 by 238 back buffer so each frame draws
     * one image; the tile images must be loaded. 8 rows by 6 columns of 30 px tiles cover 180 by
     * 240.
     */
    public final void buildBackground() {
        game.backBuffer = Image.createImage(176, 238);
        Graphics graphics = game.backBuffer.getGraphics();


        for (byte b = 0; b < 8; b++) {
            for (byte b2 = 0; b2 < 6; b2++) {
                graphics.drawImage(tileImages[0], b2 * 30, b * 30, 20);
            }
        }
    }

    /**
     * Draws the player and also advances the move and strike state, so a move takes several
     * paints: the key sets phase 2, the next paint draws the dash pose and shifts playerX by 50,
     * and the paint after that commits lane and clears moveDir.
     */
    public final void drawPlayer(final Graphics g) {
        if (flashTimer == 0) {
            if (phase < 2) {
                GameCanvas2.drawImageRegion(g, charImages[0], playerX, playerY, frame * 18, 0, 18, 33);
                // Commits a finished dash to lane; a blocked dash has already cleared moveDir,
                // which leaves lane unchanged.
                if (moveDir == -1) {
                    --lane;
                    moveDir = 0;
                } else if (moveDir == 1) {
                    moveDir = 0;
                    ++lane;
                }
            } else if (phase == 2) {
                targetFound = false;
                // Dash pose, drawn 25 px toward the move and 15 px up.
                GameCanvas2.drawImageRegion(g, charImages[0], playerX + moveDir * 25, playerY - 15, 36, 0, 18, 33);
                // Dashing out of the middle lane into a wall cancels the move, and the player
                // stays put at a cost of 5 damage.
                if (lane == 1 && isDashBlocked()) {
                    moveDir = 0;
                    if ((damage += 5) >= 100) {
                        damage = 100;
                        resultKind = 1;
                        stepCounter = 0;
                        game.gameStop = false;
                        subState = 2;
                        loadResultImages(subState);
                    }
                } else {
                    // Example: a move right from lane 1 takes playerX from 79 to 129.
                    playerX += moveDir * 50;
                }
                phase = 1;
            } else if (phase == 3) {
                // Strike animation: frame 0 shows the swing pose, frame 1 a small piece to the
                // left of the idle pose.
                if (frame == 0) {
                    GameCanvas2.drawImageRegion(g, charImages[1], playerX, playerY, 0, 0, 22, 33);
                } else {
                    GameCanvas2.drawImageRegion(g, charImages[1], playerX - 3, playerY + 10, 22, 0, 7, 10);
                    GameCanvas2.drawImageRegion(g, charImages[0], playerX, playerY, 0, 0, 18, 33);
                }
                phase = 1;
            }
            // Over a targeted item, the button prompt and strike marker are drawn at the lane's
            // position.
            if (targetFound) {
                GameCanvas2.drawImageRegion(g, buttonImage, 38 + lane * 50, 60, frame * 21, 0, 21, 17);
                g.drawImage(struckImage, 52 + lane * 50, 52, 20);
            }
        } else {
            // blink the player while recovering from a hit
            if (flashTimer % 2 == 1) {
                GameCanvas2.drawImageRegion(g, charImages[0], playerX, playerY, 0, 0, 18, 33);
            }
            // flashTimer goes 1 to 4 and then back to 0, so the odd values 1 and 3 show the player
            // and 2 and 4 hide it, four frames in all.
            if (++flashTimer > 4) {
                flashTimer = 0;
            }
        }
    }

    public final void drawOverlay(final Graphics graphics) {
    }

    /**
     * Layers floor, items, walls, HUD, player and rocks, then per subState adds the countdown,
     * popup or result screens; several subState changes happen here rather than in update.
     */
    public final void drawScene(final Graphics g) {
        drawBackground(g);
        drawSprites(g);
        drawRows(g);
        drawHud(g);
        drawPlayer(g);
        drawHits(g);

        switch (subState) {
            case 0:
                // Ready countdown: ticks 1..4 show ready_0 and 5..10 show ready_1, bobbing 1 px on
                // odd ticks; tick 10 starts play.
                if (++stepCounter < 5) {
                    g.drawImage(readyImages[0], 88, 70 + stepCounter % 2, 17);
                } else {
                    g.drawImage(readyImages[1], 88, 70 + stepCounter % 2, 17);
                    if (stepCounter == 10) {
                        releaseReadyImages();
                        subState = 1;
                        phase = 1;
                        return;
                    }
                }
                return;

            case 1:
                // Offsets cycle 0, 10, 20 on each paint; the first return to 0 removes the extra
                // tile row.
                if (shakeOffset == 0) {
                    shakeOffset = 10;
                } else if (shakeOffset == 10) {
                    shakeOffset = 20;
                } else {
                    shakeOffset = 0;
                    scrolling = false;
                }
                // The popup rises 4 px per frame, at y 70, 66, 62 and 58, then lastCollected is
                // cleared.
                if (lastCollected > -1) {
                    g.drawImage(getImage, 88, 70 - (blinkCount << 2), 17);
                    if (++blinkCount > 3) {
                        lastCollected = -1;
                        blinkCount = 0;
                        return;
                    }
                }

                break;
            case 2:
                // stepCounter cycles 1..3 here for the bob; being above 0 also lets handleKeyPlay
                // accept a key once the banner has been drawn.
                ++stepCounter;
                g.drawImage(resultImages[0], 88, 70 + stepCounter % 2, 17);
                if (stepCounter > 3) {
                    stepCounter = 1;
                }
                return;

            case 3:
                // Result table panel: title bar, body, border, three row dividers and one column
                // divider.
                g.setColor(15693221);
                g.fillRect(35, 40, 106, 19);
                g.setColor(14035043);
                g.fillRect(35, 59, 106, 57);
                g.setColor(16251804);
                g.drawRect(35, 40, 105, 75);
                int n = 0;
                while (n < 3) {
                    g.drawLine(35, 59 + n * 19, 141, 59 + n * 19);
                    ++n;
                }
                g.drawLine(95, 59, 95, 115);
                g.drawString("\u91c7\u96c6\u6750\u6599", 88, 43, 17);
                // Page stepCounter shows itemTable rows stepCounter*3 to stepCounter*3+2, and five
                // pages cover all 15 rows. Example: page 2 shows rows 6, 7 and 8.
                for (byte b = 0; b < 3; ++b) {
                    int tableIndex = b + stepCounter * 3;
                    // stuffNames is indexed by item id minus 1.
                    g.drawString(GameCanvas.text.stuffNames[itemTable[tableIndex][0] - 1], 40, 62 + b * 19, 0);
                    g.drawString(String.valueOf(itemTable[tableIndex][1]), 124, 62 + b * 19, 24);
                    g.drawString("个", 138, 62 + b * 19, 24);
                }
                // Clips the bar image to the panel width, then restores the full-screen clip.
                g.setClip(35, 115, 106, 16);
                g.drawImage(resultImages[0], 0, 115, 0);
                g.setClip(0, 0, 176, 208);
                g.drawImage(resultImages[1], 88, 117, 17);
                // Two 12 px frames of the third image, at the left and right ends of the bar.
                for (byte b2 = 0; b2 < 2; ++b2) {
                    GameCanvas2.drawImageRegion(g, resultImages[2], 36 + b2 * 93, 116, b2 * 12, 0, 12, 13);
                }
                break;
        }

    }

    /**
     * Draws the HUD: the frame image at both edges, the targeted item's name, an mm:ss clock from
     * game.clockDigits and the vertical HP gauge.
     */
    public final void drawHud(final Graphics g) {
        g.drawImage(interfaceImage, 0, 0, 20);
        // Anchor 24 (TOP|RIGHT) right-aligns the second copy at x 176, mirroring the left one.
        g.drawImage(interfaceImage, 176, 0, 24);
        if (targetFound) {
            g.drawString(GameCanvas.text.stuffNames[sprites[selected][2] - 1], 38, 5, 17);
        }
        GameCanvas2.drawImageRegion(g, submenuImage, 104, 6, 0, 0, 29, 12);
        // Minute digits sit at x 135 and 142 and second digits at 156 and 163, each a 5 px column
        // of the digit strip chosen by digit * 5.
        for (byte b = 0; b < 2; ++b) {
            GameCanvas2.drawImageRegion(g, numberImage, 135 + b * 7, 7, game.clockDigits[b] * 5, 0, 5, 7);
        }
        for (byte b2 = 0; b2 < 2; ++b2) {
            GameCanvas2.drawImageRegion(g, numberImage, 156 + b2 * 7, 7, game.clockDigits[b2 + 2] * 5, 0, 5, 7);
        }
        // The 4 px piece at x 150 separates minutes and seconds.
        GameCanvas2.drawImageRegion(g, submenuImage, 150, 6, 46, 0, 4, 8);
        g.drawImage(gaugeImages[0], 158, 80, 20);
        g.drawImage(gaugeImages[2], 155, 183, 20);
        // The gauge shows 100 - damage pixels, cut from the bottom up. For example, damage 30
        // clips from y 113 with height 70.
        g.setClip(161, 83 + damage, 8, 100 - damage);
        g.drawImage(gaugeImages[1], 162, 83, 20);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draws each side's rock according to its state; a landed rock is drawn once with the impact
     * frame and then cleared here.
     */
    public final void drawHits(final Graphics g) {
        for (byte b = 0; b < 2; ++b) {
            if (hits[b][0] != 0) {
                if (hits[b][0] == 1) {
                    // Falling rock: x comes from columnX and the bottom from laneOffsets for its
                    // step. Example: side 1 at step 3 is drawn at x 50, y 13.
                    GameCanvas2.drawImageRegion(g, rockImage, columnX[hits[b][1]][hits[b][2]], laneOffsets[hits[b][2]] - 24, 38, 0, 23, 24);
                } else if (hits[b][0] == 2) {
                    GameCanvas2.drawImageRegion(g, rockImage, columnX[hits[b][1]][hits[b][2]], laneOffsets[hits[b][2]] - 24, 0, 0, 38, 25);
                    hits[b][0] = 0;
                } else if (hits[b][0] == 3) {
                    int offset = hitOffset(b);
                    // Missed rock: x starts from step 4's column plus the hitOffset drift, and y
                    // follows step * 25 - 24. Example: step 7 draws at y 151.
                    GameCanvas2.drawImageRegion(g, rockImage, columnX[hits[b][1]][4] + offset, hits[b][2] * 25 - 24, 38, 0, 23, 24);
                }
            }
        }
    }

    /**
     * Draws the decoration under an item: 1 is one centred tile, 2 is two tiles on either side of
     * x, 3 is three overlapping tiles left of, right of and centred on x, and any other value
     * draws nothing. Slot 0 gets randomInt(1, 4) at start and respawned slots get randomInt(1, 3).
     */
    public final void drawEffect(final Graphics g, final int effect, final byte slot) {
        switch (effect) {
            case 1:
                g.drawImage(subtileImage, sprites[slot][0], sprites[slot][1] - 3, 17);
                break;
            case 2:
                g.drawImage(subtileImage, sprites[slot][0] + 10, sprites[slot][1] - 3, 24);
                g.drawImage(subtileImage, sprites[slot][0] - 10, sprites[slot][1] - 3, 20);
                break;
            case 3:
                g.drawImage(subtileImage, sprites[slot][0], sprites[slot][1] - 3, 20);
                g.drawImage(subtileImage, sprites[slot][0], sprites[slot][1] - 3, 24);
                g.drawImage(subtileImage, sprites[slot][0], sprites[slot][1] - 3, 17);
                break;
        }
    }

    /**
     * Draws each side's walls, left at x 0 and right at x 108, from lowest up, stopping at the
     * first row fully above the screen since later rows are higher.
     */
    public final void drawRows(final Graphics g) {
        for (byte b = 0; b < 2; ++b) {
            for (byte b2 = 0; b2 < rowCounts[b] && rowPositions[b][b2] + 27 >= 0; ++b2) {
                g.drawImage(rockwallImages[b], b * 108, rowPositions[b][b2], 20);
            }
        }
    }

    public final int hitOffset(final byte slot) {
        final int offset = hits[slot][2] * 2;
        if (hits[slot][1] == 0) {
            // ~offset + 1 is -offset. Side 0 rocks drift left by 2 px per step and side 1 rocks
            // drift right. Step 7 gives -14 or 14.
            return ~offset + 1;
        }
        return offset;
    }

    /**
     * Maps an item id to its itemTable row in the order initScene fills the table; any unlisted
     * id, including 18, goes to row 14.
     */
    public final int indexOfItem(final int itemId) {
     
        if (itemId == 17) {
            return 0;
        }
        if (itemId == 26) {
            return 1;
        }
        if (itemId == 8) {
            return 2;
        }
        if (itemId == 27) {
            return 3;
        }
        if (itemId == 25) {
            return 4;
        }
        if (itemId == 24) {
            return 5;
        }
        if (itemId == 30) {
            return 6;
        }
        if (itemId == 28) {
            return 7;
        }
        if (itemId == 12) {
            return 8;
        }
        if (itemId == 5) {
            return 9;
        }
        if (itemId == 4) {
            return 10;
        }
        if (itemId == 6) {
            return 11;
        }
        if (itemId == 7) {
            return 12;
        }
        if (itemId == 13) {
            return 13;
        }
        
      
        return 14;
    }

    /**
     * Number of strikes needed to collect one unit of the item, drawn with randomInt bounds chosen
     * by item id; ids not listed use 2 and 8.
     */
    public final int rollCount(final int itemId) {
        if (itemId == 17) {
            return game.randomInt(3, 5);
        }
        if (itemId == 25 || itemId == 26) {
            return game.randomInt(1, 6);
        }
        if (itemId == 8 || itemId == 27) {
            return game.randomInt(8, 16);
        }
        if (itemId == 24) {
            return game.randomInt(4, 10);
        }
        if (itemId == 30) {
            return game.randomInt(3, 9);
        }
        if (itemId == 28) {
            return game.randomInt(5, 11);
        }
        return game.randomInt(2, 8);
    }

    /**
     * Chooses an item id from a roll of randomInt(1, 101) in bands of ten, except that 1..20 gives
     * id 17; some bands use a second roll to choose between two ids. Example: a roll of 35 falls
     * in 31..40, and a second roll under 10 gives 24, otherwise 25.
     */
    public final int rollItem() {
        final int randomInt = game.randomInt(1, 101);
        int itemId;
        if (randomInt > 0 && randomInt < 21) {
            itemId = 17;
        } else if (randomInt > 20 && randomInt < 31) {
            if (game.randomInt(0, 51) < 10) {
                itemId = 8;
            } else if (game.randomInt(50, 101) < 60) {
                itemId = 27;
            } else {
                itemId = 26;
            }
        } else if (randomInt > 30 && randomInt < 41) {
            if (game.randomInt(0, 101) < 10) {
                itemId = 24;
            } else {
                itemId = 25;
            }
        } else if (randomInt > 40 && randomInt < 51) {
            if (game.randomInt(0, 101) < 40) {
                itemId = 28;
            } else {
                itemId = 30;
            }
        } else if (randomInt > 50 && randomInt < 61) {
            itemId = 12;
        } else if (randomInt > 60 && randomInt < 71) {
            itemId = 5;
        } else if (randomInt > 70 && randomInt < 81) {
            itemId = 4;
        } else if (randomInt > 80 && randomInt < 91) {
            if (game.randomInt(0, 101) < 50) {
                itemId = 6;
            } else {
                itemId = 7;
            }
        } else if (game.randomInt(0, 101) < 50) {
            itemId = 13;
        } else {
            itemId = 18;
        }
        return itemId;
    }

    /**
     * Group of an item id, used to index both stuffImages and keyOffsets: 17 is group 2; 13, 30
     * and 28 are group 1; 8, 26 and 27 are group 3; all others are 0. Example: id 28 gives group 1
     * and a height of 21.
     */
    public final int keyGroup(final int itemId) {
        int group;
        if (itemId == 17) {
            group = 2;
        } else if (itemId != 13 && itemId != 30 && itemId != 28) {
            if (itemId != 8 && itemId != 26 && itemId != 27) {
                group = 0;
            } else {
                group = 3;
            }
        } else {
            group = 1;
        }
        return group;
    }

    /**
     * Frees what the current sceneId loaded. For play this also drops the shared back buffer, the
     * clock digits and all round arrays, so play must not draw or update again until initScene and
     * loadImages run.
     */
    public final void unloadImages() {
        switch (sceneId) {
            case 0:
                menuImages = null;
                menuBackImages = null;
                break;
            case 1:
                tileImages = null;
                subtileImage = null;
                interfaceImage = null;
                charImages = null;
                gaugeImages = null;
                numberImage = null;
                lineImage = null;
                struckImage = null;
                buttonImage = null;
                submenuImage = null;
                stuffImages = null;
                rockImage = null;
                rockwallImages = null;
                game.backBuffer = null;
                resultImages = null;
                getImage = null;
                sprites = null;
                hits = null;
                game.clockDigits = null;
                rowPositions = null;
                rowCounts = null;
                itemTable = null;
                break;
          
        }

    }

    /**
     * Routes the key to the menu or play handler by sceneId.
     */
    public final void keyPressed(final int keyCode) {
        System.out.println("At san KeyPressed");
        switch (sceneId) {
            case 0:
                handleKeyMenu(keyCode);
                break;
            case 1:
                handleKeyPlay(keyCode);
                break;
           
        }

    }

    /**
     * Checks the wall on the side being dashed toward (right when moveDir is 1, else left) among
     * rows whose top is at or above y 133, lowest first. A row whose bottom is above y 90 ends the
     * scan as clear, and one whose top lies in 96..127 blocks. Example: a right wall with top 110
     * blocks a dash right; one with top 50 (bottom 77) clears it. Rows matching neither are
     * skipped.
     */
    public final boolean isDashBlocked() {
        int result = 0;
        if (moveDir == 1) {
            byte b = 0;
            while (b < rowCounts[1]) {
                if (rowPositions[1][b] <= 133) {
                    if (rowPositions[1][b] + 27 < 90) {
                        result = 1;
                        break;
                    }
                    if (rowPositions[1][b] > 95 && rowPositions[1][b] < 128) {
                        result = 2;
                        break;
                    }
                }
                ++b;
            }
        } else {
            byte b2 = 0;
            while (b2 < rowCounts[0]) {
                if (rowPositions[0][b2] <= 133) {
                    if (rowPositions[0][b2] + 27 < 90) {
                        result = 1;
                        break;
                    }
                    if (rowPositions[0][b2] > 95 && rowPositions[0][b2] < 128) {
                        result = 2;
                        break;
                    }
                }
                ++b2;
            }
        }
        return result == 2;
    }

    /**
     * Handles keys for play and the result screens; play keys count only in subState 1 while the
     * player is not blinking.
     */
    public final void handleKeyPlay(final int keyCode) {
        if (subState == 1 && flashTimer == 0) {
            if (game.gameStop) {
                game.pauseKeyPressed(keyCode);
                return;
            }

            // Once -6 sets gameStop, the switch below is skipped for this key.
            if (keyCode == -6) {
                game.gameStop = true;
                menuCursor = 0;
                game.openPauseMenu();
                game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
            }

            if (!game.gameStop) {
                switch (keyCode) {
                    case -5:
                    case 53:
                    case -6:
                        // Each strike uses one of the item's remaining strikes, and the last one
                        // collects it.
                        if (targetFound && sprites[selected][3] > 0) {
                            if (!attacking) {
                                attacking = true;
                            }
                            phase = 3;
                            --sprites[selected][3];
                            // On collection the item is hidden, its round count and the game's
                            // stock each rise by 1, and the popup starts.
                            if (sprites[selected][3] == 0) {
                                attacking = false;
                                // itemTable and game.stuffCounts are both keyed by item id.
                                // stuffCounts and stuffNames use id - 1.
                                ++itemTable[indexOfItem(sprites[selected][2])][1];
                                phase = 1;
                                sprites[selected][4] = 0;
                                ++game.stuffCounts[sprites[selected][2] - 1];
                                targetFound = false;
                                lastCollected = selected;
                                blinkCount = 0;
                            }
                        }
                        break;
                    case -3:
                    case 52:
                        // Left, keys -3 or 52: only from lanes 1 and 2 and when no move is
                        // pending; serviceRepaints paints the dash at once.
                        if (lane > 0 && moveDir == 0) {
                            attacking = false;
                            moveDir = -1;
                            phase = 2;
                            this.game.canvas.repaint(GameCanvas.offsetX + playerX + moveDir * 25, GameCanvas.offsetY + playerY - 15, 50, 50);
                            this.game.canvas.serviceRepaints();
                        }
                        break;
                    case -4:
                    case 54:
                        // Right, keys -4 or 54: only from lanes 0 and 1 and when no move is
                        // pending.
                        if (lane < 2 && moveDir == 0) {
                            attacking = false;
                            moveDir = 1;
                            phase = 2;
                            this.game.canvas.repaint(GameCanvas.offsetX + playerX, GameCanvas.offsetY + playerY - 15, 50, 50);
                            this.game.canvas.serviceRepaints();
                        }
                        break;
                }
            }
        } else if (subState == 2) {
            // Any key moves from the banner to the table, once the banner has been drawn at least
            // once.
            if (stepCounter > 0) {
                stepCounter = 0;
                subState = 3;
                loadResultImages(subState);
            }
        } else if (subState == 3) {
            // Left and right page through the five table pages, wrapping between 0 and 4.
            if (keyCode == -3 || keyCode == 52) {
                if (--stepCounter < 0) {
                    stepCounter = 4;
                }
            } else if (keyCode == -4 || keyCode == 54) {
                if (++stepCounter > 4) {
                    stepCounter = 0;
                }
            } else if (keyCode == -7) {
                int savedDamage;
                // The next run starts 20 points less damaged. Damage 70 stores savedDamage 50,
                // and initScene turns that back into damage 50. Damage below 20 restarts at 0.
                if ((savedDamage = damage - 20) < 0) {
                    savedDamage = 0;
                }
                game.playerHp = 100 - savedDamage;
                // Returns to the menu, scene 0.
                pendingScene = 1;
                this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
            }
        }
    }

    /**
     * Menu keys: up (-1, 50) and down (-2, 56) move the cursor between 0 and 1, -7 leaves the
     * minigame, and select (-5, -6, 53) starts play on item 0 or leaves on item 1.
     */
    public final void handleKeyMenu(final int keyCode) {
        if (keyCode != -1 && keyCode != 50) {
            if (keyCode != -2 && keyCode != 56) {
                if (keyCode == -7) {
                    finished = true;
                     this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                } else if (keyCode == -5 || keyCode == -6 || keyCode == 53) {
                    if (menuCursor == 0) {
                        pendingScene = 2;
                    } else {
                        finished = true;
                    }
                    this.game.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                }
            } else if (menuCursor < 1) {
                ++menuCursor;
                // The repaint spans the old and new bars: 116 px wide from x 30 and 70 px tall.
                this.game.canvas.repaint(GameCanvas.offsetX + 88 - 58, GameCanvas.offsetY + 60 + (menuCursor - 1) * 35, 116, 70);
            }
        } else if (menuCursor > 0) {
            --menuCursor;
            this.game.canvas.repaint(GameCanvas.offsetX + 88 - 58, GameCanvas.offsetY + 60 + menuCursor * 35, 116, 70);
        }
    }

    /**
     * Advances rocks: a falling rock moves one step per update, and at step 6 it lands if the
     * player is in lane 1, not blinking and not moving; otherwise on the next update it becomes a
     * missed rock at step 7.
     */
    public final void updateHits() {
        for (byte b = 0; b < 2; ++b) {
            if (hits[b][0] != 0) {
                if (hits[b][0] == 1) {
                    if (hits[b][2] < 6) {
                        if (++hits[b][2] == 6 && lane == 1 && flashTimer == 0 && moveDir == 0) {
                            hits[b][0] = 2;
                            flashTimer = 1;
                            // A landed rock adds 10 damage and a blocked dash adds 5.
                            // Reaching 100 ends the run with resultKind 1, while the timer running
                            // out ends it with resultKind 0.
                            if ((damage += 10) >= 100) {
                                damage = 100;
                                flashTimer = 0;
                                resultKind = 1;
                                stepCounter = 0;
                                game.gameStop = false;
                                subState = 2;
                                loadResultImages(subState);
                            }
                        }
                    } else {
                        hits[b][0] = 3;
                        hits[b][2] = 7;
                    }
                } else if (hits[b][0] == 3) {
                    // A missed rock moves down 25 px per update and is cleared when step * 25 + 25
                    // passes 208: step 7 gives 200 and stays, step 8 gives 225 and ends.
                    ++hits[b][2];
                    if (hits[b][2] * 25 + 25 > 208) {
                        hits[b][0] = 0;
                    }
                }
            }
        }
    }

    /**
     * Moves every wall row down 5 px per update. When the topmost row's top passes y 0, a new row
     * is added above it; any other row whose top passes y 208 is removed.
     */
    public final void moveRows() {
        for (byte b = 0; b < 2; ++b) {
            for (byte b2 = 0; b2 < rowCounts[b]; ++b2) {
                rowPositions[b][b2] += 5;
                if (b2 == rowCounts[b] - 1 && rowPositions[b][b2] > 0) {
                    extendRow(b);
                } else if (rowPositions[b][b2] > 208) {
                    removeRow(b);
                }
            }
        }
    }

    /**
     * Allocates the item and rock arrays with every rock idle, fills slot 0 at x 78..98 and y
     * 0..50, then lets respawnSprite place slot 1 above it.
     */
    public final void initSprites() {
        sprites = new int[3][7];
        hits = new byte[2][3];
        sprites[0][0] = game.randomInt(78, 98);
        sprites[0][1] = game.randomInt(0, 50);
        sprites[0][2] = rollItem();
        sprites[0][3] = rollCount(sprites[0][2]);
        sprites[0][4] = 1;
        sprites[0][5] = 1;
        sprites[0][6] = game.randomInt(1, 4);

        respawnSprite();
    }

    /**
     * Starts each side with one row near the top, the right one a little lower; later rows come
     * from moveRows and extendRow.
     */
    public final void initRows() {
        rowPositions = new int[2][10];
        rowCounts = new byte[2];
        rowPositions[0][0] = game.randomInt(0, 10);
        rowPositions[1][0] = game.randomInt(40, 60);
        rowCounts[0]++;
        rowCounts[1]++;
    }

    /**
     * Fills the slot above the highest active one with a new random item placed above it using
     * spawnRange, with a fresh strike count and decoration.
     */
    public final void respawnSprite() {
        int slot = -1;
        int highestY = 0;
        // Scanning from slot 2 down finds the highest active slot. If slot 2 is active, slot
        // becomes 3 and nothing is spawned.
        for (byte b = 2; b >= 0; --b) {
            if (sprites[b][5] == 1) {
                slot = b + 1;
                highestY = sprites[b][1];
                break;
            }
        }
        if (slot != -1 && slot < 3) {
            sprites[slot][0] = game.randomInt(78, 98);
            sprites[slot][1] = game.randomInt(highestY - spawnRange[0], highestY - spawnRange[1]);
            sprites[slot][2] = rollItem();
            sprites[slot][3] = rollCount(sprites[slot][2]);
            sprites[slot][4] = 1;
            sprites[slot][5] = 1;
            sprites[slot][6] = game.randomInt(1, 3);
        }
    }

    /**
     * unloadImages frees by the current sceneId, so it must run before sceneId changes. initScene
     * allocates clockDigits and the play arrays before loadImages builds the background.
     */
    public final void setScene(final byte scene) {
        unloadImages();
        sceneId = scene;
        initScene();
        // A failed load is swallowed, so the scene runs with whatever images were loaded before
        // the failure.
        try {
            loadImages();
        } catch (Exception ex) {
        }
    }

    /**
     * Moves active items down 5 px, refills the next slot if it is empty, and drops the lowest
     * slot once an item's bottom reaches y 238.
     */
    public final void updateSprites() {
        byte leftSlot = -1;
        byte visibleSlot = -1;
        for (byte slot = 0; slot < 3; ++slot) {
            if (sprites[slot][5] != 0) {
                sprites[slot][1] += 5;
                if (sprites[slot][1] >= 238) {
                    leftSlot = slot;
                } else if (sprites[slot][1] > 40) {
                    visibleSlot = slot;
                }
            }
        }
        // visibleSlot is the highest slot still above y 238 but below y 40, or -1 if none. The slot
        // after it is refilled once it is empty, so at most one new item appears per update. With
        // visibleSlot at -1 this checks slot 0.
        if (visibleSlot != 2 && sprites[visibleSlot + 1][5] == 0) {
            respawnSprite();
        }
        // leftSlot serves only as a flag here; shiftSprites always removes slot 0.
        if (leftSlot != -1) {
            shiftSprites();
        }
    }

    // splits the remaining seconds into the four mm:ss digits
    public final void updateTimeDisplay() {
        // Example: 75 seconds gives digits 0, 1, 1, 5, shown as 01:15.
        game.clockDigits[0] = 0;
        game.clockDigits[1] = timeLeft / 60;
        final int remainingSeconds = timeLeft % 60;
        game.clockDigits[2] = remainingSeconds / 10;
        game.clockDigits[3] = remainingSeconds % 10;
    }

    
}
