/*
 * Robolectric tests drive a real MainActivity and check its full-screen start screen, the four
 * vehicle images that open their screens, and the About dialog from the options menu. The
 * start-screen test also renders the window into a PNG file. The navigation test reads the intents
 * the activity's shadow recorded. The About test passes a fake menu to the activity's own menu
 * callbacks.
 */
package com.fenvomex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenvomex.Activity.BoatActivity;
import com.fenvomex.Activity.DragRaceActivity;
import com.fenvomex.Activity.HammerActivity;
import com.fenvomex.Activity.MainActivity;
import com.fenvomex.Activity.TankActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit builds a new test object for every test method, so each test gets its own activity,
	 * already created, started and resumed by setup().
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/** Also the app's start: leaves the start screen in target/start-screen.png. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void startScreenIsFullScreenWithTitleAndFourVehicles() throws Exception {
		Window window = activity.getWindow();
		assertTrue(window.hasFeature(Window.FEATURE_NO_TITLE));
		// FLAG_FULLSCREEN is one bit of the flags mask, so it is tested with AND, since other
		// flags may also be set.
		assertTrue((window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertEquals("Choose your vehicle", ((TextView) activity.findViewById(R.id.titel)).getText().toString());
		for (int id : new int[] { R.id.drag_button, R.id.hammer_button, R.id.boat_button, R.id.tank_button }) {
			ImageView image = activity.findViewById(id);
			assertEquals(View.VISIBLE, image.getVisibility());
			assertNotNull(image.getDrawable());
		}
		View screen = window.getDecorView();
		// The width and height come from the layout done during setup; createBitmap throws if
		// either is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream does not create the target directory, so the test fails unless it
		// already exists.
		try (FileOutputStream out = new FileOutputStream(new File("target", "start-screen.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void eachImageOpensItsVehicle() {
		int[] ids = { R.id.drag_button, R.id.hammer_button, R.id.boat_button, R.id.tank_button };
		Class<?>[] screens = { DragRaceActivity.class, HammerActivity.class, BoatActivity.class, TankActivity.class };
		// ids and screens are parallel arrays. getNextStartedActivity removes the intent it
		// returns, so each click is checked against only its own start.
		for (int i = 0; i < ids.length; i++) {
			activity.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aboutShowsTheAppTextAndOkCloses() {
		RoboMenu menu = new RoboMenu(activity);
		// The menu items are expected in order, with About at index 0.
		activity.onCreateOptionsMenu(menu);
		assertEquals("About", menu.getItem(0).getTitle().toString());
		activity.onOptionsItemSelected(menu.getItem(0));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		assertEquals(activity.getString(R.string.about_app), shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Running the main looper's queued tasks lets the dismissal from the click take effect
		// before isShowing is checked.
		shadowOf(activity.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}
}
