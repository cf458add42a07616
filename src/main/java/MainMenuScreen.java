/*
 * Runs the game's front end as one screen object whose screenState decides what render and
 * keyPressed do. The stages are three timed splash images (-3, -2, 0), a blinking prompt (1), a
 * five-row main menu (2), a two-row start menu (4) and a loading stage (3) that builds a
 * GameCanvas2 and installs it as GameCanvas.screen. Stage changes are deferred: code sets
 * nextState and switchPending, and the next render call runs reloadState instead of drawing.
 * reloadState frees the old stage's images, switches the state and loads the new stage's images.
 * Menu rows open dialogs numbered by subState, which are drawn over the menu from the static
 * subImages that loadSubImages fills. Three settings bytes live in GameCanvas statics and are
 * copied to and from a record store, and whether a second store is empty decides firstPlay.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The constructors only read settings, and images are loaded by enter, so enter must run before
 * the first render. refresh must also have supplied canvas before a menu key handler repaints
 * through it.
 */
public final class MainMenuScreen extends BaseScreen
{
    /**
     * A shared counter whose meaning depends on screenState. It is a frame timer in states -3, -2
     * and 0, a blink countdown in state 1, the 0/1 cursor frame in states 2 and 4, and the step
     * number in state 3. loadStateImages resets it to 0 for every state except 4.
     */
    private byte frameCounter;
    /**
     * The state that reloadState switches to; it is read only when switchPending is set.
     */
    private byte nextState;
    /**
     * Holds the current stage number. Any value without a case here draws nothing, ignores keys
     * and loads no images.
     */
    private byte screenState;
    /**
     * Page of the info dialog, kept in 0..1 by handleMenuKey.
     */
    private byte infoIndex;
    /**
     * Number of the dialog drawn over the menu, or 0 for none. Dialogs 1 to 3 match the main menu
     * rows that open them, and 5 and 6 come from the start menu. While it is non-zero the cursor
     * animation stops and refresh no longer repaints.
     */
    private byte subState;
    /**
     * Highlighted row: 0..4 in the main menu and 0..1 in the start menu. It also picks the dialog
     * number and the cursor's y position.
     */
    private byte menuSelection;
    /**
     * Help page (0..14) while dialog 1 is open, or the highlighted row (0..1) of the settings
     * dialog. It is cleared whenever a main menu dialog opens.
     */
    private byte cursorIndex;
    /**
     * True when the save store held no records at the last check, or after the player confirmed
     * deleting it. It picks the start menu's default row, decides which dialog a choice opens, and
     * is passed to GameCanvas2.prepare.
     */
    private boolean firstPlay;
    /**
     * Public so other code can request a switch; render consumes it on its next call.
     */
    public boolean switchPending = false;
    
    /**
     * Canvas passed to the last refresh call; every key handler repaints through it.
     */
    Canvas canvas;
    /**
     * Game screen under construction during loading. It is installed as GameCanvas.screen and
     * cleared once the sequence ends.
     */
    GameCanvas2 loader;
    
    /**
     * Background strips drawn at y 0, 132 and 184 by the prompt, the main menu and the start menu.
     */
    private Image[] menuBacks;
    private Image[] menuIcons;
    private Image menuBar;
    /**
     * Holds the current stage's image: a splash logo in states -3, -2 and 0, and the blinking
     * prompt in state 1. From state 2 on it holds the cursor sheet, which drawMenu reads with
     * source x 0 or 17 and size 17 by 23.
     */
    private Image logoImage;
    private Image introChar;
    
    /**
     * The two row label images of the start menu, loaded by state 4 and dropped when that state is
     * left.
     */
    private Image[] startMenuImages;
    
    /**
     * Images for the open dialog. loadSubImages refills it with a slot layout that differs per
     * dialog number, and it is set to null when a dialog closes.
     */
    public static Image[] subImages;
    /**
     * Arrow sheet used by the info dialog. Like fontClear, it stays loaded across dialogs once
     * created.
     */
    private static Image fontCorrect;
    public static Image fontClear;

    /**
     * Used when returning to a given stage. It first writes the current GameCanvas settings to the
     * settings store, so the loadData that follows reads the same values back.
     */
    public MainMenuScreen(byte state){
        this.screenState = state;
        this.saveRecord("DaejanggumSetDB");
        this.loadData();
    }

    /**
     * Starts at the first splash image (-3) after reading the settings and the first-play flag.
     */
    public MainMenuScreen(){
        this.screenState = -3;
        this.loadData();
    }

