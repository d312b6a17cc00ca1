/*
 * Callback pair, notified on a click and on the release that follows.
 */
package com.fenvomex.joystick.view;

public interface JoystickClickedListener {
	
	public void OnClicked();

	public void OnReleased();
	
}
