/*
 * Swaps in the drag race background and wheel images; all driving behaviour is inherited from
 * HammerActivity.
 */
package com.fenvomex.Activity;

import com.fenvomex.R;

/**
 * The drag race car: HammerActivity's car controller with its own background and steering wheel.
 */
public class DragRaceActivity extends HammerActivity {

	public DragRaceActivity() {
		backgrund = R.drawable.drag_backgrund;
		wheelImg = R.drawable.drag_wheel;
	}
}
