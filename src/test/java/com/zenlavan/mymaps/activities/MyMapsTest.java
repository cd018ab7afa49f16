/*
 * Robolectric tests that seed the maps provider and the app's private files, start the MyMaps list
 * activity, and check its sorting, icons, taps, context-menu edit and delete, and how settings
 * restyle the activities. addMap writes a row and can write a PNG named by the row id, which the
 * list treats as the map's image. startWithRows builds the activity and pumps the main looper
 * until the list has both adapter rows and laid-out child views, since names and icons are read
 * from those views. The settings test depends on order: preferences are tapped first, then a fresh
 * MyMaps is started to pick up the new theme.
 */
package com.zenlavan.mymaps.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.providers.MapsContentProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyMapsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Inserts a map with empty notes and matrix and returns the id parsed from the returned row
	 * Uri. With withImage it writes a 200x100 PNG to a private file named only by that id, the
	 * file the tap and delete tests check for.
	 */
	static long addMap(Application app, String name, boolean withImage) throws IOException {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("notes", "");
		cv.put("matrix", "");
		long id = ContentUris.parseId(app.getContentResolver().insert(MapsContentProvider.MAPS_URI, cv));
		if (withImage) {
			try (OutputStream out = app.openFileOutput(String.valueOf(id), Context.MODE_PRIVATE)) {
				Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		return id;
	}

	/** Runs the main looper until done holds; the list loads its cursor on a background thread. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Gives up after 200 rounds of idling plus a 10 ms sleep, roughly two seconds of waiting.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(10);
		}
		// Checks once more so a timeout fails the test here rather than letting it go on with a
		// half-loaded list.
		assertTrue(done.getAsBoolean());
	}

	static ListView list(MyMaps activity) {
		// Relies on the ListView being the first child of the activity's content frame.
		return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static MyMaps startWithRows(int rows) throws InterruptedException {
		MyMaps activity = Robolectric.buildActivity(MyMaps.class).setup().get();
		ListView list = list(activity);
		// Waits on both counts because the adapter can report its rows before layout has created
		// the child views; with rows 0 this just waits for an empty list.
		waitFor(() -> list.getCount() == rows && list.getChildCount() == rows);
		return activity;
	}

	/**
	 * Position is a child index, so it matches the adapter position only while every row fits on
	 * screen.
	 */
	private static String name(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.map_list_item_text)).getText().toString();
	}

	@Test
	public void listsMapsSortedWithThumbnailOrDefaultIconUnderTheActionBar() throws Exception {
		// "Apple" is inserted after "apple" but expected first, so order comes from the names, not
		// from insertion, and a capital letter sorts before its lower-case form.
		addMap(app, "banana", false);
		long apple = addMap(app, "apple", false);
		addMap(app, "Apple", false);
		// A thumbnail is a file named "<id>.thumb"; its width of 10 tells it apart from the
		// default icon.
		try (OutputStream out = app.openFileOutput(apple + ".thumb", Context.MODE_PRIVATE)) {
			Bitmap.createBitmap(10, 7, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MyMaps activity = startWithRows(3);
		ListView list = list(activity);
		assertEquals("Apple", name(list, 0));
		assertEquals("apple", name(list, 1));
		assertEquals("banana", name(list, 2));
		ImageView thumb = list.getChildAt(1).findViewById(R.id.map_list_item_icon);
		assertEquals(10, ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth());
		ImageView icon = list.getChildAt(0).findViewById(R.id.map_list_item_icon);
		// Rows without a thumbnail get the light default icon, since the default theme is light.
		assertEquals(R.drawable.ic_list_map_light, shadowOf(icon.getDrawable()).getCreatedFromResId());

		assertEquals("My Maps", ((TextView) activity.findViewById(R.id.actionbar_title)).getText().toString());
		assertNotNull(activity.findViewById(R.id.menu_add));
		assertNotNull(activity.findViewById(R.id.menu_help));
		assertNotNull(activity.findViewById(R.id.menu_settings));
	}

	@Test
	public void helpButtonShowsAToast() throws Exception {
		MyMaps activity = startWithRows(0);
		activity.findViewById(R.id.menu_help).performClick();
		assertEquals("Something helpful here...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingAMapOpensMapViewOnlyWhenItsImageExists() throws Exception {
		long missing = addMap(app, "a missing", false);
		long present = addMap(app, "b present", true);
		MyMaps activity = startWithRows(2);
		ListView list = list(activity);

		// The "a" and "b" prefixes fix the rows' order. The first map has no image file, so
		// tapping it only shows a toast and starts nothing.
		list.performItemClick(list.getChildAt(0), 0, missing);
		assertEquals(app.getString(R.string.map_list_view_missingResource), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());

		list.performItemClick(list.getChildAt(1), 1, present);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MapView.class.getName(), started.getComponent().getClassName());
		// The map id travels to MapView as the "_id" long extra.
		assertEquals(present, started.getLongExtra("_id", 0));
	}

	/**
	 * The context menu shows up as an alert dialog titled with the map's name; in these tests item
	 * 0 deletes and item 1 edits.
	 */
	private static void chooseFromContextMenu(ListView list, int position, String title, int item) {
		list.showContextMenuForChild(list.getChildAt(position));
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(title, menu.getTitle().toString());
		menu.clickOnItem(item);
	}

	@Test
	public void deletingAMapRemovesItsFilesRowsAndListRow() throws Exception {
		long keep = addMap(app, "keep", true);
		long gone = addMap(app, "old", true);
		// An empty thumbnail is enough, since only its removal is checked.
		app.openFileOutput(gone + ".thumb", Context.MODE_PRIVATE).close();
		for (long map : new long[] { keep, gone }) {
			// One ref point per map, so a final count of 1 shows only the deleted map's points
			// went.
			MapViewTest.addPoint(map, 0, 0, 0, 0);
		}
		MyMaps activity = startWithRows(2);
		ListView list = list(activity);

		chooseFromContextMenu(list, 1, "old", 0);
		// The list reloads after deletion on a background thread, so the test waits for the count
		// to drop.
		waitFor(() -> list.getCount() == 1);
		assertEquals("keep", name(list, 0));
		File dir = app.getFilesDir();
		assertFalse(new File(dir, String.valueOf(gone)).exists());
		assertFalse(new File(dir, gone + ".thumb").exists());
		assertTrue(new File(dir, String.valueOf(keep)).exists());
		assertEquals(1, app.getContentResolver().query(MapsContentProvider.REF_POINTS_URI, null, null, null, null).getCount());
	}

	@Test
	public void editFromTheContextMenuOpensEditMapWithTheId() throws Exception {
		long id = addMap(app, "mine", false);
		MyMaps activity = startWithRows(1);
		chooseFromContextMenu(list(activity), 0, "mine", 1);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditMap.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getLongExtra("_id", 0));
	}

	/** Taps the preference with this title as the settings screen's list does. */
	private static void tap(Settings settings, int title) {
		PreferenceScreen screen = settings.getPreferenceScreen();
		ListAdapter items = screen.getRootAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (settings.getString(title).equals(((Preference) items.getItem(i)).getTitle())) {
				screen.onItemClick(settings.getListView(), null, i, 0);
			}
		}
	}

	/**
	 * Returns the resource id that attr resolves to in the activity's theme, or 0 if it does not
	 * resolve.
	 */
	private static int themed(Activity a, int attr) {
		TypedValue value = new TypedValue();
		a.getTheme().resolveAttribute(attr, value, true);
		return value.resourceId;
	}

	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void settingsSwitchTheThemeAndBarSizeAndOpenAbout() throws Exception {
		MyMaps maps = startWithRows(0);
		maps.findViewById(R.id.menu_settings).performClick();
		// Settings is built from the intent MyMaps started, so it is the screen the menu button
		// opens.
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		// Every listed key must have a preference on the screen.
		int[] keys = { R.string.SETTINGS_KEY_GPS_ENABLED, R.string.SETTINGS_KEY_GPS_REFRESH, R.string.SETTINGS_KEY_DARK_THEME,
				R.string.SETTINGS_KEY_SMALL_ACTIONBAR, R.string.SETTINGS_KEY_LOCATION_MARKER_SIZE, R.string.SETTINGS_KEY_LOCATION_MARKER_COLOUR,
				R.string.SETTINGS_KEY_REF_MARKER_SIZE, R.string.SETTINGS_KEY_REF_MARKER_COLOUR, R.string.SETTINGS_KEY_REF_MARKERS_VISIBLE,
				R.string.SETTINGS_KEY_DEBUG_ENABLED };
		for (int key : keys) {
			assertNotNull(settings.findPreference(settings.getString(key)));
		}
		assertEquals(R.style.LightActionBarTitle, themed(maps, R.attr.actionbarTitleStyle));
		assertEquals(R.drawable.ic_menu_add_light, icon(maps, R.id.menu_add));

		// Tapping the two checkboxes turns on the dark theme and the small action bar; the MyMaps
		// already running keeps its old theme, so a new one is started to see the change.
		tap(settings, R.string.settings_darkThemeCheckboxTitle);
		tap(settings, R.string.settings_smallActionBarTitle);
		maps = startWithRows(0);
		assertEquals(R.style.DarkActionBarTitle, themed(maps, R.attr.actionbarTitleStyle));
		assertEquals(R.drawable.ic_menu_add_dark, icon(maps, R.id.menu_add));
		int small = maps.getResources().getDimensionPixelSize(R.dimen.small_actionbar_height);
		// The bar's height is measured on the action bar's parent view.
		assertEquals(small, ((View) maps.findViewById(R.id.actionbar).getParent()).getHeight());
		maps.findViewById(R.id.menu_add).performClick();
		// EditMap, opened from the add button, must pick up the dark icons too.
		EditMap edit = Robolectric.buildActivity(EditMap.class, shadowOf(maps).getNextStartedActivity()).setup().get();
		assertEquals(R.drawable.ic_menu_save_dark, icon(edit, R.id.menu_save));

		tap(settings, R.string.settings_aboutTitle);
		Intent started = shadowOf(settings).getNextStartedActivity();
		assertEquals(About.class.getName(), started.getComponent().getClassName());
		About a = Robolectric.buildActivity(About.class, started).setup().get();
		// About is checked through its dialog divider colour attribute.
		assertEquals(R.color.oblivious, themed(a, R.attr.dialogDividerColor));
	}
}
