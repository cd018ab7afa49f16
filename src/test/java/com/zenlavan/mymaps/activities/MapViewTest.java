package com.zenlavan.mymaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.providers.MapsContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Exercises MapView under Robolectric through its own screen: maps and reference points are
 * inserted through the content provider, MapView is opened from a tap on the map's row in MyMaps,
 * and taps and drags are sent to the canvas view. LocationDialog is built from the intent MapView
 * started for a result, and its result is handed back by returnTo with the pause and resume around
 * it. Assertions read pixels of the drawn canvas, toasts, the action bar title and the reference
 * point rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapViewTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the location manager, used to disable or remove the GPS provider.
	 */
	private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
	/**
	 * 0 makes open() add a map; tests that insert points set it first, since points need its row
	 * id.
	 */
	private long map;

	/** Stores a reference point of a map, as LocationDialog does. */
	public static long addPoint(long map, int x, int y, double longitude, double latitude) {
		ContentValues cv = new ContentValues();
		cv.put("map_rowID", map);
		cv.put("bitmap_x", x);
		cv.put("bitmap_y", y);
		cv.put("gps_x", longitude);
		cv.put("gps_y", latitude);
		cv.put("accuracy", -1.0);
		return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver().insert(MapsContentProvider.REF_POINTS_URI, cv));
	}

	private int[] pointPixel(long point) {
		Cursor c = app.getContentResolver().query(MapsContentProvider.REF_POINTS_URI, new String[] { "bitmap_x", "bitmap_y" }, "_id", new String[] { String.valueOf(point) }, null);
		// null means the row is gone, which the deletion check relies on.
		if (!c.moveToFirst()) {
			return null;
		}
		return new int[] { c.getInt(0), c.getInt(1) };
	}

	/** MapView as a tap on the map's row in MyMaps opens it. */
	private MapView open() throws Exception {
		if (map == 0) {
			map = MyMapsTest.addMap(app, "Forest", true);
		}
		MyMaps maps = MyMapsTest.startWithRows(1);
		ListView list = MyMapsTest.list(maps);
		// The map's row id is passed as the clicked item's id, so the intent MyMaps starts carries
		// it.
		list.performItemClick(list.getChildAt(0), 0, map);
		MapView view = Robolectric.buildActivity(MapView.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		ShadowLooper.idleMainLooper();
		return view;
	}

	private static View canvas(MapView view) {
		// MapCanvas is the content view's only child, since MapView sets it with setContentView.
		return ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static int colourAt(MapView view, int x, int y) {
		View v = canvas(view);
		Bitmap screen = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(screen));
		// Coordinates are the canvas view's pixels; with no pan they are also the bitmap's pixels.
		return screen.getPixel(x, y);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down and event time are the same current uptime; only action and position matter to
		// MapCanvas.
		v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	private static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	private static String title(Activity a) {
		return ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString();
	}

	/** Opens LocationDialog in front of MapView, which Android pauses behind it. */
	private static LocationDialog dialogFor(MapView view, IntentForResult started) {
		assertEquals(LocationDialog.class.getName(), started.intent.getComponent().getClassName());
		// MapView is paused before the dialog is created, the order in which Android runs them.
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(view);
		return Robolectric.buildActivity(LocationDialog.class, started.intent).setup().get();
	}

	/** Hands LocationDialog's result back to MapView, as Android does once it has finished. */
	private static void returnTo(MapView view, IntentForResult started, LocationDialog dialog) {
		assertTrue(dialog.isFinishing());
		// Passes the result code and intent the dialog set, then resumes MapView as after the
		// dialog has finished.
		shadowOf(view).receiveResult(started.intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(view);
	}

	private static void type(Activity a, String latitude, String longitude) {
		((EditText) a.findViewById(R.id.location_dialog_latEntry)).setText(latitude);
		((EditText) a.findViewById(R.id.location_dialog_longEntry)).setText(longitude);
	}

	private static void fix(double latitude, double longitude, float accuracy) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(latitude);
		l.setLongitude(longitude);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Runs the queued location callbacks so MapView and an open dialog see the fix before the
		// next step.
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void showsTheMapWithItsPointsAndPansWhenDragged() throws Exception {
		map = MyMapsTest.addMap(app, "Forest", true);
		addPoint(map, 50, 60, 0, 0);
		MapView view = open();
		assertEquals("Forest", title(view));
		// The default marker colour "#FF0000" equals Color.RED, and with no pan the marker sits at
		// its bitmap pixel (50, 60).
		assertEquals(Color.RED, colourAt(view, 50, 60));
		// 80, 70 lies outside the 5 pixel marker before the drag.
		assertNotEquals(Color.RED, colourAt(view, 80, 70));

		View v = canvas(view);
		touch(v, MotionEvent.ACTION_DOWN, 100, 100);
		touch(v, MotionEvent.ACTION_MOVE, 130, 110);
		touch(v, MotionEvent.ACTION_UP, 130, 110);
		// The drag moved by (30, 10), so the marker now covers 80, 70.
		assertEquals(Color.RED, colourAt(view, 80, 70));
	}

	@Test
	public void addsAPointInCrosshairModeThroughLocationDialog() throws Exception {
		MapView view = open();
		click(view, R.id.menu_add);
		assertEquals(app.getString(R.string.map_view_CrosshairModeTitle), title(view));
		click(view, R.id.menu_positive);
		assertEquals("Forest", title(view));
		IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		View v = canvas(view);
		// Without a pan the crosshair pixel is the view's centre, which must become the new
		// point's pixel.
		int[] centre = { v.getWidth() / 2, v.getHeight() / 2 };
		assertEquals(map, started.intent.getLongExtra(LocationDialog.MAP_ROWID_KEY, 0));

		LocationDialog dialog = dialogFor(view, started);
		// A non-number, a latitude above 90 and a longitude below -180 each draw the bad input
		// toast.
		for (String[] bad : new String[][] { { "north", "1" }, { "90.5", "1" }, { "1", "-180.5" } }) {
			type(dialog, bad[0], bad[1]);
			click(dialog, R.id.location_dialog_PositiveButton);
			assertEquals(app.getString(R.string.location_dialog_badInput), ShadowToast.getTextOfLatestToast());
		}
		type(dialog, "45.5", "-73.25");
		click(dialog, R.id.location_dialog_PositiveButton);
		returnTo(view, started, dialog);

		Cursor c = app.getContentResolver().query(MapsContentProvider.REF_POINTS_URI, new String[] { "bitmap_x", "bitmap_y", "gps_x", "gps_y" }, "map_rowID", new String[] { String.valueOf(map) }, null);
		assertTrue(c.moveToFirst());
		assertEquals(centre[0], c.getInt(0));
		assertEquals(centre[1], c.getInt(1));
		// The longitude is stored in gps_x and the latitude in gps_y.
		assertEquals(-73.25, c.getDouble(2), 0);
		assertEquals(45.5, c.getDouble(3), 0);
		// The new marker appears at once, because onActivityResult reloads the points.
		assertEquals(Color.RED, colourAt(view, centre[0], centre[1]));
	}

	@Test
	public void aTappedMarkerIsSavedPlacedAgainOrDeleted() throws Exception {
		map = MyMapsTest.addMap(app, "Forest", true);
		long point = addPoint(map, 50, 60, 2, 1);
		MapView view = open();
		// The tap lies about 2.8 pixels from the marker at (50, 60), inside the 15 pixel tap
		// radius for the default marker size 5.
		touch(canvas(view), MotionEvent.ACTION_DOWN, 52, 58);
		touch(canvas(view), MotionEvent.ACTION_UP, 52, 58);
		IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		assertEquals(point, started.intent.getLongExtra(LocationDialog.POINT_ROWID_KEY, 0));
		LocationDialog dialog = dialogFor(view, started);
		// The dialog opens with the point's stored latitude, 1.
		assertEquals("1.0", ((EditText) dialog.findViewById(R.id.location_dialog_latEntry)).getText().toString());
		type(dialog, "3", "4");
		((CheckBox) dialog.findViewById(R.id.location_dialog_ChangeCoordsCheckbox)).setChecked(true);
		click(dialog, R.id.location_dialog_PositiveButton);
		returnTo(view, started, dialog);

		assertEquals(app.getString(R.string.map_view_CrosshairModeTitle), title(view));
		View v = canvas(view);
		// The positive action now updates the existing point's pixel to the centre instead of
		// opening a dialog.
		click(view, R.id.menu_positive);
		int[] moved = pointPixel(point);
		assertEquals(v.getWidth() / 2, moved[0]);
		assertEquals(v.getHeight() / 2, moved[1]);
		assertEquals(Color.RED, colourAt(view, moved[0], moved[1]));

		touch(v, MotionEvent.ACTION_DOWN, moved[0], moved[1]);
		touch(v, MotionEvent.ACTION_UP, moved[0], moved[1]);
		started = shadowOf(view).getNextStartedActivityForResult();
		dialog = dialogFor(view, started);
		click(dialog, R.id.location_dialog_NegativeButton);
		returnTo(view, started, dialog);
		// The dialog's negative button deleted the point's row.
		assertEquals(null, pointPixel(point));
	}

	@Test
	public void gpsFixesFillLocationDialogAndPlaceTheLocationMarker() throws Exception {
		// Debug mode makes every fix show a toast with the computed pixel.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.SETTINGS_KEY_DEBUG_ENABLED), true).commit();
		map = MyMapsTest.addMap(app, "Forest", true);
		addPoint(map, 100, 200, 10, 50);
		// Two points differing in both coordinates give both fit lines: x = 100*longitude - 900
		// and y = -100*latitude + 5200.
		addPoint(map, 300, 100, 12, 51);
		MapView view = open();
		click(view, R.id.menu_add);
		click(view, R.id.menu_positive);
		IntentForResult started = shadowOf(view).getNextStartedActivityForResult();
		LocationDialog dialog = dialogFor(view, started);
		click(dialog, R.id.location_dialog_UseLocationCheckbox);
		click(dialog, R.id.location_dialog_PositiveButton);
		// Using the location before any fix is refused with this toast.
		assertEquals(app.getString(R.string.location_dialog_noAccuracySave), ShadowToast.getTextOfLatestToast());
		click(dialog, R.id.location_dialog_UseLocationCheckbox);

		fix(50.5, 11, 5);
		// Longitude 11 maps to x = 1100-900 = 200 and latitude 50.5 to y = -5050+5200 = 150.
		assertEquals("GPS 50.5, 11.0 -> pixel 200, 150", ShadowToast.getTextOfLatestToast());
		// The fix alone does not fill the fields; only ticking the checkbox copies it in.
		assertEquals("", ((EditText) dialog.findViewById(R.id.location_dialog_latEntry)).getText().toString());
		click(dialog, R.id.location_dialog_UseLocationCheckbox);
		assertEquals("50.5", ((EditText) dialog.findViewById(R.id.location_dialog_latEntry)).getText().toString());
		assertEquals("11.0", ((EditText) dialog.findViewById(R.id.location_dialog_longEntry)).getText().toString());
		assertEquals("Accuracy: 5.0m", ((TextView) dialog.findViewById(R.id.location_dialog_accuracyLabel)).getText().toString());
		// The default location marker colour "#0000FF" equals Color.BLUE, drawn at the computed
		// pixel.
		assertEquals(Color.BLUE, colourAt(view, 200, 150));
		click(dialog, R.id.location_dialog_PositiveButton);
		returnTo(view, started, dialog);
		View v = canvas(view);
		// The saved point is found by its latitude, which came from the fix.
		Cursor c = app.getContentResolver().query(MapsContentProvider.REF_POINTS_URI, new String[] { "bitmap_x", "accuracy", "gps_x" }, "gps_y", new String[] { "50.5" }, null);
		assertTrue(c.moveToFirst());
		assertEquals(v.getWidth() / 2, c.getInt(0));
		assertEquals(5.0, c.getDouble(1), 0);
		assertEquals(11.0, c.getDouble(2), 0);

		click(view, R.id.menu_center);
		// Centring moves the location marker's pixel to the middle of the view.
		assertEquals(Color.BLUE, colourAt(view, v.getWidth() / 2, v.getHeight() / 2));
	}

	@Test
	public void toastsTellWhyThereIsNoLocation() throws Exception {
		gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		open();
		// A disabled provider is reported by onStart, which runs again on each open.
		assertEquals(app.getString(R.string.map_view_NoGPS), ShadowToast.getTextOfLatestToast());
		gps.removeProvider(LocationManager.GPS_PROVIDER);
		open();
		// A removed provider gets the no-hardware toast instead.
		assertEquals(app.getString(R.string.map_view_NoGPSHardware), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLocationNeedsAFixAndPointsThatDifferInBothCoordinates() throws Exception {
		map = MyMapsTest.addMap(app, "Forest", true);
		addPoint(map, 100, 200, 10, 50);
		String tooFew = app.getString(R.string.map_view_NotEnoughReferences);
		MapView view = open();
		click(view, R.id.menu_center);
		// With no fix, the no-fix toast comes first even though one point is too few.
		assertEquals(app.getString(R.string.map_view_noGPSFix), ShadowToast.getTextOfLatestToast());
		fix(50, 10, 5);
		click(view, R.id.menu_center);
		// One point cannot fit a line, so the location stays unplaced.
		assertEquals(tooFew, ShadowToast.getTextOfLatestToast());

		// The second point shares latitude 50 with the first, so the y fit's denominator is 0 and
		// stays null.
		addPoint(map, 300, 100, 12, 50);
		view = open();
		fix(50, 10, 5);
		click(view, R.id.menu_center);
		assertEquals(tooFew, ShadowToast.getTextOfLatestToast());

		// A third point with latitude 51 gives latitudes 50, 50 and 51, so both fits exist and
		// centring shows no toast.
		addPoint(map, 300, 100, 12, 51);
		view = open();
		fix(50, 10, 5);
		ShadowToast.reset();
		click(view, R.id.menu_center);
		assertEquals(0, ShadowToast.shownToastCount());
	}
}
