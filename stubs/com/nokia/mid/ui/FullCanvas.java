// Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * A Canvas that takes the whole screen. Nothing else of the API is used by the game.
 */
public abstract class FullCanvas extends Canvas {

	/**
	 * Unlike Nokia's FullCanvas, this stub doesn't make addCommand or setCommandListener throw
	 * IllegalStateException.
	 */
	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
