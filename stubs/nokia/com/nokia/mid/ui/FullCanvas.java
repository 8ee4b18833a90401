package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that covers the
 * whole screen, done here with MIDP 2.0's full-screen mode.
 */
public abstract class FullCanvas extends Canvas {
	/**
	 * Commands can still be added here; Nokia's FullCanvas throws IllegalStateException on
	 * addCommand.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
