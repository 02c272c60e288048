// Stand-in for the phone's Nokia UI API (not served by any registry): a Canvas that is full screen.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * addCommand does not throw here, unlike on Nokia's FullCanvas.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
