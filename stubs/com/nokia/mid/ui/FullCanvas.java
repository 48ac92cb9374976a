/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that puts itself
 * in full-screen mode, with the codes of the phone's soft keys.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    public static final int KEY_SOFTKEY1 = -6;
    public static final int KEY_SOFTKEY2 = -7;
    public static final int KEY_SOFTKEY3 = -5;

    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
