/*
 * Turns two on-screen joysticks, or optionally the phone's tilt, into a five-byte control packet
 * sent over a Bluetooth RFCOMM link. The left stick's listener sets y, a tilt clamped to -15..15.
 * The right stick's listener sets x, a pan value, and the orientation listener can replace x with
 * a tilt angle. A java.util.Timer thread calls UpdateMethod every UPDATE_PERIOD ms, starting after
 * 2 s. UpdateMethod maps x and y through the invert flags set from the menu into bytes 1 and 2 of
 * the shared send array and passes it to sendMessage, which writes only while connected.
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
import com.fenvomex.joystick.view.DualJoystickView;
import com.fenvomex.joystick.view.JoystickMovedListener;
import com.fenvomex.sensor.OrientationLisener;
import com.fenvomex.sensor.SensorController;

import java.util.Timer;
import java.util.TimerTask;

public class BoatActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// Message types sent from the BluetoothRfcommClient Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	/**
	 * mHandler acts only on STATE_CHANGE, DEVICE_NAME and TOAST; READ and WRITE messages pass
	 * through its switch with no effect.
	 */
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;

	// Key names received from the BluetoothRfcommClient Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";

	/**
	 * Movement ranges handed to the joystick view for the left and right sticks; the right value
	 * matches the ±90 clamp put on tilt angles in orientationLisener.
	 */
	private static final int RANG_LEFT = 5;
	private static final int RANG_RIGHT = 90;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;

	/** Background image resource index */
	private final int backgrund = R.drawable.boat_backgrund;
	/** Resource index of wheel image */
	private final int wheelImg = R.drawable.boat_wheel;
	/** Resource index of gas tab image */
	private final int gazImg = R.drawable.gaz;

	/** Name of the connected device */
	private String mConnectedDeviceName = null;
	/** Local Bluetooth adapter */
	private BluetoothAdapter mBluetoothAdapter = null;
	/** Member object for the RFCOMM services */
	private BluetoothRfcommClient mRfcommClient = null;

	/**
	 * Menu Items and Checkboxes
	 */
	private MenuItem mItemConnect;
	private MenuItem mInvertWheel;
	private MenuItem mInvertEngen1;
	private MenuItem mInvertEngen2;
	private MenuItem mGyroConfig;

	// Layout Views
	DualJoystickView mDualJoystick;
	private TextView mTxtStatus;
	private TextView mTxtData;

	private double mRadiusR = 0;
	private float movmentRangeL;
	private float movmentRangeR;

	/**
	 * True while a stick is at rest; UpdateMethod uses these to zero codes and to choose between
	 * sending the wheel codes directly and combining them in sendInfo.
	 */
	private boolean mCenterL = true;
	private boolean mCenterR = true;

	/**
	 * Shared between the UI-thread listeners and the timer thread. gaz1/gaz2 and wheelL/wheelR are
	 * per-side codes rebuilt by UpdateMethod on every tick.
	 */
	private int x = 0;
	private int y = 0;
	private int gaz1 = 0;
	private int gaz2 = 0;
	private int wheelL = 0;
	private int wheelR = 0;

	private boolean invertGaz1;
	private boolean invertGaz2;
	private boolean invertWheel = false;

	/**
	 * Set only through the gyro dialog callback; while it is true, UpdateMethod copies gyroX into
	 * x on every tick.
	 */
	private boolean isGayro;
	private int gyroX;

	// Prefs
	private final long UPDATE_PERIOD = 50;
	private int mMaxTimeoutCount;
	private int mDataFormat;

	private Timer mUpdateTimer;

	// Send array
	private byte[] send = new byte[] { 0x0f, 0, 0, 127, 0 };

	private SensorController mySensor;

	private JoystickMovedListener _listenerLeft = new JoystickMovedListener() {

		@Override
		public void OnMoved(int pan, int tilt) {
			// The sign is flipped before clamping, so the branches UpdateMethod marks forward (y >
			// 0) take the opposite of the view's reported tilt; the ±15 clamp keeps 32 + y within
			// 33..47 and 64 - y within 65..79.
			tilt = -tilt;

			if (tilt > 15) {
				tilt = 15;
			}
			if (tilt < -15) {
				tilt = -15;
			}
			y = tilt;

			// Off-center only when the clamped tilt is non-zero.
			mCenterL = y == 0;
		}

		@Override
		public void OnReleased() {
			// y is cleared here but mCenterL keeps its last value until OnReturnedToCenter runs.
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
			// Pan is stored unclamped, and any move event marks the right stick off-center, even
			// one reporting pan 0.
			x = pan;
			mCenterR = false;
		}

		@Override
		public void OnReleased() {
			wheelL = 0;
			wheelR = 0;
		}

		@Override
		public void OnReturnedToCenter() {
			mRadiusR = 0;
			x = 0;

			wheelL = 0;
			wheelR = 0;

			mCenterR = true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ON SCREEN WITHOUT SLEEPING
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.joysticks);

		LinearLayout jsticks = (LinearLayout) findViewById(R.id.joysticks_layout);
		jsticks.setBackgroundResource(backgrund);

		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Without an adapter the activity closes, and none of the joystick, timer or sensor setup
		// below runs.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG)
					.show();
			finish();
		} else {
			// The answer comes back to onActivityResult under REQUEST_ENABLE_BT, which closes the
			// activity if the user refuses.
			if (!mBluetoothAdapter.isEnabled()) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}

			mRfcommClient = new BluetoothRfcommClient(this, mHandler);

			mDualJoystick = (DualJoystickView) findViewById(R.id.dualjoystickView);
			// set range for the dual JoystickView
			mDualJoystick.setMovementRange(RANG_LEFT, RANG_RIGHT);
			mDualJoystick.setOnJostickMovedListener(_listenerLeft,
					_listenerRight);

			// bitmap
			Bitmap bmp = BitmapFactory.decodeResource(this.getResources(),
					wheelImg);
			mDualJoystick.setBmpR(bmp);
			bmp = BitmapFactory.decodeResource(this.getResources(), gazImg);
			mDualJoystick.setBmpL(bmp);

			mTxtStatus = (TextView) findViewById(R.id.txt_status);
			mTxtData = (TextView) findViewById(R.id.txt_dataL);

			// SharedPreferences
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			prefs.registerOnSharedPreferenceChangeListener(this);

			// Preference values are stored as strings and parsed here; a non-numeric value would
			// throw NumberFormatException.
			mMaxTimeoutCount = Integer.parseInt(prefs.getString(
					"maxtimeout_count", "20"));

			mDataFormat = Integer.parseInt(prefs.getString("data_format", "5"));

			movmentRangeL = mDualJoystick.getMovementRangeL();
			movmentRangeR = mDualJoystick.getMovementRangeR();

			// NomarL Engen
			invertGaz1 = false;

			mUpdateTimer = new Timer();
			// The first run comes after 2000 ms, then every UPDATE_PERIOD ms on the Timer's own
			// thread.
			mUpdateTimer.schedule(new TimerTask() {
				public void run() {
					UpdateMethod();
				}
			}, 2000, UPDATE_PERIOD);

			mySensor = new SensorController(this);
			mySensor.setOrientationLisener(orientationLisener);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The items are kept in fields because onOptionsItemSelected identifies the chosen item by
		// reference comparison.
		mItemConnect = menu.add(getResources().getString(
				R.string.option_menu_connect));
		mInvertWheel = menu.add(getResources().getString(
				R.string.option_menu_invert_wheel));
		mInvertEngen1 = menu.add(getResources().getString(
				R.string.option_menu_invert_engen1));
		mInvertEngen2 = menu.add(getResources().getString(
				R.string.option_menu_invert_engen2));
		mGyroConfig = menu.add(getResources().getString(
				R.string.option_menu_config_gyro));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item == mItemConnect) {
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (item == mInvertWheel) {
			invertWheel = !invertWheel;
		} else if (item == mInvertEngen1) {
			invertGaz1 = !invertGaz1;
		} else if (item == mInvertEngen2) {
			invertGaz2 = !invertGaz2;
		} else if (item == mGyroConfig) {
			// The sensor is recalibrated each time the dialog opens; the dialog receives the
			// current tilt mode and reports back through onGayroPrest.
			mySensor.calibrate();
			GayroBox gBox = new GayroBox(this, isGayro);
			gBox.setOnGyroLisener(onGayroPrest);
			gBox.show();
		}
		return super.onOptionsItemSelected(item);
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Only these three keys are handled; changes to any other key are ignored. A new interval
		// takes its first tick after 50 ms.
		if (key.equals("updates_interval")) {
			// The old Timer is cancelled before a new one starts, so UpdateMethod is never driven
			// by two threads. The new one runs at the chosen period.
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = new Timer();
			mUpdateTimer.schedule(new TimerTask() {
				public void run() {
					UpdateMethod();
				}
			}, 50, Long.parseLong(prefs.getString("updates_interval", "50")));

		} else if (key.equals("maxtimeout_count")) {
			mMaxTimeoutCount = Integer.parseInt(prefs.getString(
					"maxtimeout_count", "20"));
		} else if (key.equals("data_format")) {
			mDataFormat = Integer.parseInt(prefs.getString("data_format", "5"));
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();
		// The orientation sensor is restarted only when tilt steering is on.
		if (isGayro) {
			mySensor.onResume();
		}
		// Start the Bluetooth services when the client is idle
		if (mRfcommClient != null) {
			// Only an idle client is started; a client that is already connecting or connected is
			// left alone.
			if (mRfcommClient.getState() == BluetoothRfcommClient.STATE_NONE) {
				// Start the Bluetooth services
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
		// Stop the timer
		if (mUpdateTimer != null)
			mUpdateTimer.cancel();
		// Stop the Bluetooth services
		if (mRfcommClient != null)
			mRfcommClient.stop();
		// Unregistered here so that preference edits no longer reach this activity once it is
		// destroyed.
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation; only "Yes" finishes the activity, and "No" just closes the
		// dialog.
		new AlertDialog.Builder(this).setTitle("Bluetooth Joystick")
				.setMessage("Close this controller?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton("No", null).show();

	}

	/**
	 * Sends a message.
	 * 
	 * @param message
	 *            The bytes to send.
	 */
	private void sendMessage(byte[] message) {
		// Check that we're actually connected before trying anything
		if (mRfcommClient.getState() == BluetoothRfcommClient.STATE_CONNECTED) {
			mRfcommClient.write(message);
		}
	}

	/**
	 * Runs on the timer thread. Example, not inverted, both sticks off-center, y=10, x=90:
	 * gaz1=gaz2=42, wheelR=32+5=37, wheelL=64+5=69. The both-off-center block then overwrites
	 * these, giving wheelR=10 and wheelL=0. With x=-90 that block instead gives wheelL=10 and
	 * wheelR=0.
	 */
	private void UpdateMethod() {

		if (isGayro) {

			x = gyroX;
		}

		// Centered sticks zero their own codes first; the direction branches below overwrite a
		// code only for non-zero x or y.
		if (mCenterL && mCenterR) {
			wheelL = 0;
			wheelR = 0;
			gaz1 = 0;

			gaz2 = 0;
		} else if (mCenterL) {
			gaz1 = 0;
			gaz2 = 0;
		} else if (mCenterR) {
			wheelL = 0;
			wheelR = 0;
		}

		// Nomar mode -----------------------------------

		// Nomar engen
		if (!invertGaz1) {
			// Forword
			if (y > 0) {
				gaz1 = 32 + y;
			}

			// Right
			if (x > 0) {
				wheelR = 32 + (x / 18);
			}

			// Back
			if (y < 0) {
				gaz1 = 64 - y;
			}

			// Left
			if (x < 0) {
				wheelR = 64 + (-x / 18);
			}
		} else {
			// Forward
			if (y > 0) {
				gaz1 = 64 + y;
			}

			// Left
			if (x > 0) {
				wheelR = 64 + (x / 18);
			}

			// Back
			if (y < 0) {
				gaz1 = 32 - y;
			}

			// Right
			if (x < 0) {
				wheelR = 32 + (-x / 18);
			}

		}

		// Nomar wheel
		if (!invertGaz2) {
			// Forward
			if (y > 0) {
				gaz2 = 32 + y;
			}

			// Left
			if (x > 0) {
				wheelL = 64 + (x / 18);
			}

			// Back
			if (y < 0) {
				gaz2 = 64 - y;
			}

			// Right
			if (x < 0) {
				wheelL = 32 + (-x / 18);
			}
		} else {
			// Forword
			if (y > 0) {
				gaz2 = 64 + y;
			}

			// Right
			if (x > 0) {
				wheelL = 32 + (x / 18);
			}

			// Back
			if (y < 0) {
				gaz2 = 32 - y;
			}

			// Left
			if (x < 0) {
				wheelL = 64 + (-x / 18);
			}

		}

		// When both sticks are off-center, the wheel codes become a plain magnitude x*2/18. The
		// else branch also handles x == 0, which sets both wheel codes to 0.
		if (!mCenterR && !mCenterL) {
			// Right
			if (x > 0) {
				wheelR = x * 2 / 18;
				wheelL = 0;
			}

			// Left
			else {
				wheelL = -(x * 2 / 18);
				wheelR = 0;
			}
		}
		// Reverse mode -----------------------------------
		if (invertWheel && mCenterL) {

			// inverted wheel
			if (invertGaz1 == invertGaz2) {
				// backword
				int temp = wheelL;
				wheelL = wheelR;
				wheelR = temp;
			} else if (wheelL > 60) {

				// left
				wheelL = wheelL - 32;
				wheelR = wheelR - 32;
			} else if (wheelL < 50 && wheelL > 20) {
				// right
				wheelL = wheelL + 32;
				wheelR = wheelR + 32;
			}
		} else if (invertWheel && !mCenterL) {

			// inverted wheel
			int temp = wheelL;
			wheelL = wheelR;
			wheelR = temp;

		}

		// Bytes 0, 3 and 4 of send keep their initial values; each tick rewrites only bytes 1 and
		// 2, on the same array.
		if (mCenterL) {
			// Format array byte32 don't signed
			send[1] = (byte) wheelL;
			send[2] = (byte) wheelR;

			// Package and send the message
			sendMessage(send);
		} else {
			sendInfo();
		}

	}

	/**
	 * Subtracts each side's wheel magnitude from its gas code. From the UpdateMethod example, 42-0
	 * and 42-10 give 42 and 32, which are sent unchanged. A result below 32 is reflected into the
	 * 64 band: with y=5, 37-10=27 becomes (32-27)+64=69. A result in 50..63 is reflected into the
	 * 32 band: 74-20=54 becomes (64-54)+32=42. The first rule always yields at least 65, so the
	 * second rule never reapplies to it.
	 */
	private void sendInfo() {

		// Format array byte32
		int tmpGaz = gaz2 - wheelL;
		int tmpWheel = gaz1 - wheelR;

		if (tmpGaz < 32) {
			tmpGaz = (32 - tmpGaz) + 64;
		}
		if (tmpGaz < 64 && tmpGaz > 49) {
			tmpGaz = (64 - tmpGaz) + 32;
		}

		if (tmpWheel < 32) {
			tmpWheel = (32 - tmpWheel) + 64;
		}
		if (tmpWheel < 64 && tmpWheel > 49) {

			tmpWheel = (64 - tmpWheel) + 32;
		}

		// Format array byte32 don't signed
		send[1] = (byte) tmpGaz;
		send[2] = (byte) tmpWheel;

		// Package and send the message
		sendMessage(send);

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {

		// DeviceListActivity returns the chosen device's address as an extra, and that address is
		// resolved to a BluetoothDevice for connect.
		case REQUEST_CONNECT_DEVICE:
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				String address = data.getExtras().getString(
						DeviceListActivity.EXTRA_DEVICE_ADDRESS);
				// Get the BLuetoothDevice object
				BluetoothDevice device = mBluetoothAdapter
						.getRemoteDevice(address);
				// Attempt to connect to the device
				mRfcommClient.connect(device);
			}
			break;
		case REQUEST_ENABLE_BT:

			// When the request to enable Bluetooth returns
			if (resultCode != Activity.RESULT_OK) {
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				finish();
			}
			break;
		}

	}

	/**
	 * The Handler that gets information back from the BluetoothRfcommClient
	 */
	private final Handler mHandler = new Handler() {
		// Created on the main thread, so these updates to views and toasts run there. The
		// "connected" status shows whatever name the latest MESSAGE_DEVICE_NAME stored.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			case MESSAGE_STATE_CHANGE:
				switch (msg.arg1) {
				case BluetoothRfcommClient.STATE_CONNECTED:
					mTxtStatus.setText(R.string.title_connected_to);
					mTxtStatus.append(" " + mConnectedDeviceName);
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
				// save the connected device's name
				mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
				Toast.makeText(getApplicationContext(),
						"Connected to " + mConnectedDeviceName,
						Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};

	OnGayroPrest onGayroPrest = new OnGayroPrest() {

		@Override
		public void isGyro(boolean value) {

			isGayro = value;
			// The view's return-to-center setting gets true and the inverse of the tilt flag, and
			// the sensor is started or stopped to match the new mode.
			mDualJoystick.setAutoReturnToCenter(true, !isGayro);

			if (isGayro) {

				mySensor.onResume();
			} else {
				mySensor.onPause();
			}

		}

		@Override
		public void gyroCentered() {
			mySensor.calibrate();
		}
	};
	OrientationLisener orientationLisener = new OrientationLisener() {

		@Override
		public void onRotationChange(float[] X_Y_Z) {

			// Element 1 of the rotation array is truncated to an int, and values from -9 to 9
			// become 0. Examples: 35.7 gives 35, and 8.2 gives 0. The center flag is updated
			// before the tilt-mode check, but the ±90 clamp and the wheel redraw happen only in
			// tilt mode.
			gyroX = (int) X_Y_Z[1];

			if (gyroX > -10 && gyroX < 10) {
				gyroX = 0;
			}
			if (gyroX == 0) {
				mCenterR = true;
			} else {
				mCenterR = false;
			}
			if (isGayro) {
				if (gyroX > 90) {
					gyroX = 90;
				}
				if (gyroX < -90) {
					gyroX = -90;
				}
				mDualJoystick.setAngelR(gyroX);
			}

		}
	};

}
