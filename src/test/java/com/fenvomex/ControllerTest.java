/*
 * Drives the controller screens under Robolectric against a shadow adapter that has one bonded
 * device. Each test connects through a faked device list result and then reads the bytes the app
 * writes to the shadow socket, five at a time. Touches are given as fractions of the joystick
 * view, so the expectations hold at any layout size. Bluetooth work runs on background threads
 * while handler messages wait on the paused main looper, so await() and awaitFrame() poll with a
 * timeout and idle the looper.
 */
package com.fenvomex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.fenvomex.Activity.BoatActivity;
import com.fenvomex.Activity.DragRaceActivity;
import com.fenvomex.Activity.MainActivity;
import com.fenvomex.Activity.HammerActivity;
import com.fenvomex.Activity.TankActivity;
import com.fenvomex.bluetooth.DeviceListActivity;
import com.fenvomex.joystick.view.DualJoystickView;
import com.fenvomex.joystick.view.JoystickMovedListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** The vehicle is a shadow Bluetooth device: its socket's output carries the frames sent. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

	static final String MAC = "00:11:22:33:44:55";
	/**
	 * The same UUID the client asks for, so this socket is the one the app's writes reach and the
	 * one the tests block, break or read.
	 */
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	static final int UP = MotionEvent.ACTION_UP, DOWN = MotionEvent.ACTION_DOWN, MOVE = MotionEvent.ACTION_MOVE;
	/**
	 * ACTION_POINTER_DOWN and ACTION_POINTER_UP with pointer index 1 in the index bits: the second
	 * finger going down or up while the first stays down.
	 */
	static final int SECOND_DOWN = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
	static final int SECOND_UP = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

	BluetoothAdapter adapter;
	BluetoothDevice device;
	BluetoothSocket socket;
	/**
	 * The screen under test; tearDown closes it unless a test has cleared it.
	 */
	ActivityController<? extends Activity> controller;
	Activity activity;

	@Before
	public void setUp() throws IOException {
		// Every test starts with Bluetooth enabled and the vehicle named "Vehicle" as the only
		// bonded device.
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(MAC);
		shadowOf(device).setName("Vehicle");
		shadowOf(adapter).setBondedDevices(Collections.singleton(device));
		socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
	}

	@After
	public void tearDown() {
		// A screen still open is taken through the rest of its lifecycle.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	Activity open(Class<? extends Activity> screen) {
		// setup() runs create, start and resume, so the screen is fully shown before the test
		// touches it.
		controller = Robolectric.buildActivity(screen).setup();
		return activity = controller.get();
	}

	void select(int title) {
		// The options menu is built into a RoboMenu and the item is found by its displayed title;
		// the test fails if none matches.
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getTitle().toString().equals(activity.getString(title))) {
				activity.onOptionsItemSelected(item);
				return;
			}
		}
		fail("no menu item " + activity.getString(title));
	}

	String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	void await(String what, BooleanSupplier condition) throws InterruptedException {
		// Polls every 10 ms for up to 5 s, idling the main looper each time so that messages
		// posted by the Bluetooth threads get handled.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			Thread.sleep(10);
			shadowOf(activity.getMainLooper()).idle();
		}
	}

	void awaitStatus(String status) throws InterruptedException {
		await(status, () -> text(activity, R.id.txt_status).equals(status));
	}

	/** Connect menu item, then the address that DeviceListActivity would hand back. */
	void connect() throws InterruptedException {
		select(R.string.option_menu_connect);
		// DeviceListActivity is never started here; the address it would return is handed straight
		// back with RESULT_OK.
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
		awaitStatus("connected to Vehicle");
	}

	void touch(int action, float... xy) {
		touch(activity.findViewById(R.id.dualjoystickView), action, xy);
	}

	/** One touch event on the sticks: an (x, y) pair per finger, as fractions of the view. */
	static void touch(View view, int action, float... xy) {
		// Pointer ids are 0..n-1 in argument order. For example, on a 400 by 200 view, xy (0.25,
		// 0, 1, 0.5) puts finger 0 at (100, 0) and finger 1 at (400, 100).
		int fingers = xy.length / 2;
		PointerProperties[] properties = new PointerProperties[fingers];
		PointerCoords[] coords = new PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i] * view.getWidth();
			coords[i].y = xy[2 * i + 1] * view.getHeight();
		}
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, fingers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Drops the frames sent so far and the next, which may be stale, then reads frames until one equals the given bytes. */
	void awaitFrame(int... expected) throws Exception {
		byte[] want = new byte[expected.length];
		for (int i = 0; i < want.length; i++)
			want[i] = (byte) expected[i];
		DataInputStream sink = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		byte[] frame = new byte[5];
		// Buffered bytes are skipped, and the first whole frame after them is discarded too,
		// because it may have been sent before the touch took effect.
		sink.skip(sink.available());
		boolean first = true;
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) {
			if (sink.available() < frame.length) {
				Thread.sleep(10);
				continue;
			}
			sink.readFully(frame);
			if (!first && java.util.Arrays.equals(want, frame))
				return;
			first = false;
		}
		// Reached only on timeout: the failure shows the last frame read, or zeros if none
		// arrived.
		assertArrayEquals("last frame", want, frame);
	}

	@Test
	public void aReleasedStickReturnsToCenterOnlyWhereAutoReturnIsOn() {
		// The view is used on its own, outside any screen, and laid out at 400 by 200, so the
		// radius is 100 and the centers are (100, 100) and (300, 100).
		DualJoystickView view = new DualJoystickView(RuntimeEnvironment.getApplication(), null);
		view.layout(0, 0, 400, 200);
		view.setMovementRange(5, 90);
		StringBuilder calls = new StringBuilder();
		view.setOnJostickMovedListener(recorder("L", calls), recorder("R", calls));
		view.setAutoReturnToCenter(true, false);
		touch(view, DOWN, 0.25f, 0f);
		touch(view, UP, 0.25f, 0f);
		touch(view, DOWN, 1f, 0.5f);
		touch(view, UP, 1f, 0.5f);
		// Touching the left stick at (100, 0) gives dy -100, which is tilt -5 at range 5. Touching
		// the right stick at (400, 100) gives dx 100, which is pan 90 at range 90. Only the left
		// stick reports centered, because auto return is off on the right.
		assertEquals("L moved 0,-5 L released L centered R moved 90,0 R released ", calls.toString());
	}

	static JoystickMovedListener recorder(final String stick, final StringBuilder calls) {
		return new JoystickMovedListener() {
			public void OnMoved(int pan, int tilt) {
				calls.append(stick + " moved " + pan + "," + tilt + " ");
			}

			public void OnReleased() {
				calls.append(stick + " released ");
			}

			public void OnReturnedToCenter() {
				calls.append(stick + " centered ");
			}
		};
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void dragRaceShowsItsOwnArtAndDrivesLikeTheHammer() throws Exception {
		// Native graphics mode makes drawing produce real pixels, so the drag images can be
		// checked by colour.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.drag_button).performClick();
		// The screen is built from the intent MainActivity started when the drag button was
		// clicked.
		controller = Robolectric.buildActivity(DragRaceActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		activity = controller.get();
		View screen = activity.findViewById(R.id.joysticks_layout);
		View sticks = activity.findViewById(R.id.dualjoystickView);
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		// Pixel (1, 1) is checked against the drag background and the right stick's center against
		// the drag wheel image.
		assertEquals("drag_backgrund", 0xFF6A1A1A, shot.getPixel(1, 1));
		assertEquals("drag_wheel", 0xFFFF8C00, shot.getPixel(sticks.getWidth() * 3 / 4, sticks.getHeight() / 2));
		connect();
		touch(DOWN, 0.25f, 0f);
		// The same frame the hammer test expects for the left stick pushed fully up.
		awaitFrame(15, 37, 37, 90, 0);
	}

	@Test
	public void bluetoothCheckClosesControllersWithoutBluetooth() {
		for (Class<? extends Activity> screen : new Class[] { HammerActivity.class, BoatActivity.class, TankActivity.class }) {
			// Without Bluetooth each screen toasts and finishes during create.
			ShadowBluetoothAdapter.setIsBluetoothSupported(false);
			Activity noAdapter = Robolectric.buildActivity(screen).create().get();
			assertEquals("Bluetooth is not available", ShadowToast.getTextOfLatestToast());
			assertTrue(noAdapter.isFinishing());

			ShadowBluetoothAdapter.setIsBluetoothSupported(true);
			// With Bluetooth switched off, each screen asks to enable it and finishes when the
			// request is refused.
			shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
			Activity off = Robolectric.buildActivity(screen).setup().get();
			Intent request = shadowOf(off).getNextStartedActivityForResult().intent;
			assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
			shadowOf(off).receiveResult(request, Activity.RESULT_CANCELED, null);
			assertEquals(off.getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
			assertTrue(off.isFinishing());
		}
	}

	@Test
	public void connectThroughTheDeviceListAndNoticeALostLink() throws Exception {
		open(HammerActivity.class);
		assertEquals("not connected", text(activity, R.id.txt_status));
		select(R.string.option_menu_connect);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The real device list is started with the request the hammer made, so its rows and result
		// can be checked.
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request).setup().get();
		android.widget.ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals("Vehicle\n" + MAC, paired.getAdapter().getItem(0));

		list.findViewById(R.id.button_scan).performClick();
		assertEquals(list.getString(R.string.scanning), list.getTitle().toString());
		BluetoothDevice other = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(other).setName("Other");
		// A found broadcast for an unbonded device adds it to the second list; the finished
		// broadcast restores the title.
		list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, other));
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(list.getMainLooper()).idle();
		assertEquals(list.getString(R.string.select_device), list.getTitle().toString());
		android.widget.ListView found = list.findViewById(R.id.new_devices);
		assertEquals("Other\n66:77:88:99:AA:BB", found.getAdapter().getItem(0));

		// Clicking the bonded row returns its address, and that result is passed back to the
		// hammer.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		awaitStatus("connected to Vehicle");
		assertEquals("Connected to Vehicle", ShadowToast.getTextOfLatestToast());
		assertTrue(socket.isConnected());

		// Closing the feeder ends the input stream the client's reader waits on, so the reader
		// reports the lost link.
		shadowOf(socket).getInputStreamFeeder().close();
		awaitStatus("not connected");
		assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noDevicesAndAFailedConnectAreSaid() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.emptySet());
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
		android.widget.ListView paired = list.findViewById(R.id.paired_devices);
		assertEquals(list.getString(R.string.none_paired), paired.getAdapter().getItem(0));
		// The placeholder row holds no address, so the click is ignored and the list stays open.
		paired.performItemClick(paired.getAdapter().getView(0, null, paired), 0, 0);
		assertFalse(list.isFinishing());
		list.findViewById(R.id.button_scan).performClick();
		list.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		shadowOf(list.getMainLooper()).idle();
		android.widget.ListView found = list.findViewById(R.id.new_devices);
		assertEquals(list.getString(R.string.none_found), found.getAdapter().getItem(0));

		// connect() is held until unblocked and then fails, so the connecting status can be seen
		// first.
		shadowOf(socket).setConnectException(new IOException("refused"));
		shadowOf(socket).blockConnect();
		open(BoatActivity.class);
		select(R.string.option_menu_connect);
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
				Activity.RESULT_OK, new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, MAC));
		shadowOf(activity.getMainLooper()).idle();
		assertEquals("connecting…", text(activity, R.id.txt_status));
		socket.close();
		shadowOf(socket).unblockConnect();
		awaitStatus("not connected");
		assertEquals("Unable to connect device", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hammerSendsThrottleAndWheelFromBothSticks() throws Exception {
		open(HammerActivity.class);
		connect();
		touch(DOWN, 0.25f, 0f);
		// Left stick fully up; the fourth byte is expected at 90 while the right stick is free.
		awaitFrame(15, 37, 37, 90, 0);
		touch(MOVE, 0.25f, 0.5f);
		awaitFrame(15, 0, 0, 90, 0);
		// Finger 0 goes back to the top before the two-finger event, so only the right stick
		// changes when the second finger lands.
		touch(MOVE, 0.25f, 0f);
		touch(SECOND_DOWN, 0.25f, 0f, 1f, 0.5f);
		awaitFrame(15, 37, 37, 180, 0);
		// Finger 0 goes to the bottom and finger 1 to the far left. That is three quarters of the
		// width left of the right center, clamped to the radius, so both sticks are at full
		// deflection.
		touch(MOVE, 0.25f, 1f, 0f, 0.5f);
		awaitFrame(15, 69, 69, 0, 0);
		touch(SECOND_UP, 0.25f, 1f, 0f, 0.5f);
		// Lifting the second finger releases the right stick, and the fourth byte returns to 90.
		awaitFrame(15, 69, 69, 90, 0);
		touch(UP, 0.25f, 1f);
		awaitFrame(15, 0, 0, 90, 0);
	}

	@Test
	public void boatMixesThrottleAndSteering() throws Exception {
		open(BoatActivity.class);
		connect();
		touch(DOWN, 0.25f, 0f);
		awaitFrame(15, 37, 37, 127, 0);
		touch(SECOND_DOWN, 0.25f, 0f, 1f, 0.5f);
		// The right stick at full right changes only the third byte, from 37 to 69, while the left
		// stick stays up.
		awaitFrame(15, 37, 69, 127, 0);
		touch(SECOND_UP, 0.25f, 0f, 1f, 0.5f);
		awaitFrame(15, 37, 37, 127, 0);
		touch(MOVE, 0.25f, 0.5f);
		awaitFrame(15, 0, 0, 127, 0);
		touch(UP, 0.25f, 0f);
		// With the left stick released, the right stick alone gives 69 and 37.
		touch(DOWN, 1f, 0.5f);
		awaitFrame(15, 69, 37, 127, 0);
	}

	@Test
	public void tankShowsTheValuesItSends() throws Exception {
		open(TankActivity.class);
		connect();
		touch(DOWN, 0.25f, 1f);
		awaitFrame(15, 69, 69, 127, 0);
		// The tank also shows the values it sends on its data line.
		await("data line", () -> text(activity, R.id.txt_dataL).equals("( wheel1 69, wheel2 69  )"));
		touch(MOVE, 0.25f, 0.5f);
		awaitFrame(15, 0, 0, 127, 0);
	}

	@Test
	public void invertItemsFlipTheirRule() throws Exception {
		open(HammerActivity.class);
		connect();
		select(R.string.option_menu_invert_engen);
		touch(DOWN, 0.25f, 0f);
		awaitFrame(15, 69, 69, 90, 0);
		controller.pause().stop().destroy();

		// The shadow devices are reset and setUp runs again, so the boat gets a new device and
		// socket.
		ShadowBluetoothDevice.reset();
		setUp();
		open(BoatActivity.class);
		connect();
		select(R.string.option_menu_invert_wheel);
		touch(DOWN, 1f, 0.5f);
		// With the wheel inverted, full right gives 37, 69 instead of the 69, 37 that the boat
		// test expects.
		awaitFrame(15, 37, 69, 127, 0);
		select(R.string.option_menu_invert_engen1);
		touch(UP, 1f, 0.5f);
		touch(DOWN, 0.25f, 0f);
		awaitFrame(15, 37, 69, 127, 0);
		select(R.string.option_menu_invert_engen2);
		// Inverting the second engine changes the next frame for the held stick without a new
		// touch.
		awaitFrame(15, 69, 69, 127, 0);
	}

	@Test
	public void wheelBoxSetsTheCenterAndInvertsSteering() throws Exception {
		open(HammerActivity.class);
		connect();
		select(R.string.option_menu_config_wheel);
		Dialog box = ShadowDialog.getLatestDialog();
		((SeekBar) box.findViewById(R.id.wheel_box_seek_bar)).setProgress(100);
		// Moving the seek bar to 100 sets the fourth byte at rest to 100.
		awaitFrame(15, 0, 0, 100, 0);
		box.findViewById(R.id.wheel_box_invert_button).performClick();
		// The right stick at full right, now inverted, is expected to give 0 in the fourth byte.
		touch(DOWN, 0.75f + 0.25f, 0.5f);
		awaitFrame(15, 0, 0, 0, 0);
		box.findViewById(R.id.wheel_box_ok_button).performClick();
		assertFalse(box.isShowing());
	}

	@Test
	public void gyroSteersWithTiltFromTheCenteredPose() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.SENSOR_SERVICE);
		ShadowSensorManager shadowSensors = shadowOf(sensors);
		// The orientation sensor is added before the screen opens, so the screen can find it.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowSensors.addSensor(orientation);
		open(HammerActivity.class);
		connect();
		select(R.string.option_menu_config_gyro);
		Dialog box = ShadowDialog.getLatestDialog();
		box.findViewById(R.id.gyro_start_button).performClick();
		assertFalse(shadowSensors.getListeners().isEmpty());

		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0, 30, 0 }).build());
		// Before centering, the raw reading of 30 is expected to give 120.
		awaitFrame(15, 0, 0, 120, 0);
		box.findViewById(R.id.gyro_center_button).performClick();
		assertFalse(box.isShowing());
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0, 30, 0 }).build());
		// After centering at 30, the same reading is zero and gives 90. Then 150 is 120 from the
		// zero and gives 180, and 21 is -9 from the zero and gives 90.
		awaitFrame(15, 0, 0, 90, 0);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0, 150, 0 }).build());
		awaitFrame(15, 0, 0, 180, 0);
		shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 0, 21, 0 }).build());
		awaitFrame(15, 0, 0, 90, 0);

		select(R.string.option_menu_config_gyro);
		box = ShadowDialog.getLatestDialog();
		// A second press of the start button stops the sensor listening.
		box.findViewById(R.id.gyro_start_button).performClick();
		assertTrue(shadowSensors.getListeners().isEmpty());
		box.findViewById(R.id.gyro_close_button).performClick();
		assertFalse(box.isShowing());
	}

	@Test
	public void backAsksBeforeClosingAndStopsSending() throws Exception {
		open(HammerActivity.class);
		connect();
		// Back is dispatched as a full key press, and the screen asks before closing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Close this controller?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(ask.isShowing());
		assertFalse(activity.isFinishing());

		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(activity.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();
		controller = null;
		// After destroy the socket is closed, and over 200 ms nothing more is written to it.
		assertFalse(socket.isConnected());
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		sink.skip(sink.available());
		Thread.sleep(200);
		assertEquals(0, sink.available());
	}

	@Test
	public void settingsChangesRestartTheTimerAndFramesGoOn() throws Exception {
		open(HammerActivity.class).finish();
		controller.pause().stop().destroy();
		// Opened again, warm: its first frame would come 2 s after this.
		long created = System.currentTimeMillis();
		open(HammerActivity.class);
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		String[] intervals = activity.getResources().getStringArray(R.array.updateIntervalValues);
		String[] counts = activity.getResources().getStringArray(R.array.timeoutCountValues);
		String[] formats = activity.getResources().getStringArray(R.array.dataFormatValues);
		// The last entry of each preference array is chosen; commit() writes at once, so the
		// values are in place before connecting.
		prefs.edit().putString("updates_interval", intervals[intervals.length - 1]).commit();
		prefs.edit().putString("maxtimeout_count", counts[counts.length - 1]).commit();
		prefs.edit().putString("data_format", formats[formats.length - 1]).commit();
		connect();
		awaitFrame(15, 0, 0, 90, 0);
		assertTrue("the restarted timer sends before the first 2 s", System.currentTimeMillis() - created < 2000);
	}
}
