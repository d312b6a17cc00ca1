/*
 * Drives a two-motor vehicle over a Bluetooth RFCOMM link, using a throttle joystick on the left
 * and a steering joystick or phone tilt on the right. Joystick and orientation callbacks store
 * their input in shared fields (y, x, gyroX, mCenterL, mCenterR). A Timer calls UpdateMethod every
 * period, which mixes those fields into two motor bytes at send[1] and send[2]. sendMessage then
 * shows the bytes on screen and writes the frame only while the client is connected. Menu items
 * toggle the inversion flags and open the tilt dialog, preference changes reschedule the timer,
 * and mHandler turns client messages into status text and toasts.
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

public class TankActivity extends Activity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	DualJoystickView mDualJoystick;
	private final int backgrund = R.drawable.tang_backgrund;
	private final int wheelImg = R.drawable.tank_wheel;
	private final int gazImg = R.drawable.gaz;
	private TextView mTxtStatus;
	private TextView mTxtData;
	private SensorController mySensor;
	// Message types sent from the BluetoothRfcommClient Handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;
	public static final int MESSAGE_DEVICE_NAME = 4;
	public static final int MESSAGE_TOAST = 5;
	private MenuItem mItemConnect;
	private MenuItem mInvertWheel;
	private MenuItem mInvertEngen1;
	private MenuItem mInvertEngen2;
	private MenuItem mGyroConfig;

	// Key names received from the BluetoothRfcommClient Handler
	public static final String DEVICE_NAME = "device_name";
	public static final String TOAST = "toast";
	/**
	 * Passed to mDualJoystick.setMovementRange in onCreate, first the left value, then the right.
	 */
	private static final int RANG_LEFT = 5;
	private static final int RANG_RIGHT = 90;
	private float movmentRangeL;
	private float movmentRangeR;
	private boolean invertGaz1;
	private boolean invertGaz2;
	/**
	 * True while tilt steering is on; only the GayroBox callback onGayroPrest sets it.
	 */
	private boolean isGayro;
	/**
	 * Orientation value xyz[1] truncated to int, with a dead zone of -9..9 mapped to 0, and
	 * clamped to ±90 in tilt mode.
	 */
	private int gyroX;

	// Intent request codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	private static final int REQUEST_ENABLE_BT = 2;
	// Name of the connected device
	private String mConnectedDeviceName = null;
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;
	// Member object for the BluetoothRfcommClient services
	private BluetoothRfcommClient mRfcommClient = null;

	private Timer mUpdateTimer;
	private int mDataFormat;
	private double mRadiusR = 0;

	/**
	 * Whether each stick is at rest; UpdateMethod uses these flags to choose which outputs to zero
	 * and whether to mix.
	 */
	private boolean mCenterL = true, mCenterR = true;
	/**
	 * x is the steering input (raw pan or gyroX) and y is the throttle, clamped to -15..15.
	 */
	private int x = 0;
	private int y = 0;
	/**
	 * Motor outputs; UpdateMethod encodes direction by adding an offset of 32 or 64 to a
	 * magnitude.
	 */
	private int gaz1 = 0;
	private int gaz2 = 0;
	private int wheelL = 0;
	private int wheelR = 0;
	private boolean invertWheel = false;
	private int mMaxTimeoutCount;
	/**
	 * Default timer period in ms; it is also the first delay after the interval preference
	 * changes.
	 */
	private final long UPDATE_PERIOD = 50;
	/**
	 * Five-byte frame sent on each tick; only indexes 1 and 2 ever change, the other bytes stay as
	 * initialised.
	 */
	private byte[] send = { 15, 0, 0, 127, 0 };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requests application window to be displayed in full screen
		// (application's title bar is not displayed)
		// and keeps the screen on.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.joysticks);

		// set background image
		LinearLayout layout = (LinearLayout) findViewById(R.id.joysticks_layout);
		layout.setBackgroundResource(backgrund);
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, "Bluetooth is not available",
					Toast.LENGTH_LONG).show();
			// Returning here leaves mUpdateTimer and mRfcommClient null, which is why onDestroy
			// checks them.
			finish();
			return;
		}
		// If BT is not on, request that it be enabled.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}

		// The client reports state, device name and toasts back through mHandler.
		mRfcommClient = new BluetoothRfcommClient(this, mHandler);

		mDualJoystick = (DualJoystickView) findViewById(R.id.dualjoystickView);
		mDualJoystick.setMovementRange(RANG_LEFT, RANG_RIGHT);
		mDualJoystick.setOnJostickMovedListener(_listenerLeft, _listenerRight);

		Bitmap bmp = BitmapFactory.decodeResource(getResources(),wheelImg);
		mDualJoystick.setBmpR(bmp);
		bmp = BitmapFactory.decodeResource(getResources(),gazImg);
		mDualJoystick.setBmpL(bmp);
		

		mTxtStatus = (TextView) findViewById(R.id.txt_status);
		mTxtData = (TextView) findViewById(R.id.txt_dataL);

		// Restore preferences
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(this);

		// Integer.parseInt throws NumberFormatException if the stored string is not numeric.
		mMaxTimeoutCount = Integer.parseInt(prefs.getString(
				"maxtimeout_count", "20"));
		mDataFormat = Integer.parseInt(prefs
				.getString("data_format", "5")) ;

		movmentRangeL = mDualJoystick.getMovementRangeL();
		movmentRangeR = mDualJoystick.getMovementRangeR();
		invertGaz1 = false;
		// Start a timer to frequent the UI update process.
		mUpdateTimer = new Timer();
		// The first tick comes 2000 ms after creation and then every UPDATE_PERIOD ms, running on
		// the Timer's own thread, not the UI thread.
		mUpdateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				UpdateMethod();
			}
		}, 2000, UPDATE_PERIOD);
		mySensor = new SensorController(this);
		mySensor.setOrientationLisener(orientationLisener);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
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
		// Matched by reference to the items saved in onCreateOptionsMenu.
		if (item == mItemConnect) {
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
		} else if (item == mInvertWheel) {
			this.invertWheel = !this.invertWheel;
		} else if (item == mInvertEngen1) {

			this.invertGaz1 = !this.invertGaz1;

		} else if (item == mInvertEngen2) {
			this.invertGaz2 = !this.invertGaz2;
		} else if (item == mGyroConfig) {
			// Calibrates before the dialog opens, so the current phone position becomes the zero
			// point for tilt.
			mySensor.calibrate();
			GayroBox gyro = new GayroBox(this,isGayro);
			gyro.setOnGyroLisener(onGayroPrest);
			gyro.show();
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// Restore preferences
		if (key.equals("updates_interval")) {
			// A cancelled Timer cannot schedule again, so a new one replaces it.
			mUpdateTimer.cancel();
			mUpdateTimer.purge();
			mUpdateTimer = new Timer();
			// Long.parseLong throws on a non-numeric value, and Timer.schedule rejects a period of
			// zero or less.
			mUpdateTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					UpdateMethod();
				}
			}, UPDATE_PERIOD, Long.parseLong(prefs.getString("updates_interval", "50")));
		}
		else if (key.equals("maxtimeout_count")) {
			mMaxTimeoutCount = Integer.parseInt(prefs.getString(
					"maxtimeout_count", "20"));
		} else if (key.equals("data_format")) {
			mDataFormat = Integer.parseInt(prefs
					.getString("data_format", "5")) ;
		}
	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		// The sensor only runs in tilt mode; onPause stops it again.
		if(isGayro)
			mySensor.onResume();
		// Performing this check in onResume() covers the case in which
		// BT was not enabled during onStart(), so we were paused to enable it...
		// onResume() will be called when ACTION_REQUEST_ENABLE activity
		// returns.
		if (mRfcommClient != null) {
			// Only if the state is none do we know that we
			// haven't started already
			if (mRfcommClient.getState() == BluetoothRfcommClient.STATE_NONE) {
				// Start the Bluetooth services
				mRfcommClient.start();
			}
		}

	}
	
	@Override  
	protected void onPause() {  
	    super.onPause();  
	    // stop the sensor listener
	    mySensor.onPause();
	}  

	public void onDestroy() {
		// the timer is missing when onCreate finished early
		if (mUpdateTimer != null)
			mUpdateTimer.cancel();
		if (mRfcommClient != null)
			mRfcommClient.stop();
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	
	OnGayroPrest onGayroPrest = new OnGayroPrest() {

		@Override
		public void isGyro(boolean isGyro) {
			TankActivity.this.isGayro = isGyro;
			// Passes !isGayro as the second flag, so tilt mode turns it off.
			mDualJoystick.setAutoReturnToCenter(true, (!TankActivity.this.isGayro));
			if (TankActivity.this.isGayro)
				mySensor.onResume();
			else
				mySensor.onPause();
		}

		@Override
		public void gyroCentered() {
			mySensor.calibrate();
		}
	};
	
	JoystickMovedListener _listenerLeft = new JoystickMovedListener() {
		@Override
		public void OnMoved(int pan, int tilt) {
			// The axis is negated and then clamped, e.g. tilt -40 becomes 40 and then 15.
			tilt = -tilt;

			if (tilt > 15) {
				tilt = 15;
			}
			if (tilt < -15) {
				tilt = -15;
			}
			y = tilt;
			// A throttle back at zero counts as centered; OnReleased zeroes y but leaves this flag as is.
			mCenterL = y == 0;
		}

		@Override
		public void OnReleased() {
			// Only the value is cleared; the outputs gaz1 and gaz2 keep their values until
			// UpdateMethod resets them.
			y = 0;
		}

		public void OnReturnedToCenter() {

			y = 0;
			mCenterL = true;
		}

	};

	OrientationLisener orientationLisener = new OrientationLisener() {

		public void onRotationChange(float[] xyz) {
			// Example: 37.8 becomes 37, 5.2 becomes 0, and 120 becomes 90 once clamped in tilt
			// mode.
			gyroX = (int) xyz[1];
			if (gyroX > -10 && gyroX < 10) {
				gyroX = 0;
			}
			// This flag is updated whether or not tilt mode is on.
			if (gyroX == 0) {
				mCenterR = true;
			} else {
				mCenterR = false;
			}
			if (isGayro) {
				if (gyroX > 90)
					gyroX = 90;
				if (gyroX < -90)
					gyroX = -90;
				// Moves the right joystick drawing to match the tilt.
				mDualJoystick.setAngelR(gyroX);
			}
		}
	};

	JoystickMovedListener _listenerRight = new JoystickMovedListener() {

		@Override
		public void OnMoved(int pan, int tilt) {
			// The pan value is stored unclamped; only the tilt path limits x to ±90.
			x = pan;
			mCenterR = false;

		}

		@Override
		public void OnReleased() {
			// Only the wheel outputs are cleared here; x and mCenterR stay as they were.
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

	private void sendMessage(final byte[] msg) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// The bytes are shown as signed values, so an output above 127 would display as
				// negative.
				mTxtData.setText(String.format("( wheel1 %.0f, wheel2 %.0f  )",
						(double)msg[1], (double)msg[2]));
			}
		});
		// Check that we're actually connected before trying anything
		if (mRfcommClient.getState() == BluetoothRfcommClient.STATE_CONNECTED) {
			// When not connected the frame is dropped, but the display above still updates.
			mRfcommClient.write(msg);
		}

	}
	private void UpdateMethod()
	{
		// In tilt mode the tilt angle replaces the right stick as the steering input.
		if(isGayro)
			x = gyroX;
		// Zeroes the outputs of each stick at rest; when y or x is 0, the sign branches below
		// assign nothing, so these values or those of an earlier tick remain.
		if(mCenterL && mCenterR)
		{
			wheelL = 0;
			wheelR = 0;
			gaz1 = 0;
			gaz2 = 0;
		}
		else if(mCenterL)
		{
			gaz1 = 0;
			gaz2 = 0;
		}
		else if(mCenterR)
		{
			wheelL = 0;
			wheelR = 0;
		}
		
		// The magnitude goes above 32 for one direction and above 64 for the other, e.g. y=10
		// gives gaz1=42 and y=-10 gives 74; x=54 gives wheelR=35.
		if(!invertGaz1)
		{
			if (y > 0)
				gaz1 = y + 32;
			if (x > 0)
				wheelR = x / 18 + 32;
			if (y < 0)
				gaz1 = -y + 64;
			if (x < 0)
				wheelR = (-x) / 18 + 64;
		}
		else
		{
			if (y > 0)
				gaz1 = y + 64;
			if (x > 0)
				wheelR = x / 18 + 64;
			if (y < 0)
				gaz1 = -y + 32;
			if (x < 0)
				wheelR = (-x) / 18 + 32;
		}
		// The left wheel uses the opposite offset, so the same x turns the two motors in opposite
		// directions, e.g. x=54 gives wheelL=67 while wheelR=35.
		if(!invertGaz2)
		{
			if (y > 0)
				gaz2 = y + 32;
			if (x > 0)
				wheelL = x / 18 + 64;
			if (y < 0)
				gaz2 = -y + 64;
			if (x < 0)
				wheelL = (-x) / 18 + 32;
		}
		else
		{
			if (y > 0)
				gaz2 = y + 64;
			if (x > 0)
				wheelL = x / 18 + 32;
			if (y < 0)
				gaz2 = -y + 32;
			if (x < 0)
				wheelL = (-x) / 18 + 64;
		}
		// With both sticks off centre, the wheel values become plain amounts to subtract in
		// sendInfo, e.g. x=54 gives wheelR=6 and wheelL=0, and x=-90 gives wheelL=10.
		if ( !mCenterR && !mCenterL) {
			if (x > 0) {
				wheelR = x * 2 / 18;
				wheelL = 0;
			} else {
				wheelL = -x * 2 / 18;
				wheelR = 0;
			}

		}
		// With the throttle at rest and exactly one motor inverted, both wheels move by 32 into
		// the other offset range, e.g. wheelL=wheelR=67 becomes 35 and 35.
		if(invertWheel && mCenterL)
		{
			if(invertGaz1 != invertGaz2)
			{
				if(wheelL>60)
				{
					wheelL-=32;
					wheelR-=32;
				}
				else if(wheelL <  50 && wheelL > 20  )
				{
					wheelL+=32;
					wheelR+=32;
				}
			}
		}
		else if(invertWheel && !mCenterL)
		{
			// While driving, inverted steering swaps the two sides.
			int temp = wheelL;
			wheelL = wheelR;
			wheelR = temp;
		}
		// With the throttle at rest the wheel values are sent directly as a turn in place;
		// otherwise sendInfo mixes throttle and steering.
		if(mCenterL)
		{
			send[1] = (byte) wheelL;
			send[2] = (byte) wheelR;
			sendMessage(send);
		}
		else
		{
			sendInfo();
		}
	}
	private void sendInfo()
	{
		int l , r;
		// Each side is its throttle minus its steering amount, e.g. gaz2=42 and wheelR=6 give l=42
		// and r=36, which are sent unchanged.
		l =  gaz2-wheelL;
		r = gaz1-wheelR;
		
		// A result below 32 has crossed zero, so it moves to the 64 range with the magnitude left
		// over, e.g. 33-6=27 becomes 69.
		if(l < 32)
		{
			l = (32-l)+64;
		}
		// A value from the 64 range that drops to 50..63 moves to the 32 range, e.g. 65-10=55
		// becomes 41.
		if(l < 64 && l > 49)
		{
			l = (64-l)+32;
		}
		if(r < 32)
		{
			r = (32-r)+64;
		}
		if(r < 64 && r > 49)
		{
			r = (64-r)+32;
		}
		send[1] = (byte) l;
		send[2] = (byte) r;
		sendMessage(send);
	}

	@Override
	public void onBackPressed() {
		// Back asks for confirmation; only Yes finishes the activity.
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("Bluetooth Joystick").setMessage("Close this controller?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				}).setNegativeButton("No", null).show();
	}

	// The Handler that gets information back from the BluetoothRfcommClient
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MESSAGE_READ and MESSAGE_WRITE have no case here, so they are ignored.
			switch (msg.what) {
			case MESSAGE_STATE_CHANGE:

				switch (msg.arg1) {
				// Other states leave the text unchanged.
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
			case MESSAGE_TOAST:
				Toast.makeText(getApplicationContext(),
						msg.getData().getString(TOAST), Toast.LENGTH_SHORT)
						.show();
				break;
			}
		}
	};

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// A result other than RESULT_OK from the device list changes nothing; otherwise the chosen
		// address is resolved and a connection started.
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
				// User did not enable Bluetooth or an error occurred
				Toast.makeText(this, R.string.bt_not_enabled_leaving,
						Toast.LENGTH_SHORT).show();
				// Without Bluetooth enabled the controller cannot work, so the activity closes.
				finish();
			}
		}
	}
}
