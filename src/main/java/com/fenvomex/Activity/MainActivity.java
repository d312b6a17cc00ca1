/*
 * Start screen: tapping one of four images opens the matching vehicle controller activity, and the
 * options menu shows an about dialog.
 */
package com.fenvomex.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.fenvomex.R;

public class MainActivity extends Activity{
    
	private ImageView drag;
	private ImageView hammer;
	private ImageView boat;
	private ImageView tank;
	private MenuItem mItemAbout;
  
    /**
     * Each listener starts a new controller activity on top of this one, so Back from a controller
     * returns here.
     */
    View.OnClickListener dragClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			Intent i = new Intent(MainActivity.this, DragRaceActivity.class);			
	        startActivity(i);
		}
	};
	
	View.OnClickListener hammerClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			Intent i = new Intent(MainActivity.this, HammerActivity.class);			
	        startActivity(i);
		}
	};
	
	View.OnClickListener boatClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			Intent i = new Intent(MainActivity.this, BoatActivity.class);			
	        startActivity(i);			
		}
	};
	
	View.OnClickListener tankClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {	
			Intent i = new Intent(MainActivity.this, TankActivity.class);			
	        startActivity(i);
			
		}
	};
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title removal must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
             LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main_activity);
        
        drag = (ImageView)findViewById(R.id.drag_button);
        hammer = (ImageView)findViewById(R.id.hammer_button);
        boat = (ImageView)findViewById(R.id.boat_button);
        tank = (ImageView)findViewById(R.id.tank_button);
        
        // Each image view is bound to the listener for its vehicle.
        drag.setOnClickListener(dragClick);
        hammer.setOnClickListener(hammerClick);
        boat.setOnClickListener(boatClick);
        tank.setOnClickListener(tankClick);
       
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added without an id, so the item is later matched by reference.
		mItemAbout = menu.add(getResources().getString(R.string.option_menu_about));
		return super.onCreateOptionsMenu(menu);		
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == mItemAbout) {
			 AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		        // Set Dialog Title
		        alertDialog.setTitle(R.string.option_menu_about);
		 
		        // Set Dialog Message
		        alertDialog.setMessage(getResources().getString(R.string.about_app));
		 
		        // The empty handler still gives an OK button, and pressing it dismisses the
		        // dialog.
		        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int which) {
		            }
		        });
		 
		        // Show Alert Message
		        alertDialog.show();
		}
		
		return super.onOptionsItemSelected(item);
	}
}
