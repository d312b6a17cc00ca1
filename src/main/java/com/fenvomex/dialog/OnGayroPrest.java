/*
 * Callback for the gyro dialog's centering request and its on/off state.
 */
package com.fenvomex.dialog;

public interface OnGayroPrest {
	public void gyroCentered();
	public void isGyro(boolean on);
}
