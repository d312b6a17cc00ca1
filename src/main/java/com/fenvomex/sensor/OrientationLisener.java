/*
 * Callback that gets rotation values as a float array on each change.
 */
package com.fenvomex.sensor;

public interface OrientationLisener {
	public void onRotationChange(float[] values);
}
