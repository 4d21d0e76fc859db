/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves: an abstract
 * MIDP Canvas that switches on full-screen mode. Nothing else of it is called.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
