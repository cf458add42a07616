// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a Canvas that puts itself in
// full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's class, defines no KEY_SOFTKEY1 constants.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
