/*
 * Callback that gets pan and tilt as integers, plus release and return-to-center.
 */
package com.fenvomex.joystick.view;

public interface JoystickMovedListener {

	public void OnMoved(int pan, int tilt);

	public void OnReleased();

	public void OnReturnedToCenter();

}
