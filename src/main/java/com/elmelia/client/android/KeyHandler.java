/*
 * Abstract base for key handlers; subclasses handle key events, prepare, set a played flag and
 * stop, while it stores only mode.
 */
package com.elmelia.client.android;

import android.app.Activity;
import android.view.KeyEvent;

abstract class KeyHandler {

	int mode;
	
	/**
	 * The activity and token are accepted but not stored.
	 */
	KeyHandler(Activity containerActivity, String appToken, int mode) {
		this.mode = mode;
	}
	
	/**
	 * Leaves mode at its default of zero.
	 */
	KeyHandler() {
	}
	
	abstract boolean handleKeyEvent(int keyCode, KeyEvent event);

	abstract void prepare();
	
	abstract void setPlayed(boolean played);

	abstract void stop();
}
