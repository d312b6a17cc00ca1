/*
 * Drives a Bluetooth remote-control vehicle from two on-screen joysticks or, optionally, from
 * device tilt. The left stick sets a throttle value y and the right stick sets a steering value x;
 * in gyro mode the orientation sensor sets x instead. The listeners only store values in shared
 * fields and centre flags. A Timer thread calls UpdateMethod every period, and it turns these into
 * throttle and steering codes in a five-byte packet that is sent only while the RFCOMM client is
 * connected. Connection events reach mHandler, and menu dialogs change the wheel centre, steering
 * and throttle inversion, and gyro mode.
 */
package com.fenvomex.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvomex.R;
import com.fenvomex.bluetooth.BluetoothRfcommClient;
import com.fenvomex.bluetooth.DeviceListActivity;
import com.fenvomex.dialog.GayroBox;
import com.fenvomex.dialog.OnGayroPrest;
import com.fenvomex.dialog.OnWheelCenterdLisener;
import com.fenvomex.dialog.WheelBox;
import com.fenvomex.joystick.view.DualJoystickView;
import com.fenvomex.joystick.view.JoystickMovedListener;
import com.fenvomex.sensor.OrientationLisener;
import com.fenvomex.sensor.SensorController;

import java.util.Timer;
import java.util.TimerTask;

