/*
 * Full-screen canvas that holds the game's shared state in static fields and passes events to the
 * current Screen. Key events and paints go straight to that screen. A background thread started by
 * startLoop calls the screen's refresh, then sleeps for a delay set by speedLevel. Drawing is
 * translated so that a 176x208 playfield sits centred on larger displays. Main calls initAssets,
 * which creates the sound player and text renderer, and then initScreen, which installs the main
 * menu. Static helpers store ints as four bit-inverted big-endian bytes and test whether a record
 * store holds any records.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * paint, keyPressed and the loop thread all dispatch to whatever is stored here, so it must be
     * set before startLoop; initScreen sets it and Main calls that first.
     */
    public static Screen screen;
    public static int offsetX;
    public static int offsetY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static Main midlet;
    public static byte speedLevel;
    public static byte soundMode;
    public static boolean messageShown;
    public static byte mode;
    /**
     * initScreen sets this to false; ShopScreen draws its text overlay while it is true and clears
     * it when it applies a deferred state change.
     */
    public static boolean busy;
    public static SoundPlayer sound;
    public static HangulTextRenderer text;

    public GameCanvas(Main midlet, Display display) {
        this.midlet = midlet;
        this.canvasWidth = getWidth();
        this.canvasHeight = getHeight();
        // Subtraction binds tighter than the shift, so this halves the spare space: a 240x320
        // display gives offsetX (240-176)>>1 = 32 and offsetY (320-208)>>1 = 56, and smaller
        // displays are clamped to 0 below.
        this.offsetX = canvasWidth - 176 >> 1;
        this.offsetY = canvasHeight - 208 >> 1;
        if (this.offsetX < 0) this.offsetX = 0;
        if (this.offsetY < 0) this.offsetY = 0;
    }

    public final void startLoop() {
        new Thread(this).start();
    }

    public final void keyPressed(int keyCode) {
        screen.keyPressed(keyCode);
    }

    public final synchronized void paint(Graphics g) {
        // Shifts the origin so that screens draw in playfield coordinates 0..175 by 0..207.
        g.translate(offsetX, offsetY);
        screen.render(g);
    }

    public final void showNotify() {
    }

    public final void hideNotify() {
    }

    /**
     * Never returns; each tick lets the screen request repaints through refresh, then sleeps.
     */
    public final void run() {
        while (true) {
            screen.refresh(this);
            frameDelay();
            Thread.yield();
        }
    }

    public final void initAssets() {
        sound = new SoundPlayer();
        text = new HangulTextRenderer(this);
    }

    public final void initScreen() {
        screen = new MainMenuScreen();
        screen.enter();
        busy = false;
    }

    public final void frameDelay() {
        try {
            // speedLevel 0 sleeps 200 ms per tick and each step adds 50 ms, so speedLevel 2 gives
            // 300 ms; an interrupt only ends the sleep early.
            Thread.sleep(200 + speedLevel * 50);
        } catch (Exception e) { }
    }


    /**
     * XOR with all ones flips every bit, so 0x12 becomes 0xED, and applying it twice restores the
     * byte.
     */
    static final byte complement(byte value) {
        return (byte)(0xFFFFFFFF ^ value);
    }

    /**
     * Un-flips the four bytes at offset and joins them big-endian, which inverts writeInt: the
     * bytes FF FF FF FE read back as 1. The & 255 drops sign extension before each shift.
     */
    public static final int readInt(byte[] buffer, int offset) {
        int highByte = (complement(buffer[offset]) & 255) << 24;
        int nextByte = (complement(buffer[offset + 1]) & 255) << 16;
        int lowByte = (complement(buffer[offset + 2]) & 255) << 8;
        int value = (complement(buffer[offset + 3]) & 255);
        return highByte | nextByte | lowByte | value;
    }


    /**
     * True only when the store opens and holds at least one record; a missing store throws, the
     * exception is swallowed, and the count stays 0.
     */
    public static final boolean recordStoreExists(String recordName) {
        int recordCount = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(recordName, false);
            recordCount = store.getNumRecords();
            store.closeRecordStore();
        } catch (Exception e) {        }
        return recordCount != 0;
    }

    /**
     * Writes value big-endian with every byte bit-flipped, so 1 is stored as FF FF FF FE; offset +
     * 3 must lie inside buffer.
     */
    public static final void writeInt(byte[] buffer, int offset, int value) {
        buffer[offset] = complement((byte)((value >> 24) & 255));
        buffer[offset + 1] = complement((byte)((value >> 16) & 255));
        buffer[offset + 2] = complement((byte)((value >> 8) & 255));
        buffer[offset + 3] = complement((byte)(value & 255));
    }
}