    /**
     * Draws one frame for screenState. A frame in which switchPending is set performs the switch
     * instead of drawing, so the new state's images are in place before its first draw. Timed
     * stages count frames, so their length depends on how often the caller renders.
     */
    public final void render(Graphics graphics){
        if(this.switchPending){
            this.reloadState();
            this.switchPending = false;
        }else{
            switch(this.screenState){
                case 0:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 208);
                    // Anchor 3 is HCENTER|VCENTER, so the logo is centered on the 176 by 208
                    // screen.
                    graphics.drawImage(this.logoImage, 88, 104, 3);
                    ++this.frameCounter;
                    // frameCounter starts at 0 from loadStateImages, so the switch is requested on
                    // the ninth frame (count 9 > 8).
                    if(this.frameCounter > 8){
                        this.nextState = 1;
                        this.switchPending = true;
                    }
                    break;
                case 1:
                    graphics.drawImage(this.menuBacks[0], 0, 0, 20);
                    graphics.drawImage(this.menuBacks[1], 0, 132, 20);
                    graphics.drawImage(this.menuBacks[2], 0, 184, 20);
                    graphics.drawImage(this.introChar, 88, 0, 17);
                    // "press any key" blinks every other frame
                    if(this.frameCounter == 0){
                        // Trace: the counter is 0 on entry, so frame one draws and leaves 1 after
                        // the decrement. Frame two only decrements to 0, and frame three draws
                        // again.
                        this.frameCounter = 2;
                        // Anchor 33 is BOTTOM|HCENTER, which puts the prompt's bottom edge at y
                        // 204.
                        graphics.drawImage(this.logoImage, 88, 204, 33);
                    }
                    --this.frameCounter;
                    break;
                case 2:
                    playSound(0, true);
                    this.drawMenu(graphics);
                    // The dialog is drawn after the full menu each frame so that it sits on top of
                    // it.
                    if(this.subState > 0)
                        this.drawSubState(graphics, this.subState);
                    
                    break;
                case 3:
                    // Each loading frame also performs one build step.
                    this.drawLoading(graphics);
                    break;
                case 4:
                    this.drawStartMenu(graphics);
                    if(this.subState > 0)
                        this.drawSubState(graphics, this.subState);
                    
                    break;
                case -3:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(this.logoImage, 88, 104, 3);
                    ++this.frameCounter;
                    // Requested on the fifth frame (count 5 > 4).
                    if(this.frameCounter > 4){
                        this.nextState = -2;
                        this.switchPending = true;
                    }
                    break;
                case -2:
                    graphics.setColor(255, 255, 255);
                    graphics.fillRect(0, 0, 176, 208);
                    graphics.drawImage(this.logoImage, 88, 104, 3);
                    ++this.frameCounter;
                    // Requested on the sixteenth frame (count 16 > 15).
                    if(this.frameCounter > 15){
                        this.nextState = 0;
                        this.switchPending = true;
                    }
            }
        }
    }

    /**
     * Runs when this screen becomes active. introChar is loaded for every state, while the other
     * images depend on screenState. A failed load is ignored, so the affected image keeps its
     * previous value.
     */
    public final void enter(){
        System.gc();
        GameCanvas.messageShown = false;
        
        try{
            this.introChar = Image.createImage("/img/menu/introchar.png");
        }catch(Exception e){
        }
        
        try{
            this.loadStateImages();
        }catch(Exception e){
        }
    }

    /**
     * Frees the current state's images and then the shared menu images. The static dialog images
     * are left as they are.
     */
    public final void exit(){
        this.releaseStateImages();
        this.releaseImages();
        System.gc();
    }

    /**
     * Remembers the canvas for the key handlers and asks for a full-screen repaint at the canvas
     * offset, but only while no dialog is open. While a dialog is open, repaints come from key
     * presses instead.
     */
    public final void refresh(Canvas target){
        this.canvas = target;
        if(this.subState == 0)
            target.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
    }

    public final void checkFirstPlay(){
        // Any record store error leaves firstPlay unchanged.
        try{
            RecordStore store;
            // Opening with create set to true makes a missing store count as empty, so a device
            // without a save reports first play.
            if((store = RecordStore.openRecordStore("DaejanggumDB", true)).getNumRecords() == 0){
                this.firstPlay = true;
            }else{
                this.firstPlay = false;
            }
            
            System.out.println("m_firstPlay == " + this.firstPlay);
            store.closeRecordStore();
        }catch(Exception e){
        }
    }

    /**
     * Resets per-state fields and loads the images the new screenState draws. Errors propagate to
     * callers that swallow them, so a failure part-way leaves earlier images loaded and later ones
     * unset.
     */
    public final void loadStateImages() throws Exception
    {
        switch(this.screenState){
            case -3:
                this.frameCounter = 0;
                this.logoImage = Image.createImage("/img/menu/monternet.png");
                break;
            case -2:
                this.frameCounter = 0;
                this.logoImage = null;
                this.logoImage = Image.createImage("/img/menu/bbxlogo.png");
                break;
            case 0:
                this.frameCounter = 0;
                this.logoImage = null;
                this.logoImage = Image.createImage("/img/menu/mzhrlogo.png");
                // The background strips are loaded here, during the splash, and kept through
                // states 1, 2 and 4.
                this.menuBacks = new Image[3];
                
                for(byte index = 0; index < 3; ++index){
                    this.menuBacks[index] = Image.createImage("/img/menu/menuback_" + index + ".png");
                }
                break;
            case 1:
                this.frameCounter = 0;
                this.logoImage = Image.createImage("/img/menu/pressanykey.png");
                break;
            case 2:
                this.frameCounter = 0;
                this.subState = 0;
                this.cursorIndex = 0;
                
                // The null check lets a return from the start menu reuse the images already held.
                // Coming from state 1, only the icons, the bar and the cursor are missing.
                if(this.menuBacks == null){
                    this.menuBacks = new Image[4];
                
                    for(byte index = 0; index < 3; ++index){
                        this.menuBacks[index] = Image.createImage("/img/menu/menuback_" + index + ".png");
                    }
                }
                
                // menuIcons also marks that the cursor sheet is loaded. Coming from state 1,
                // releaseStateImages has just cleared logoImage. Coming back from state 4, the
                // cursor is kept because releaseStateImages leaves logoImage alone for that state.
                if(this.menuIcons == null){
                    this.menuIcons = new Image[5];
                
                    for(byte index = 0; index < 5; ++index){
                        this.menuIcons[index] = Image.createImage("/img/menu/menu" + index + ".png");
                    }
                    
                    this.menuBar = Image.createImage("/img/menu/menubar.png");
                    // The cursor sheet reuses logoImage, which state 4 also draws.
                    this.logoImage = Image.createImage("/img/menu/menucurser.png");
                    break;
                }
                break;
            case 3:
                // drawLoading reads frameCounter as its step number, so it must start at 0.
                this.frameCounter = 0;
                break;
            // The start menu loads only its two labels. It also draws menuBacks, menuBar, introChar
            // and the cursor sheet that state 2 left in logoImage, and it is only reached from state 2.
            case 4:
                // The default row is 0 when there is no save and 1 otherwise. frameCounter is not
                // reset here, so the cursor keeps the 0/1 animation from the main menu.
                if(this.firstPlay){
                    this.menuSelection = 0;
                }else{
                    this.menuSelection = 1;
                }
                
                this.subState = 0;
                this.startMenuImages = new Image[2];
            
                for(byte index = 0; index < 2; ++index){
                    this.startMenuImages[index] = Image.createImage("/img/menu/startmenu_" + index + ".png");
                }
        }
    }

    /**
     * Replaces subImages for the dialog numbered type, using the slot layout the matching draw
     * method indexes. Type 1 is help, 2 is settings, other values below 5 include info (3), and 5
     * or more covers the start menu dialogs. All loads in a branch share one try, so the first
     * failure skips the rest and leaves those slots null.
     */
    public static final void loadSubImages(byte type)
    {
        if(type == 1){
            subImages = new Image[6];
            
            try{
                subImages[0] = Image.createImage("/img/submenu/font_clear.png");
                subImages[1] = Image.createImage("/img/submenu/font_correct.png");
                // Slots 2 to 4 stay null; drawHelpPage reads only slots 0, 1 and 5.
                subImages[5] = Image.createImage("/img/menu/submenubar.png");
            }catch(Exception e){
            }
        }else if(type == 2){
            subImages = new Image[3];
            
            try {
                // The settings dialog draws fontClear directly, so this branch reloads it into the
                // static field even if it is already set.
                fontClear = Image.createImage("/img/submenu/font_clear.png");
                subImages[0] = Image.createImage("/img/submenu/font_smallcorrect.png");
                subImages[1] = Image.createImage("/img/menu/submenubar.png");
                subImages[2] = Image.createImage("/img/menu/menu2.png");
            }catch(Exception e){
            }
        }else if(type < 5){
            subImages = new Image[1];
            
            try {
                // The static font images are loaded only if absent and survive subImages being
                // cleared, so later dialogs reuse them.
                if(fontClear == null){
                    fontClear = Image.createImage("/img/submenu/font_clear.png");
                }
                
                if(fontCorrect == null){
                    fontCorrect = Image.createImage("/img/submenu/font_correct.png");
                }
                
                subImages[0] = Image.createImage("/img/menu/submenubar.png");
            }catch(Exception e){
            }
        }else{
            // Slot 1 is drawn centered in the title band of dialogs 5 and 6.
            subImages = new Image[2];
            
            try{
                if(fontClear == null){
                    fontClear = Image.createImage("/img/submenu/font_clear.png");
                }
                
                subImages[0] = Image.createImage("/img/menu/submenubar.png");
                subImages[1] = Image.createImage("/img/menu/warning.png");
            }catch(Exception e){
            }
        }
        
    }

    // direction 0 copies the settings into the buffer, 1 restores them from it
    public final void transferSettings(int direction, byte[] settings){
        // settings needs at least three bytes, in the order sound mode, mode, speed level. A
        // direction other than 0 or 1 does nothing.
        switch(direction){
            case 0:
                settings[0] = GameCanvas.soundMode;
                settings[1] = GameCanvas.mode;
                settings[2] = GameCanvas.speedLevel;
                break;
            case 1:
                GameCanvas.soundMode = settings[0];
                GameCanvas.mode = settings[1];
                GameCanvas.speedLevel = settings[2];
                
                System.out.println("GameCanvas.m_soundOk==" + GameCanvas.soundMode);
        }

    }

    /**
     * Leaves startMenuImages and the static dialog images as they are.
     */
    public final void releaseImages(){
        this.menuBacks = null;
        this.menuIcons = null;
        this.menuBar = null;
        this.logoImage = null;
        this.introChar = null;
        System.gc();
    }

    public final void drawOverlay(Graphics graphics){

    }

    public static final void drawHelpPage(Graphics graphics, int page)
    {
        drawPanel(graphics, 14, 41, 150, 136);
        // The clip keeps the fifteen tiles, placed 10 pixels apart from x 16, within x 16..162,
        // inside the panel border.
        graphics.setClip(16, 43, 147, 17);
        
        for(byte column = 0; column < 15; ++column){
            graphics.drawImage(subImages[5], 16 + column*10, 43, 0);
        }

        // Restores the full-screen clip before the text is drawn.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        // Picks the heading: the first for pages 0 to 3, the second for pages 4 to 15, and none
        // beyond.
        if(page < 4){
            graphics.drawString("游戏内容", 88, 44, 17);
        }else if(page < 16){
            graphics.drawString("操作方法", 88, 44, 17);
        }
        
        graphics.setColor(16251804);
        switch(page){
            case 0:
                graphics.drawString("游戏讲述的是2005",  16,  65, 0);
                graphics.drawString("超级女生前三甲在20",  16,  85, 0);
                graphics.drawString("0X年相继离开了大家",  16, 105, 0);
                graphics.drawString("的视线，各家媒体竞",  16, 125, 0);
                graphics.drawString("相寻找，但都无功而",  16, 145, 0);
                break;
            case 1:
                graphics.drawString("返，首先是李宇春，",  16,  65, 0);
                graphics.drawString("而后更是张靓影，周",  16,  85, 0);
                graphics.drawString("笔畅一同神秘消失。",  16, 105, 0);
                graphics.drawString("其实他们受到食神教",  16, 125, 0);
                
                break;
            case 2:
                graphics.drawString("化开始了中华料理的",  16,  65, 0);
                graphics.drawString("学习之路，在辛苦的",  16,  85, 0);
                graphics.drawString("求学之路上引发了一",  16, 105, 0);
                graphics.drawString("连传的令人忍俊不禁",  16, 125, 0);
                
                break;
            case 3:
                graphics.drawString("的有趣经历！游戏也",  16,  65, 0);
                graphics.drawString("就是围绕他们的求学",  16,  85, 0);
                graphics.drawString("过程展开的。",  16, 105, 0);
                break;
            case 4:
                graphics.drawString("菜单界面：",  16,  65, 0);
                graphics.drawString("方向键上键/数字键2",  16,  85, 0);
                graphics.drawString("键：光标向上移动",  16, 105, 0);
                graphics.drawString("方向键下键/数字键",  16, 125, 0);
                graphics.drawString("8键：光标向下移动",  16, 145, 0);
                break;
            case 5:
                graphics.drawString("方向键左键/数字键",  16,  65, 0);
                graphics.drawString("4键：光标向左移动",  16,  85, 0);
                graphics.drawString("方向键右键/数字键",  16, 105, 0);
                graphics.drawString("6键：光标向右移动",  16, 125, 0);
                graphics.drawString("方向键中键/数字键",  16, 145, 0);
                break;
            case 6:
                graphics.drawString("5键：确定",  16,  65, 0);
                graphics.drawString("左软键：确定",  16,  85, 0);
                graphics.drawString("右软键：退出界面",  16, 105, 0);
                break;
            case 7:
                graphics.drawString("采集界面:",  16,  65, 0);
                graphics.drawString("方向键上键/数字键",  16,  85, 0);
                graphics.drawString("2键：主角向上移动",  16, 105, 0);
                graphics.drawString("方向键下键/数字键",  16, 125, 0);
                graphics.drawString("8键：主角向下移动",  16, 145, 0);
                break;
            case 8:
                graphics.drawString("方向键左键/数字键",  16,  65, 0);
                graphics.drawString("4键：主角向左移动",  16,  85, 0);
                graphics.drawString("方向键右键/数字键",  16, 105, 0);
                graphics.drawString("6键：主角向右移动",  16, 125, 0);
                graphics.drawString("方向键中键/数字键",  16, 145, 0);
                break;
            case 9:
                graphics.drawString("5键：主角获取物品",  16,  65, 0);
                break;
            case 10:
                graphics.drawString("烹调界面:",  16,  65, 0);
                graphics.drawString("数字键0：搅拌火锅",  16,  85, 0);
                graphics.drawString("防止开锅溢出",  16, 105, 0);
                graphics.drawString("数字键1-9：",  16, 125, 0);
                graphics.drawString("加入对应的菜",  16, 145, 0);
                break;
            case 11:
                graphics.drawString("地图界面:",  16,  65, 0);
                graphics.drawString("方向键上键/数字键",  16,  85, 0);
                graphics.drawString("2键：光标向上移动",  16, 105, 0);
                graphics.drawString("方向键下键/数字键",  16, 125, 0);
                graphics.drawString("8键：光标向下移动",  16, 145, 0);
                break;
            case 12:
                graphics.drawString("方向键左键/数字键",  16,  65, 0);
                graphics.drawString("4键：光标向左移动",  16,  85, 0);
                graphics.drawString("方向键右键/数字键",  16, 105, 0);
                graphics.drawString("6键：光标向右移动",  16, 125, 0);
                graphics.drawString("方向键中键/数字键",  16, 145, 0);
                break;
            case 13:
                graphics.drawString("5键：确定",  16,  65, 0);
                graphics.drawString("左软键：呼出系统菜",  16,  85, 0);
                graphics.drawString("单",  16, 105, 0);
                graphics.drawString("*键：查看所有物品",  16, 125, 0);
                graphics.drawString("0键：买入商品",  16, 145, 0);
                break;
            case 14:
                graphics.drawString("#键：查看人物状态",  16,  65, 0);
        }

        // drawImageRegion is given subImages[1] with source x arrow*12 and size 12 by 13, placed
        // at x 17 and x 150.
        for(byte arrow = 0; arrow < 2; ++arrow){
            GameCanvas2.drawImageRegion(graphics, subImages[1], 17 + arrow*133, 162, arrow*12, 0, 12, 13);
        }
        
        // Centered label image below the text, at y 163.
        graphics.drawImage(subImages[0], 88, 163, 17);
    }

    /**
     * Shows a progress bar while the game screen is built. Step 0 creates GameCanvas2 and passes
     * it to changeScreen, step 1 calls prepare with firstPlay, step 2 calls loadResources, and
     * steps 3 and 4 only show the bar.
     */
    public final void drawLoading(Graphics graphics){
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.setColor(16777215);
        // The bar background is 99 pixels wide, so progress is also the filled width in pixels.
        graphics.fillRect(39, 82, 99, 5);
        graphics.setColor(4519438);
        graphics.drawRect(37, 80, 102, 8);
        graphics.setColor(15352643);
        byte progress = 0;
        // the game screen is built in steps, one per frame
        switch(this.frameCounter){
            case 0:
                progress = 20;
                this.loader = new GameCanvas2();
                changeScreen(this.loader);
                break;
            case 1:
                progress = 27;
                this.loader.prepare(this.firstPlay);
                break;
            case 2:
                progress = 67;
                this.loader.loadResources();
                break;
            // Frames 3 and 4 show 99, which fills the whole bar.
            default:
                progress = 99;
        }
        
        graphics.fillRect(39, 82, progress, 5);
        graphics.setColor(16777215);
        graphics.drawString("载入中..", 88, 78, 33);
        ++this.frameCounter;
        // On the fifth frame (counter 5) the loader replaces this screen as GameCanvas.screen. The
        // local reference is then dropped and the counter reset.
        if(this.frameCounter > 4){
            this.frameCounter = 0;
            GameCanvas.screen = null;
            GameCanvas.screen = this.loader;
            this.loader = null;
        }
    }

    /**
     * Draws the backgrounds, five bar-and-icon rows 30 pixels apart starting at y 20, and the
     * cursor left of the selected row. The cursor's source x is frameCounter*17, so the counter
     * must be 0 or 1 here.
     */
    public final void drawMenu(Graphics graphics){
        graphics.drawImage(this.menuBacks[0], 0, 0, 20);
        graphics.drawImage(this.menuBacks[1], 0, 132, 20);
        graphics.drawImage(this.menuBacks[2], 0, 184, 20);
        graphics.drawImage(this.introChar, 88, 0, 17);
        
        for(byte row = 0; row < 5; ++row){
            graphics.drawImage(this.menuBar, 88, 20 + row*30, 17);
            graphics.drawImage(this.menuIcons[row], 88, 26 + row*30, 17);
        }
        
        // Example: row 2 puts the cursor at y 20 + 60 + 3 = 83.
        GameCanvas2.drawImageRegion(graphics, this.logoImage, 34, 20 + this.menuSelection*30 + 3, this.frameCounter*17, 0, 17, 23);
        // The cursor animates only while no dialog is open, so repaints of an open dialog do not
        // change the cursor frame.
        if(this.subState == 0){
            if(this.frameCounter == 0){
                this.frameCounter = 1;
            }else{
                this.frameCounter = 0;
            }            
        }
    }

    /**
     * Draws the dialog numbered dialog; 4 and any number not listed draw nothing. Each case
     * expects the subImages layout that loadSubImages built for the same number.
     */
    public final void drawSubState(Graphics graphics, byte dialog){
        switch(dialog){
            case 1:
                drawHelpPage(graphics, this.cursorIndex);
                break;
            case 2:
                drawSettings(graphics);
                break;
            case 3:
                // Info dialog with two pages chosen by infoIndex. Its title shows menuIcons[3],
                // the icon of the row that opens it.
                drawPanel(graphics, 14, 21, 150, 175);
                graphics.setClip(16, 23, 147, 17);
                
                for(byte column = 0; column < 15; ++column){
                    graphics.drawImage(subImages[0], 16 + column*10, 23, 0);
                }
                
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(this.menuIcons[3], 88, 25, 17);
                graphics.setColor(16251804);
                if(this.infoIndex == 0){
                    graphics.drawString("游戏名称：超女官方", 18, 42, 20);
                    graphics.drawString("之超女厨房", 18, 62, 20);
                    graphics.drawString("示例公司", 18, 82, 20);
                    graphics.drawString("网址:", 18, 102, 20);
                    graphics.drawString("www.studio.example", 18, 122, 20);
                    graphics.drawString("客服E-MAIL：", 18, 142, 20);
                    graphics.drawString("support@studio.example", 18, 162, 20);
                }else if(this.infoIndex == 1){
                    graphics.drawString("客服电话：", 18, 42, 20);
                    graphics.drawString("12345678，", 18, 62, 20);
                    graphics.drawString("版本号：1.0.0，", 18, 82, 20);
                }
                
                // Uses the static font images loaded by loadSubImages(3) rather than subImages.
                graphics.drawImage(fontClear, 59, 180, 20);
                
                for(byte arrow = 0; arrow < 2; ++arrow){
                    GameCanvas2.drawImageRegion(graphics, fontCorrect, 17 + arrow*133, 180, arrow*12, 0, 12, 13);
                }
            
                break;
            // Confirmation shown when row 0 is chosen while a save exists; handleStartKey reads
            // the answer.
            case 5:
                drawPanel(graphics, 10, 51, 156, 80);
                graphics.setClip(12, 53, 153, 17);
                
                for(byte column = 0; column < 16; ++column){
                    graphics.drawImage(subImages[0], 12 + column*10, 53, 0);
                }
                
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(subImages[1], 88, 56, 17);
                graphics.setColor(16251804);
                graphics.drawString("储存的数据已经删除.", 20, 75, 20);
                graphics.drawString("是否要继续?", 20, 95, 20);
                graphics.drawString("1:是           2:否", 20, 115, 20);
                break;
            // Notice shown when row 1 is chosen without a save; any key closes it.
            case 6:
                drawPanel(graphics, 26, 51, 124, 60);
                graphics.setClip(28, 53, 121, 17);
                
                for(byte column = 0; column < 13; ++column){
                    graphics.drawImage(subImages[0], 28 + column*10, 53, 0);
                }
                
                graphics.setClip(0, 0, 176, 208);
                graphics.drawImage(subImages[1], 88, 56, 17);
                graphics.setColor(16251804);
                graphics.drawString("没有储存", 35, 75, 20);
                graphics.drawString("的数据.", 35, 95, 20);
        }
    }

    public static final void drawPanel(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(7162112);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(16776960);
        graphics.drawRect(x, y, width, height);
        graphics.drawLine(x, y + 20, x + width, y + 20);
    }

    /**
     * Settings dialog with two rows, speed and sound, whose values are read from GameCanvas
     * statics. It needs the layout from loadSubImages(2) plus fontClear. speedLevel must be 0..2
     * and soundMode 0..1 to index the name arrays.
     */
    public final void drawSettings(Graphics graphics){
        String[] labels = new String[]{
            "游戏速度:",
            "声 音:"
        };
        
        String[] speedNames = new String[]{
            "快", 
            "中", 
            "慢"
        };
        
        String[] soundNames = new String[]{
            "开", 
            "关"
        };
        
        drawPanel(graphics, 34, 51, 110, 80);
        graphics.setClip(36, 53, 107, 17);
        
        for(byte column = 0; column < 11; ++column){
            graphics.drawImage(subImages[1], 36 + column*10, 53, 0);
        }

        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(subImages[2], 88, 56, 17);
        
        // The row equal to cursorIndex gets a different color and two marks taken from
        // subImages[0], with source x 0 or 6 and size 6 by 11, at x 102 and x 133.
        for(byte row = 0; row < 2; ++row){
            if(row == this.cursorIndex){
                graphics.setColor(16711680);
                
                for(byte arrow = 0; arrow < 2; ++arrow){
                    GameCanvas2.drawImageRegion(graphics, subImages[0], 102 + arrow*31, 77 + row*20, arrow*6, 0, 6, 11);
                }
            }else{
                graphics.setColor(16251804);
            }

            graphics.drawString(labels[row], 38, 75 + row*20, 0);
        }

        graphics.setColor(16251804);
        graphics.drawString(speedNames[GameCanvas.speedLevel], 114, 75, 0);
        graphics.drawString(soundNames[GameCanvas.soundMode], 113, 95, 0);
        graphics.drawImage(fontClear, 64, 116, 20);
    }

    /**
     * Uses the same layout as drawMenu, with two rows starting at y 30. The cursor y of 20 +
     * row*30 + 13 equals the row's 30 + row*30 plus the same 3-pixel offset the main menu uses.
     */
    public final void drawStartMenu(Graphics graphics){
        graphics.drawImage(this.menuBacks[0], 0, 0, 20);
        graphics.drawImage(this.menuBacks[1], 0, 132, 20);
        graphics.drawImage(this.menuBacks[2], 0, 184, 20);
        graphics.drawImage(this.introChar, 88, 0, 17);
        
        for(byte row = 0; row < 2; ++row){
            graphics.drawImage(this.menuBar, 88, 30 + row*30, 17);
            graphics.drawImage(this.startMenuImages[row], 88, 36 + row*30, 17);
        }
        
        GameCanvas2.drawImageRegion(graphics, this.logoImage, 34, 20 + this.menuSelection*30 + 13, this.frameCounter*17, 0, 17, 23);
        if(this.subState == 0){
            if(this.frameCounter == 0){
                this.frameCounter = 1;
            }else{
                this.frameCounter = 0;
            }
        }
    }

    /**
     * Frees images that only the current state uses, before reloadState changes the state. The
     * menu backgrounds, icons and bar are kept so that states 2 and 4 can share them.
     */
    public final void releaseStateImages(){
        if(this.screenState == 0){
            this.logoImage = null;
        }else if(this.screenState == 1){
            this.logoImage = null;
        }else if(this.screenState == 4){
            this.startMenuImages = null;
        }
        
        System.gc();
    }

    /**
     * Any key skips ahead in the splash and prompt stages. States 2 and 4 pass the key to their
     * handlers, and state 3 ignores keys.
     */
    public final void keyPressed(int keyCode){
        switch(this.screenState){
            case -3:
                this.nextState = -2;
                this.switchPending = true;
                break;
            case -2:
                this.nextState = 0;
                this.switchPending = true;
                break;
            case 0:
                this.nextState = 1;
                this.switchPending = true;
                break;
            case 1:
                this.nextState = 2;
                this.switchPending = true;
                break;
            case 2:
                this.handleMenuKey(keyCode);
                break;
            case 4:
                this.handleStartKey(keyCode);
        }

    }

    /**
     * Reads the three settings bytes into the GameCanvas statics, then refreshes firstPlay. Record
     * store errors are swallowed and leave the statics as they were.
     */
    public final void loadData(){
        byte[] settings = new byte[3];
        System.out.println("at loaddata");
        
        try{
            RecordStore store;
            // An empty settings store is seeded with zeros, so later reads and saveRecord find
            // record 1.
            if((store = RecordStore.openRecordStore("DaejanggumSetDB", true)).getNumRecords() == 0){
                GameCanvas.soundMode = GameCanvas.speedLevel = GameCanvas.mode = 0;
                this.transferSettings(0, settings);
                store.addRecord(settings, 0, 3);
            }else{
                // Record 1 is the ID a record store gives its first record, the one written by the
                // seeding branch.
                this.transferSettings(1, store.getRecord(1));
            }
            
            store.closeRecordStore();
        }catch(Exception e){
        }
        
        this.checkFirstPlay();
    }

    /**
     * Key handling for the main menu, split by the open dialog. 53, 50, 56, 52 and 54 are the MIDP
     * codes of number keys 5, 2, 8, 4 and 6, each handled together with negative device key codes.
     */
    public final void handleMenuKey(int keyCode){
        if(this.subState == 0){
            switch(keyCode){
                case -6:
                case -5:
                case 53:
                    // Row 0 opens the start menu and row 4 calls destroyApp. Rows 1 to 3 open the
                    // dialog with that number after loading its images.
                    if(this.menuSelection == 0){
                        this.nextState = 4;
                        this.switchPending = true;
                    }else if(this.menuSelection == 4){
                        GameCanvas.midlet.destroyApp(true);
                    }else{
                        // The row number is also the dialog number, so loadSubImages builds the
                        // layout drawSubState expects for it.
                        loadSubImages(this.menuSelection);
                        this.cursorIndex = 0;
                        this.infoIndex = 0;
                        this.subState = this.menuSelection;
                    }
                    
                    // A full repaint is needed because both the stage switch and the new dialog
                    // only appear when render runs.
                    this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                    break;
                case -2:
                case 56:
                    // Wraps within 0..4; for example, 4 steps to 0.
                    ++this.menuSelection;
                    if(this.menuSelection > 4){
                        this.menuSelection = 0;
                    }
                    
                    // Repaints only the cursor column, x 30 to 57 and y 20 to 206, and
                    // serviceRepaints paints it at once. That render also advances the cursor
                    // frame.
                    this.canvas.repaint(GameCanvas.offsetX + 30, GameCanvas.offsetY + 20, 27, 186);
                    this.canvas.serviceRepaints();
                    break;
                case -1:
                case 50:
                    --this.menuSelection;
                    if(this.menuSelection < 0){
                        this.menuSelection = 4;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 30, GameCanvas.offsetY + 20, 27, 186);
                    this.canvas.serviceRepaints();
            }
        }else if(this.subState == 1){
            switch(keyCode){
                // Closing drops the dialog images and repaints the panel's area.
                case -7:
                    subImages = null;
                    this.subState = 0;
                    this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 41, 151, 143);
                    break;
                case -4:
                case 54:
                    // Help pages wrap within 0..14.
                    ++this.cursorIndex;
                    if(this.cursorIndex > 14){
                        this.cursorIndex = 0;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 41, 151, 143);
                    break;
                case -3:
                case 52:
                    --this.cursorIndex;
                    if(this.cursorIndex < 0){
                        this.cursorIndex = 14;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 41, 151, 143);
            }
        }else if(this.subState == 2){
            switch(keyCode){
                case -7:
                    // Closing the settings dialog writes the edited values to the settings store.
                    subImages = null;
                    this.saveRecord("DaejanggumSetDB");
                    this.subState = 0;
                    this.canvas.repaint(GameCanvas.offsetX + 34, GameCanvas.offsetY + 51, 111, 83);
                    break;
                case -4:
                case 54:
                    // Row 0 cycles speed 0, 1, 2, 0. Row 1 flips sound between 0 and 1, and leaves
                    // any other sound value unchanged.
                    if(this.cursorIndex == 0){
                        ++GameCanvas.speedLevel;
                        if(GameCanvas.speedLevel > 2){
                            GameCanvas.speedLevel = 0;
                        }
                    }else if(this.cursorIndex == 1){
                        if(GameCanvas.soundMode == 1){
                            GameCanvas.soundMode = 0;
                        }else if(GameCanvas.soundMode == 0){
                            GameCanvas.soundMode = 1;
                        }
                        
                        System.out.println("GameCanvas.m_soundOk == " + GameCanvas.soundMode);
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 34, GameCanvas.offsetY + 51, 111, 83);
                    break;
                case -2:
                case 56:
                    // The row cursor wraps between 0 and 1.
                    ++this.cursorIndex;
                    if(this.cursorIndex > 1){
                        this.cursorIndex = 0;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 34, GameCanvas.offsetY + 51, 111, 83);
                    break;
                case -1:
                case 50:
                    --this.cursorIndex;
                    if(this.cursorIndex < 0){
                        this.cursorIndex = 1;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 34, GameCanvas.offsetY + 51, 111, 83);
                    break;
                case -3:
                case 52:
                    // Speed cycles in reverse, 0, 2, 1, 0; sound toggles as it does with the other
                    // key.
                    if(this.cursorIndex == 0){
                        --GameCanvas.speedLevel;
                        if(GameCanvas.speedLevel < 0){
                            GameCanvas.speedLevel = 2;
                        }
                    }else if(this.cursorIndex == 1){
                        if(GameCanvas.soundMode == 1){
                            GameCanvas.soundMode = 0;
                        }else if(GameCanvas.soundMode == 0){
                            GameCanvas.soundMode = 1;
                        }
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 34, GameCanvas.offsetY + 51, 111, 83);
            }
        }else if(this.subState == 3){
            switch(keyCode){
                case -7:
                    subImages = null;
                    this.subState = 0;
                    this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 14, 151, 175);
                    break;
                case -4:
                case 54:
                    // Info pages wrap between 0 and 1.
                    ++this.infoIndex;
                    if(this.infoIndex > 1){
                        this.infoIndex = 0;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 14, 151, 175);
                    break;
                case -3:
                case 52:
                    --this.infoIndex;
                    if(this.infoIndex < 0){
                        this.infoIndex = 1;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 14, 151, 175);
                    break;
            }
        }else{
            // Any other open dialog closes on any key.
            subImages = null;
            this.subState = 0;
            this.canvas.repaint(GameCanvas.offsetX + 14, GameCanvas.offsetY + 14, 151, 175);
        }

    }

    /**
     * Key handling for the start menu and its dialogs 5 and 6. Entering state 3 keeps the current
     * firstPlay, which the loader receives as its new-game or continue flag.
     */
    public final void handleStartKey(int keyCode){
        if(this.subState == 0){
            switch(keyCode){
                // Goes back to the main menu; releaseStateImages drops the row labels and state 2
                // reuses the rest.
                case -7:
                    this.nextState = 2;
                    this.switchPending = true;
                    break;
                case -6:
                case -5:
                case 53:
                    // Row 0 with no save starts loading at once, but with a save it asks first
                    // through dialog 5. Row 1 with a save starts loading, and without one it shows
                    // dialog 6.
                    if(this.menuSelection == 0){
                        if(this.firstPlay){
                            this.nextState = 3;
                            this.switchPending = true;
                        }else{
                            this.subState = 5;
                            loadSubImages(this.subState);
                            this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                        }

                    }else if(this.firstPlay){
                        this.subState = 6;
                        loadSubImages(this.subState);
                        this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
                    }else{
                        this.nextState = 3;
                        this.switchPending = true;
                    }
                    break;
                case -2:
                case 56:
                    // Two rows wrapping within 0..1; the partial repaint covers the cursor column
                    // from y 30.
                    ++this.menuSelection;
                    if(this.menuSelection > 1){
                        this.menuSelection = 0;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 30, GameCanvas.offsetY + 30, 27, 60);
                    this.canvas.serviceRepaints();
                    break;
                case -1:
                case 50:
                    --this.menuSelection;
                    if(this.menuSelection < 0){
                        this.menuSelection = 1;
                    }

                    this.canvas.repaint(GameCanvas.offsetX + 30, GameCanvas.offsetY + 30, 27, 60);
                    this.canvas.serviceRepaints();
            }
        }else if(this.subState == 5){
            // 49 is the MIDP code of number key 1. Confirming deletes the save store, ignoring
            // errors, and sets firstPlay so the loader starts a new game.
            if(keyCode == 49){
                try{
                    RecordStore.deleteRecordStore("DaejanggumDB");
                }catch(Exception e){
                }

                this.subState = 0;
                this.firstPlay = true;
                this.nextState = 3;
                this.switchPending = true;
            }else if(keyCode == -7){
                // Cancel closes the dialog; any other key leaves it open.
                subImages = null;
                this.subState = 0;
            }

            this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
        }else{
            // Any key closes the notice.
            if(this.subState == 6){
                subImages = null;
                this.subState = 0;
                this.canvas.repaint(GameCanvas.offsetX, GameCanvas.offsetY, 176, 208);
            }
        }

    }

    /**
     * Writes the three settings bytes to record 1 of the named store, or creates the store with
     * them as its first record. GameCanvas.recordStoreExists picks the branch, and errors are
     * printed and otherwise ignored.
     */
    public final void saveRecord(String name){
        RecordStore store = null;
        byte[] settings = new byte[3];
        
        System.out.println(1);
        this.transferSettings(0, settings);
        System.out.println(2);
        
        try{ // Check if savefile exists, modify first archive in DB
            if(GameCanvas.recordStoreExists(name)){
                (store = RecordStore.openRecordStore(name, false)).setRecord(1, settings, 0, settings.length);
            }else{
                (store = RecordStore.openRecordStore(name, true)).addRecord(settings, 0, 3);
            }
            store.closeRecordStore();
        }catch(RecordStoreFullException e){
            e.printStackTrace();
        }catch(RecordStoreNotFoundException e){
            e.printStackTrace();
        }catch(RecordStoreException e){
            e.printStackTrace();
        }
        
    }

    /**
     * Performs a deferred switch. Freeing comes first because releaseStateImages chooses what to
     * free by the old screenState. Several states also share logoImage, so the new state's load
     * then overwrites it.
     */
    public final void reloadState()
    {
        this.releaseStateImages();
        this.screenState = this.nextState;

        try{
            this.loadStateImages();
        }catch(Exception e){
        }
    }

}
