/*
 * Main screen listing every map row from the maps provider, sorted by name, each with a thumbnail
 * or a theme-dependent default icon. onCreate applies the theme and action items before
 * super.onCreate, wires a row click to open MapView when the map file named by the row ID exists,
 * creates the shared LocalBroadcastManager used by LocationDialog, and starts a CursorLoader whose
 * cursors are swapped into MyCursorAdapter. A long press offers deleting the map (its file, its
 * ".thumb" file, its row and its reference-point rows) or editing it in EditMap. Action items open
 * EditMap for a new map, show a help toast, or open Settings.
 */
package com.zenlavan.mymaps.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.actionbar.MyActionBarActivity;
import com.zenlavan.mymaps.providers.MapsContentProvider;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MyMaps extends MyActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = "MyMaps";
	/**
	 * Static, so other activities reach it; it stays null until onCreate runs.
	 */
	public static LocalBroadcastManager broadcastManager = null;

	private static final int DELETE_ID = Menu.FIRST;
	private static final int MODIFY_ID = Menu.FIRST + 1;

	// Adapter for the Cursor
	private CursorAdapter mAdapter;

	// ---called when the activity is first started---
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// With readAgain false, defaults from the settings XML are written only on first use; this
		// runs before setupTheme reads those preferences.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		// Created before setupTheme so its background can be set there.
		ListView listView = new ListView(this);
		setupTheme(listView);

		super.onCreate(savedInstanceState);

		// Registers ListView for Creating Context Menu
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Log.i(TAG, "Item click, position:" + position + ", id: " + id);
				try {
					// Opening and closing only checks that the map file named by the row ID
					// exists.
					openFileInput(String.valueOf(id)).close();
				} catch (FileNotFoundException fnf) {
					Log.d(TAG, "FileNotFound exception caught. Map file non-existant");
					Toast.makeText(getApplicationContext(),
							R.string.map_list_view_missingResource, Toast.LENGTH_LONG)
							.show();
					return;
				} catch (IOException ioe) {
					// Deal with error in closing FileStream
					Log.e(TAG,
							"IOException exception caught: MapListView->closing FileInputStream");
					ioe.printStackTrace();
					// A close failure is only reported; MapView is still started below.
					Toast.makeText(
							getApplicationContext(),
							"IOException exception caught: MapListView->closing FileInputStream",
							Toast.LENGTH_LONG).show();
				}
				// Map file exists. Start actual activity
				Intent intent = new Intent(getApplicationContext(), MapView.class);
				// MapView receives the provider row ID under "_id".
				intent.putExtra("_id", id);
				startActivity(intent);
			}
		});

		setContentView(listView);
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Setup data loader and adapter
		mAdapter = new MyCursorAdapter(this, null, 0);
		listView.setAdapter(mAdapter);
		// Loader ID 0 with this activity as callbacks; results arrive in onLoadFinished.
		getSupportLoaderManager().initLoader(0, null, this);
	}

	@SuppressWarnings("deprecation")
	private void setupTheme(ListView listView) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean darkTheme = prefs.getBoolean(getString(R.string.SETTINGS_KEY_DARK_THEME), false);
		boolean smallTheme = prefs.getBoolean(getString(R.string.SETTINGS_KEY_SMALL_ACTIONBAR), false);

		if (darkTheme) {
			addActionItem(R.id.menu_add, R.drawable.ic_menu_add_dark);
			addActionItem(R.id.menu_help, R.drawable.ic_menu_help_dark);
			addActionItem(R.id.menu_settings, R.drawable.ic_menu_preferences_dark);

			if (smallTheme) { 
				setTheme(R.style.MySmallDarkActionBarStyle);
			} else {
				setTheme(R.style.MyDarkActionBarStyle);
			}

			listView.setBackgroundResource(R.color.listView_background_color_dark);
		} else {
			addActionItem(R.id.menu_add, R.drawable.ic_menu_add_light);
			addActionItem(R.id.menu_help, R.drawable.ic_menu_help_light);
			addActionItem(R.id.menu_settings, R.drawable.ic_menu_preferences_light);

			if (smallTheme) { 
				setTheme(R.style.MySmallLightActionBarStyle);
			} else {
				setTheme(R.style.MyLightActionBarStyle);
			}

			listView.setBackgroundResource(R.color.listView_background_color);
		}
		// A transparent hint stops the default fill from showing over the custom background while
		// scrolling.
		listView.setCacheColorHint(Color.TRANSPARENT);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActionItemSelected(int id) {
		switch (id) {
			case R.id.menu_add:
				Intent i = new Intent(this, EditMap.class);
				startActivity(i);
				break;
			case R.id.menu_help:
				Toast.makeText(getApplicationContext(), "Something helpful here...", Toast.LENGTH_SHORT).show();
				break;
			case R.id.menu_settings:
				Intent intent = new Intent(this, Settings.class);
				startActivity(intent);
				break;
		}
	}

	// loaderManager and mAdapter classes
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Sorting by UPPER(name) first ignores case, so "bern" comes before "Zurich"; the plain
		// name then orders names that differ only in case.
		return new CursorLoader(this, MapsContentProvider.MAPS_URI, new String[] { "_id", "name" }, null, null, "UPPER(name), name");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor; the loader owns and closes it.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		mAdapter.swapCursor(null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Relies on the map_list_item root being a LinearLayout whose second child holds the name.
		LinearLayout row = (LinearLayout) info.targetView;
		// Map name is the second child of the LinearLayout
		TextView nameView = (TextView) row.getChildAt(1);
		menu.setHeaderTitle(nameView.getText());
		menu.add(0, DELETE_ID, 0, R.string.map_list_view_deleteMapText);
		menu.add(0, MODIFY_ID, 0, R.string.edit_map_editMapText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		Log.d(TAG, "Long clicked on item with id: " + info.id);
		switch (item.getItemId()) {
			case DELETE_ID: {
				Log.v(TAG, "'Delete Map' selected from the context menu");
				// Delete map file
				deleteFile(String.valueOf(info.id));
				// Delete thumbnail file
				deleteFile(String.valueOf(info.id) + ".thumb");
				// Remove entries from SQLite database
				getContentResolver().delete(
						MapsContentProvider.MAPS_URI,
						"_id",
						new String[] { String.valueOf(info.id) });
				// Reference points belong to a map through map_rowID, so they are removed with it.
				getContentResolver().delete(
						MapsContentProvider.REF_POINTS_URI,
						"map_rowID",
						new String[] { String.valueOf(info.id) });
				break;
			}
			case MODIFY_ID: {
				Log.v(TAG, "'Edit Map' selected from the context menu");
				// Switch Activity to existing map
				Intent i = new Intent(this, EditMap.class);
				i.putExtra("_id", info.id);
				startActivity(i);
				break;
			}
			default: {
				result = super.onContextItemSelected(item);
				break;
			}
		}
		return result;
	}

	private class MyCursorAdapter extends CursorAdapter {
		/**
		 * Read once when the adapter is built, so a theme change applies only when the activity is
		 * created again.
		 */
		boolean darkTheme = false;
		private LayoutInflater mInflator;

		public MyCursorAdapter(Context context, Cursor c, int flags) {
			super(context, c, flags);
			mInflator = LayoutInflater.from(context);
			darkTheme = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.getBoolean(getString(R.string.SETTINGS_KEY_DARK_THEME),
							false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (cursor != null) {
				ViewHolder viewHolder = (ViewHolder) view.getTag();
				InputStream thumbnail = null;

				try {
					// Try to set the thumbnail image if one exists
					long _id = cursor.getLong(cursor
							.getColumnIndexOrThrow("_id"));
					// The thumbnail file name is the row ID plus ".thumb", as in the delete
					// handler.
					thumbnail = openFileInput(String.valueOf(_id) + ".thumb");
					viewHolder.icon
							.setImageBitmap(BitmapFactory
									.decodeStream(thumbnail));
				} catch (FileNotFoundException fnf) {
					// If there is no thumbnail, use default image
					if (darkTheme) {
						viewHolder.icon
								.setImageResource(R.drawable.ic_list_map_dark);
					} else {
						viewHolder.icon
								.setImageResource(R.drawable.ic_list_map_light);
					}
				} finally {
					// Closes the stream whether decoding succeeded or no file was found.
					try {
						if (thumbnail != null) {
							thumbnail.close();
						}
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
				viewHolder.name.setText(cursor.getString(cursor
						.getColumnIndexOrThrow("name")));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Inflated without a parent; the list attaches the row itself.
			View v = mInflator.inflate(R.layout.map_list_item, null);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.icon = v.findViewById(R.id.map_list_item_icon);
			viewHolder.name = v.findViewById(R.id.map_list_item_text);
			v.setTag(viewHolder);
			return v;
		}

		/**
		 * Holds the views found once in newView so that bindView can skip findViewById on recycled
		 * rows.
		 */
		class ViewHolder {
			ImageView icon;
			TextView name;
		}
	}
}
