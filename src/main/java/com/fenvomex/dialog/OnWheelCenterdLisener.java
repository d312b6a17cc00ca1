/*
 * Callback for the wheel dialog's center value and invert setting.
 */
package com.fenvomex.dialog;

public interface OnWheelCenterdLisener {
	public void wheelCenter(int value);
	public void invertWheel(boolean invert);
}