public class HammerActivity extends Activity implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	/**
	 * Drawable ids read in onCreate: backgrund becomes the layout background and wheelImg the
	 * right stick's image.
	 */
	protected int backgrund = R.drawable.hamer_backgrund;
	protected int wheelImg = R.drawable.hammer_wheel1;
	private final int gazImg = R.drawable.gaz;    
	
	private String mConnectedDeviceName = null;
	
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothRfcommClient mRfcommClient = null;
	
	DualJoystickView mDualJoystick;
	private TextView mTxtStatus;
	private TextView mTxtData;
	private MenuItem mItemConnect;
	private MenuItem mGyroConfig;
	private MenuItem mWheelConfig;
	private MenuItem mInvertEngen;
	
	private SensorController mySensor;
	private double mRadiusL = 0, mRadiusR = 0;
	private double mAngleL = 0, mAngleR = 0;
	private float movmentRangeL;
	private float movmentRangeR;
	/**
	 * Rest flags: when set, UpdateMethod sends zero throttle or the stored wheel centre instead of
	 * mapping the stick value.
	 */
	private boolean mCenterL = true;
	private boolean mCenterR = true;
	private int x = 0,y = 0;
	/**
	 * Throttle code: 0 at rest, otherwise 33..47 or 65..79, with invertGaz choosing which stick
	 * direction gets which band.
	 */
	private int gaz = 0;
	/**
	 * Steering code in 0..180; at rest it takes centerWheel, which is 90 unless changed through
	 * the wheel dialog.
	 */
	private int wheel = 0;
	private int gyroX;
	
	/**
	 * Default tick period in milliseconds for the packet timer.
	 */
	private final long UPDATE_PERIOD = 50;
	private Timer mUpdateTimer;	
	private int mTimeoutCounter = 0;
	private int mMaxTimeoutCount;
	private int mDataFormat;
	private boolean isGayro;
	private int centerWheel;
	private boolean invertGaz;
	private boolean invertWheel;
	
	
	/**
	 * Packet sent each tick: bytes 1 and 2 both get the throttle code and byte 3 the steering
	 * code. Bytes 0 and 4 are never written here, so every packet starts with 15 and ends with 0.
	 */
	private byte send[] = {15,0,0,127,0};
	
	/**
	 * Request codes that tell the two results apart in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	private static final int REQUEST_CONNECT_DEVICE = 1;
	
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	
	/**
	 * Bundle keys for the data carried by MESSAGE_DEVICE_NAME and MESSAGE_TOAST.
	 */
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	
	private JoystickMovedListener _listenerLeft = new JoystickMovedListener() {		
		@Override
		public void OnMoved(int pan, int tilt) {
			// Clamps tilt to ±15 and stores it negated, so negative tilt gives positive y; e.g.
			// tilt -40 becomes y = 15 and tilt 20 becomes y = -15.
			if(-tilt > 15)
				tilt = -15;
			if(-tilt<-15)
				tilt = 15;
			y = -tilt;
			mCenterL = y == 0;			
		}
		@Override
		public void OnReleased() {
			y = 0;			
		}
		@Override
		public void OnReturnedToCenter() {
			y = 0;			
			mCenterL = true;
			
		}		
	};
	
	private JoystickMovedListener _listenerRight = new JoystickMovedListener() {		
		@Override
		public void OnMoved(int pan, int tilt) {	
			// Raw pan is stored as x; UpdateMethod offsets it by 90 and clamps it. In gyro mode
			// each tick overwrites x with gyroX.
			x = pan ;			
			mCenterR = false;
		}
		
		@Override
		public void OnReleased() {
			// Letting go snaps steering back to the configured centre.
			wheel = centerWheel;
		}
		
		@Override
		public void OnReturnedToCenter() {
			mRadiusR = mAngleR = 0;
			wheel = centerWheel;
			mCenterR = true;
		}
		
	};	
	
	/**
	 * Runs on the main thread, so it may touch views.
	 */
	private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
          switch (msg.what) {
          case MESSAGE_STATE_CHANGE:
            // arg1 carries the connection state of the RFCOMM client
            switch (msg.arg1) {
            case BluetoothRfcommClient.STATE_CONNECTED:
              mTxtStatus.setText(R.string.title_connected_to);
              mTxtStatus.append(" "+mConnectedDeviceName);
              break;
            case BluetoothRfcommClient.STATE_CONNECTING:
              mTxtStatus.setText(R.string.title_connecting);
              break; 
            case BluetoothRfcommClient.STATE_NONE:
              mTxtStatus.setText(R.string.title_not_connected);
              break;
            }
            break;         
          case MESSAGE_DEVICE_NAME:
            // Kept so the STATE_CONNECTED status line can append the device name.
            mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
            Toast.makeText(getApplicationContext(), "Connected to "
                          + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
            break;
          case MESSAGE_TOAST:
            Toast.makeText(getApplicationContext(), msg.getData().getString(TOAST),
                          Toast.LENGTH_SHORT).show();
            break;
          }
        }
      } ;
      
      @Override
      public void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          // Keeps the display on while the controller is open.
          getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          // The feature must be requested before setContentView or Android throws.
          requestWindowFeature(Window.FEATURE_NO_TITLE);
          getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                  WindowManager.LayoutParams.FLAG_FULLSCREEN);
          setContentView(R.layout.joysticks);
          LinearLayout hamerLayout= (LinearLayout)findViewById(R.id.joysticks_layout);
          hamerLayout.setBackgroundResource(backgrund);
          
          mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
          
		// Without an adapter, setup stops before the timer, client and sensor are created; this is
		// why onDestroy null-checks the timer and client.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		// The enable request is asynchronous; setup goes on, and onActivityResult closes the
		// activity if the user declines.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		} 
		
		mRfcommClient = new BluetoothRfcommClient(this, mHandler);
		mDualJoystick = (DualJoystickView)findViewById(R.id.dualjoystickView);

		mDualJoystick.setMovementRange(5, 90);
		mDualJoystick.setOnJostickMovedListener(_listenerLeft, _listenerRight);
		
		// Knob images for the right (steering) and left (throttle) sticks.
		Bitmap bmp = BitmapFactory.decodeResource(getResources(), wheelImg);
		mDualJoystick.setBmpR(bmp);
		bmp = BitmapFactory.decodeResource(getResources(), gazImg);
		mDualJoystick.setBmpL(bmp);
		
        mTxtStatus = (TextView)findViewById(R.id.txt_status);
        mTxtData = (TextView)findViewById(R.id.txt_dataL);
        
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPref.registerOnSharedPreferenceChangeListener(this);
        // Preferences are stored as strings and parsed; a non-numeric value throws
        // NumberFormatException.
        mMaxTimeoutCount = Integer.parseInt(sharedPref.getString("maxtimeout_count", "20"));
        mDataFormat = Integer.parseInt(sharedPref.getString("data_format", "5"));
        
        movmentRangeL = mDualJoystick.getMovementRangeL();
        movmentRangeR = mDualJoystick.getMovementRangeR(); 
        
        // Wheel centre and both inversions start from these defaults on every create; nothing here
        // saves them.
        centerWheel = 90;
        invertGaz = false;
        invertWheel = false;
        
        // First tick after 2000 ms, then every UPDATE_PERIOD. TimerTask runs on the Timer's own
        // thread, not the main thread.
        mUpdateTimer = new Timer();
        mUpdateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                UpdateMethod();
            }
        }, 2000, UPDATE_PERIOD);	
        
        // The sensor is created here but is started only when gyro mode is switched on or the
        // activity resumes in gyro mode.
        mySensor = new SensorController(this);
        mySensor.setOrientationLisener(orientationLisener);
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are added without ids, so onOptionsItemSelected identifies them by reference.
		mItemConnect = menu.add(getResources().getString(R.string.option_menu_connect));
		mGyroConfig = menu.add(getResources().getString(R.string.option_menu_config_gyro));
		mWheelConfig = menu.add(getResources().getString(R.string.option_menu_config_wheel));
		mInvertEngen = menu.add(getResources().getString(R.string.option_menu_invert_engen));
		return super.onCreateOptionsMenu(menu);		
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item == mItemConnect) {			
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		}else if (item == mGyroConfig) {	
			mySensor.calibrate();
			// The dialog receives the current gyro mode; its choices come back through
			// onGayroPrest.
			GayroBox config = new GayroBox(this, isGayro);
			config.setOnGyroLisener(onGayroPrest);
			config.show();
		}else if (item == mWheelConfig) {	
			// The dialog receives the current steering inversion; its choices come back through
			// onWheelCenterdLisener.
			WheelBox config = new WheelBox(this, invertWheel);
			config.setOnWheelCenterdLisener(onWheelCenterdLisener);
			config.show();
		}else if(item == mInvertEngen){
			// Swaps which y direction maps to which throttle band, starting from the next tick.
			invertGaz = !invertGaz;
		}
		
		return super.onOptionsItemSelected(item);
	}	

	OnWheelCenterdLisener onWheelCenterdLisener = new OnWheelCenterdLisener() {
		
		@Override
		public void wheelCenter(int angle) {			
			// The chosen angle becomes the steering code sent whenever the right stick is at rest.
			centerWheel = angle;			
		}
		@Override
		public void invertWheel(boolean reverse) {
			invertWheel = reverse;			
		}
	};
	
	/**
	 * Rebuilds the timer when the interval changes; other keys only update their stored values.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {		
		// A cancelled Timer cannot be scheduled again, so a new one is built with the chosen period;
		// the restart delay is 50 ms.
		if (key.equals("updates_interval")){
            mUpdateTimer.cancel();
            mUpdateTimer.purge();
            mUpdateTimer = new Timer();
            mUpdateTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    UpdateMethod();
                }
            }, 50, Long.parseLong(sharedPref.getString("updates_interval", "50")));
        }
		else
    		if (key.equals("maxtimeout_count"))
    			mMaxTimeoutCount = Integer.parseInt(sharedPref.getString("maxtimeout_count", "20"));
    		else
    			if (key.equals("data_format"))
    				mDataFormat = Integer.parseInt(sharedPref.getString("data_format", "5"));
    }
	
	@Override
    public synchronized void onResume() {
        super.onResume();
        // On the first resume isGayro is still false, so the sensor stays off until gyro mode is
        // chosen.
        if(isGayro)
    		mySensor.onResume();
        if (mRfcommClient != null) {
            // restart the client when it is idle
            if (mRfcommClient.getState() == BluetoothRfcommClient.STATE_NONE) {
                mRfcommClient.start();
	        }
        }
    }	
	
	@Override
	protected void onPause() {
		super.onPause();
		mySensor.onPause();
	}
	
	@Override
	public void onDestroy() {
	   // The timer is cancelled before the client stops, so no new ticks are scheduled against a
	   // stopped client.
	   if (mUpdateTimer != null) mUpdateTimer.cancel();
	   if (mRfcommClient != null) mRfcommClient.stop();
	   PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
	   super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	   // Back asks for confirmation instead of closing at once; "No" has no listener and only
	   // dismisses.
	   new AlertDialog.Builder(this)
	   .setTitle("Bluetooth Joystick")
	   .setMessage("Close this controller?")
	   .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	      @Override
	      public void onClick(DialogInterface dialog, int which) {
	          finish();
	      }
	   })
	   .setNegativeButton("No", null)
	   .show();
	}
	
	/**
	 * A packet skipped while disconnected is not queued; the next tick sends current values
	 * anyway.
	 */
	private void sendMessage(byte[] message) {	
		// only write while connected
		if (mRfcommClient.getState() != BluetoothRfcommClient.STATE_CONNECTED) {
            return;
        }
        mRfcommClient.write(message);
	}
	
	private void UpdateMethod() {	
	
			// In gyro mode the tilt angle replaces the right stick's position.
			if(isGayro)
				x = gyroX;
			
			// Rest flags pick the defaults: both at rest gives centre steering and zero throttle,
			// and otherwise only the resting side is reset.
			if(mCenterL && mCenterR) {
				wheel = centerWheel;
				gaz = 0;
			} else {
				if(mCenterL) {
					gaz = 0;
				} else if(mCenterR){
					wheel = centerWheel;
				}
			}
			
			// e.g. y = 10 gives gaz 42, or 74 when inverted; y = -10 gives 74, or 42 inverted. y =
			// 0 keeps whatever gaz the block above left.
			if(!invertGaz){
				if(y>0)
					gaz = y+32;				
				if(y<0)
					gaz = -y+64;				
			} else {
				if(y>0)
					gaz = y+64;				
				if(y<0)
					gaz = -y+32;
			}
			
			// e.g. x = 120 gives 210, clamped to 180; inverted, x = 30 gives 60. With the right
			// side at rest, wheel keeps centerWheel.
			if(!invertWheel && !mCenterR) {
				wheel = x+90;				
				if(wheel > 180)
					wheel = 180;					
				if(wheel < 0)
					wheel =0;
			}else if(invertWheel && !mCenterR) {
				wheel = 90-x;				
				if(wheel > 180)
					wheel = 180;					
				if(wheel < 0)
					wheel =0;
			}
					
			// The byte cast keeps the low 8 bits, so 180 is stored as -76 (0xB4); a receiver
			// reading bytes unsigned sees 180.
			send[1] = (byte) gaz;
			send[2] = (byte) gaz;	
			send[3] = (byte)wheel;
			sendMessage(send)	;
		}
	
		OnGayroPrest onGayroPrest = new OnGayroPrest() {
			
			@Override
			public void isGyro(boolean on) {
				// The sensor is started or stopped together with the mode, so tilt events arrive
				// only in gyro mode.
				isGayro = on;	
				mDualJoystick.setAutoReturnToCenter(true, !isGayro);
				if(isGayro)
					mySensor.onResume();
				else
					mySensor.onPause();
			}

			@Override
			public void gyroCentered() {
				mySensor.calibrate();
			}
		};
		
		OrientationLisener orientationLisener = new OrientationLisener() {

			@Override
			public void onRotationChange(float[] angle) {
				// The pitch value at index 1 is truncated, and -9..9 is treated as level; e.g. 7.8
				// becomes 0 and marks the right side at rest, while -25.3 becomes -25.
				gyroX = (int) angle[1];		
				if(gyroX>-10 && gyroX<10)
					gyroX = 0;
				if(gyroX==0)					
					mCenterR = true;
				else 
					mCenterR = false;
				
				// The ±90 clamp and mirroring the angle on the right stick happen only in gyro
				// mode.
				if(isGayro){				
					if(gyroX > 90)
						gyroX = 90;
					if(gyroX < -90)
						gyroX = -90;		
					mDualJoystick.setAngelR(gyroX);
				}				
			}			
		};		
		
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	        case REQUEST_CONNECT_DEVICE:
	        
	            // A cancelled device picker leaves the connection state unchanged.
	            if (resultCode == Activity.RESULT_OK) {
	                
	                String address = data.getExtras()
	                                     .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
	            
	                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);	                
	                mRfcommClient.connect(device);
	            }
	            break;
	        case REQUEST_ENABLE_BT:
	            
	            // Declining to enable Bluetooth closes the controller.
	            if (resultCode != RESULT_OK) {
	                Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
	                finish();
	            }
	    }
	}
}
