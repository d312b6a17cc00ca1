/*
 * Shows a dialog with a seek bar that picks the wheel center and a toggle that inverts the wheel,
 * and forwards both through an OnWheelCenterdLisener. The constructor's flag sets the toggle in
 * onCreate. After that, every seek bar change and toggle change goes straight to the listener, and
 * the OK button only dismisses.
 */
package com.fenvomex.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.fenvomex.R;

public class WheelBox extends Dialog {
	
	private Button okBut;
	private SeekBar wheelSeek;
	private ToggleButton invert;
	private OnWheelCenterdLisener onWheelCenterdLisener;
	
	/**
	 * Starting invert state, used only in onCreate.
	 */
	private boolean isInvert;
	
	public WheelBox(Context context,boolean isInvert) {
		super(context);
		this.isInvert = isInvert;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wheel_box);
		
		okBut = (Button) findViewById(R.id.wheel_box_ok_button);
		okBut.setOnClickListener(okClickt);
		wheelSeek = (SeekBar) findViewById(R.id.wheel_box_seek_bar);
		invert = (ToggleButton) findViewById(R.id.wheel_box_invert_button);
		// Set before the listener is attached, so the starting state is not reported as a change.
		invert.setChecked(isInvert);
		invert.setOnCheckedChangeListener(invertWheelLisener);
		// Progress runs from 0 to 180, so wheelCenter gets values in that range; a drag from 90 to
		// 95 reports each progress change as it happens, not just 95.
		wheelSeek.setMax(180);
		wheelSeek.setOnSeekBarChangeListener(centerChangd);
	}
	
	
	CompoundButton.OnCheckedChangeListener invertWheelLisener = new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(onWheelCenterdLisener!=null)
				onWheelCenterdLisener.invertWheel(isChecked);
		}
	};
	
	SeekBar.OnSeekBarChangeListener centerChangd = new SeekBar.OnSeekBarChangeListener() {
		
		// Only progress changes are used; the touch start and end do nothing.
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// User drags and programmatic changes are both forwarded, since fromUser is ignored;
			// no value is kept if no listener is set yet.
			if(onWheelCenterdLisener!=null)
				onWheelCenterdLisener.wheelCenter(progress);
		}
	};
	
	View.OnClickListener okClickt = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	/**
	 * Can be called before or after the dialog is shown; events that happen before it is called
	 * are lost.
	 */
	public void setOnWheelCenterdLisener(OnWheelCenterdLisener onWheelCenterdLisener){
		this.onWheelCenterdLisener = onWheelCenterdLisener;
	}
}
