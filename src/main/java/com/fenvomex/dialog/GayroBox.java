/*
 * Shows a dialog where the user turns gyro control on or off and asks for centering, and reports
 * both through an OnGayroPrest callback. The constructor's flag sets the toggle and the center
 * button's enabled state in onCreate. After that, toggle changes and the center button go to the
 * callback. The center and close buttons both dismiss.
 */
package com.fenvomex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.fenvomex.R;

public class GayroBox extends Dialog {
	
	private Button close,center;
	private ToggleButton start;
	private OnGayroPrest onGayroPrest;
	
	/**
	 * Starting state, read only in onCreate; later toggles don't write back to it.
	 */
	private boolean isStart;
	
	public GayroBox(Context context,boolean isStart) {
		super(context);
		this.isStart = isStart;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gyro_box);
		
		close = (Button) findViewById(R.id.gyro_close_button);
		close.setOnClickListener(okClickt);
		center = (Button) findViewById(R.id.gyro_center_button);
		center.setOnClickListener(centerClickt);
		center.setEnabled(isStart);
		start = (ToggleButton) findViewById(R.id.gyro_start_button);
		// The checked state is set before the listener is attached, so the starting value is not
		// reported as a change.
		start.setChecked(isStart);
		start.setOnCheckedChangeListener(gyroStartLisener);
	}
	
	CompoundButton.OnCheckedChangeListener gyroStartLisener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// Both the callback and the center button's enabling run only while a callback is
			// registered.
			if(onGayroPrest!=null){
				onGayroPrest.isGyro(isChecked);
				center.setEnabled(isChecked);
			}
		}
	};
	
	View.OnClickListener centerClickt = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The dialog dismisses whether or not a callback is registered.
			if(onGayroPrest!=null)
				onGayroPrest.gyroCentered();
			dismiss();
		}
	};
	
	View.OnClickListener okClickt = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * Events that occur while this is unset are dropped, not queued.
	 */
	public void setOnGyroLisener(OnGayroPrest onGayroPrest){
		this.onGayroPrest = onGayroPrest;
	}
}
