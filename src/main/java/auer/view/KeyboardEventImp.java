/*
 * Delivers an on-screen key's press and release as a KeyEvent to one listener.
 */
package auer.view;

import android.view.KeyEvent;

/**
 * Receives the key presses of the on-screen keys; the key code is the key's content description.
 */
public interface KeyboardEventImp {

	public void onClickDown(KeyEvent event);

	/**
	 * Called when the key is let go, after the onClickDown of the same key.
	 */
	public void onClickUP(KeyEvent event);
}
