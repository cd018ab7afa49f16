/*
 * Dialog-styled screen that creates, edits or deletes a map reference point, which ties a
 * crosshair pixel on a map bitmap to a latitude and longitude. onCreate reads the crosshair pixel
 * and row IDs from the starting intent, loads stored coordinates when an existing point is edited,
 * and registers a local broadcast receiver that receives GPS fixes as [latitude, longitude,
 * accuracy] arrays. Coordinates come from the typed fields, or from the latest fix while "use GPS"
 * is checked. The positive button validates them and inserts or updates the row, and the negative
 * button deletes an existing point. The static latitude, longitude and accuracy values are shared
 * by the receiver, the click handler and the field helpers, with 91, 181 and -1 meaning "no value
 * yet".
 */
package com.zenlavan.mymaps.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.providers.MapsContentProvider;

/**
 * One click listener serves the GPS checkbox, the bitmap-coordinates checkbox and both buttons.
 */
public class LocationDialog extends Activity implements View.OnClickListener {
	// Used as identifiers for inbound and outbound intents
	public static final String CROSSHAIR_COORD_KEY = "pixel";
	public static final String GPS_COORD_KEY = "gps";
	public static final String ORIENTATION_KEY = "orientation";
	public static final String MAP_ROWID_KEY = "map_rowID";
	public static final String POINT_ROWID_KEY = "rowID";

	public static final String GPS_INTENT_FILTER = "org.zenlavan.mymaps.GET_GPS_COORDS";
	public static final String ORIENTATION_CHANGE_INTENT_FILTER = "org.zenlavan.mymaps.ORIENTATION_CHANGE";
	/**
	 * Result code returned only when "change bitmap coords" is checked; the result intent carries
	 * the point's row ID so the caller can ask for a new pixel.
	 */
	public static final int RESULT_NEED_BITMAP_COORDS = RESULT_FIRST_USER;

	/**
	 * These static values outlive the activity instance, so after the activity is recreated the
	 * last fix or typed values are still present.
	 */
	static double latitude;
	static double longitude;
	static double accuracy;
	/**
	 * Out-of-range start values; they are replaced only when an existing point is loaded in
	 * onCreate.
	 */
	static double savedLatitude = 91.0;
	static double savedLongitude = 181.0;
	EditText latField = null;
	EditText longField = null;
	TextView accuracyLabel = null;
	CheckBox useGPS = null;
	CheckBox changeBitmapCoords = null;
	LinearLayout extraOptions = null;
	Button positiveButton = null;
	Button negativeButton = null;
	private BroadcastReceiver br = null;
	/**
	 * Stays at (0,0) if the starting intent carries no pixel array.
	 */
	Point crosshair_location = new Point();
	long map_rowID = 0;
	/**
	 * A value of 0 or less means a new point is being created.
	 */
	long refPoint_rowID = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// default values
		if (savedInstanceState == null) {
			latitude = 91.0;
			longitude = 181.0;
			accuracy = -1.0;
		}

		Log.d(MyMaps.TAG, "LocationDialog created");

		// The theme must be set before super.onCreate and setContentView so the inflated views use
		// it.
		setupTheme();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.location_dialog);

		positiveButton = findViewById(R.id.location_dialog_PositiveButton);
		positiveButton.setOnClickListener(this);

		negativeButton = findViewById(R.id.location_dialog_NegativeButton);
		negativeButton.setOnClickListener(this);

		latField = findViewById(R.id.location_dialog_latEntry);
		longField = findViewById(R.id.location_dialog_longEntry);

		accuracyLabel = findViewById(R.id.location_dialog_accuracyLabel);

		useGPS = findViewById(R.id.location_dialog_UseLocationCheckbox);
		useGPS.setOnClickListener(this);

		changeBitmapCoords = findViewById(R.id.location_dialog_ChangeCoordsCheckbox);
		changeBitmapCoords.setOnClickListener(this);

		extraOptions = findViewById(R.id.location_dialog_extraOptions);

		// Set divider color to user defined dialogDividerColor
		View div = findViewById(R.id.location_dialog_divider);
		// Resolves the divider colour from the current theme, falling back to red when the
		// attribute is absent.
		TypedArray a = obtainStyledAttributes(new int[] { R.attr.dialogDividerColor });
		div.setBackgroundColor(a.getColor(0, Color.RED)); // RED if not found

		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Expects index 0 latitude, 1 longitude, 2 accuracy in metres.
				double[] coord_values = intent.getExtras().getDoubleArray(GPS_COORD_KEY);
				// Every fix is kept, so ticking "use GPS" later shows it. The fields are only
				// overwritten while "use GPS" is checked, so typed values are kept.
				latitude = coord_values[0];
				longitude = coord_values[1];
				if (useGPS.isChecked())
					setCoordFieldsWithGPSInfo();
				// A negative accuracy from a fix is shown as "no accuracy", the same as having no
				// fix.
				accuracy = coord_values[2];
				updateAccuracyField();
			}
		};

		// Read the arguments passed with the starting Intent
		Bundle bundle_in = getIntent().getExtras();
		int[] crosshair_pixel = bundle_in.getIntArray(CROSSHAIR_COORD_KEY);
		if (crosshair_pixel != null)
			crosshair_location.set(crosshair_pixel[0], crosshair_pixel[1]);
		map_rowID = bundle_in.getLong(MAP_ROWID_KEY);
		// Defaults to 0 when absent, which selects the new-point branch below.
		refPoint_rowID = bundle_in.getLong(POINT_ROWID_KEY, 0);

		// Only checked when assertions are enabled; at least one row ID must be positive.
		assert ((map_rowID > 0) || (refPoint_rowID > 0));

		Log.d(MyMaps.TAG, "Location Dialog started with reference point: "
				+ refPoint_rowID);

		// New point: Create/Cancel labels and the extra options are hidden.
		if (refPoint_rowID <= 0) {
			// New point
			positiveButton.setText(getString(R.string.location_dialog_CreateLabel));
			negativeButton.setText(getString(R.string.location_dialog_CancelLabel));
			extraOptions.setVisibility(View.GONE);
		} else {
			// Existing reference point, load its saved coordinates
			Cursor c = getContentResolver().query(
							MapsContentProvider.REF_POINTS_URI,
							new String[] { "gps_x",
								"gps_y" }, "_id",
								new String[] { String.valueOf(refPoint_rowID) }, null);
			// Assumes the query returned a row for this ID.
			c.moveToFirst();

			// gps_x holds longitude and gps_y latitude, matching how onClick writes them.
			savedLongitude = c.getDouble(c
					.getColumnIndexOrThrow("gps_x"));
			savedLatitude = c.getDouble(c
					.getColumnIndexOrThrow("gps_y"));
			c.close();

			setCoordFieldsWithSavedInfo();
		}

		// MyMaps.onCreate sets this static manager, so it must have run in this process before
		// this dialog starts.
		MyMaps.broadcastManager.registerReceiver(br, new IntentFilter(GPS_INTENT_FILTER));
	}

	// Called from onCreate to set the correct theme depending on the user's
	// choice
	private void setupTheme() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean darkTheme = prefs.getBoolean(getString(R.string.SETTINGS_KEY_DARK_THEME), false);

		if (darkTheme) {
			setTheme(R.style.MyDarkDialog_NoTitle);
		} else {
			setTheme(R.style.MyLightDialog_NoTitle);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Matches the registration at the end of onCreate.
		if (br != null) MyMaps.broadcastManager.unregisterReceiver(br);
		Log.d(MyMaps.TAG, "LocationDialog destroyed");
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// The superclass restores the checkbox and text, but the fields' enabled and focusable
		// state is applied again here.
		super.onRestoreInstanceState(savedInstanceState);

		if (useGPS.isChecked()) {
			Log.d(MyMaps.TAG, "checked");
			latField.setEnabled(false);
			latField.setFocusable(false);
			longField.setEnabled(false);
			longField.setFocusable(false);
		}

		// Same labels as onCreate for a new point; an existing point gets Save/Delete and the
		// extra options.
		if (refPoint_rowID <= 0) {
			// New point
			positiveButton.setText(getString(R.string.location_dialog_CreateLabel));
			negativeButton.setText(getString(R.string.location_dialog_CancelLabel));
			extraOptions.setVisibility(View.GONE);
		} else {
			// Existing reference point, "Save" and "Delete" with extra options
			positiveButton.setText(getString(R.string.location_dialog_SaveLabel));
			negativeButton.setText(getString(R.string.location_dialog_DeleteLabel));
			extraOptions.setVisibility(View.VISIBLE);
		}

		// accuracy is static, so the label shows the value kept from before recreation.
		updateAccuracyField();
	}

	/** OnClickListener implementation */
	@Override
	public void onClick(View v) {

		// Clicks on changeBitmapCoords have no case; its checked state is read only when saving.
		switch (v.getId()) {
			case R.id.location_dialog_UseLocationCheckbox: {
				// The checkbox has already toggled when onClick runs, so this is the new state.
				boolean checked = useGPS.isChecked();
				latField.setFocusable(!checked);
				longField.setFocusable(!checked);
				latField.setFocusableInTouchMode(!checked);
				longField.setFocusableInTouchMode(!checked);
				latField.setEnabled(!checked);
				longField.setEnabled(!checked);

				if (checked) {
					setCoordFieldsWithGPSInfo();
					Toast.makeText(getApplicationContext(),
							R.string.location_dialog_accuracyInfo,
							Toast.LENGTH_LONG).show();
				} else {
					// Unticking GPS restores the stored coordinates of an existing point, or
					// clears the fields for a new one.
					if (refPoint_rowID > 0) {
						setCoordFieldsWithSavedInfo();
					} else {
						latField.requestFocus();
						latField.setText("");
						longField.setText("");
					}
				}
				break;
			}
			case R.id.location_dialog_PositiveButton: {
				if (useGPS.isChecked()) {
					// A negative accuracy means no fix has arrived, so latitude and longitude may
					// still be 91/181.
					if (accuracy < 0.0) {
						Toast.makeText(getApplicationContext(),
								R.string.location_dialog_noAccuracySave,
								Toast.LENGTH_SHORT).show();
						return;
					}
				} else {
					try {
						// Double.valueOf throws NumberFormatException on empty or non-numeric
						// text.
						latitude = Double.valueOf(latField.getText().toString());
						longitude = Double.valueOf(longField.getText().toString());

						// Allowed coord ranges: -90->90 & -180->180
						if (latitude > 90.0 || latitude < -90.0 || longitude > 180.0
								|| longitude < -180.0) {
							// Out-of-range values reuse the parse-error path; for example "95" as
							// latitude shows the bad-input toast, while "-90" is accepted.
							throw new NumberFormatException(
									"Outside of GPS coordinate range");
						}
					} catch (NumberFormatException nfe) {
						Toast.makeText(getApplicationContext(),
								R.string.location_dialog_badInput,
								Toast.LENGTH_SHORT).show();
						return;
					}
					// Typed coordinates are stored with accuracy -1, meaning "no accuracy".
					accuracy = -1.0;
				}

				if (refPoint_rowID <= 0) {
					// New reference point
					ContentValues cv = new ContentValues();
					// Only a new point stores the map row ID and crosshair pixel; updates below
					// change coordinates and accuracy only.
					cv.put("map_rowID", map_rowID);
					cv.put("bitmap_x", crosshair_location.x);
					cv.put("bitmap_y", crosshair_location.y);
					cv.put("gps_x", longitude);
					cv.put("gps_y", latitude);
					cv.put("accuracy", accuracy);

					// Insert new entry
					getContentResolver().insert(MapsContentProvider.REF_POINTS_URI, cv);
				} else {
					// Update existing reference point
					ContentValues cv = new ContentValues();
					cv.put("gps_x", longitude);
					cv.put("gps_y", latitude);
					cv.put("accuracy", accuracy);

					int rowsUpdated = getContentResolver().update(
							MapsContentProvider.REF_POINTS_URI, cv,
							"_id",
							new String[] { String.valueOf(refPoint_rowID) });
					// A failed update is reported, but the dialog still closes below.
					if (rowsUpdated <= 0) {
						Log
								.e(
										MyMaps.TAG,
										"LocationDialog: Unable to update SQLite entry for this reference point for map with rowID: "
												+ refPoint_rowID);
						Toast.makeText(
								getApplicationContext(),
								"Error occured, unable to update reference point.",
								Toast.LENGTH_SHORT).show();
					}

				}
				// Request new bitmap coordinates if asked for, then close the Activity
				if (changeBitmapCoords.isChecked()) {
					// Without this, the activity finishes with the default result code.
					Intent i = new Intent().putExtra(POINT_ROWID_KEY, refPoint_rowID);
					setResult(RESULT_NEED_BITMAP_COORDS, i);
				}
				finish();
				break;
			}
			case R.id.location_dialog_NegativeButton: {
				// For a new point the negative button only cancels.
				if (refPoint_rowID > 0) {
					// Delete reference point
					getContentResolver().delete(
							MapsContentProvider.REF_POINTS_URI,
							"_id",
							new String[] { String.valueOf(refPoint_rowID) });
				}
				finish();
				break;
			}
		}
	}

	private void setCoordFieldsWithGPSInfo() {
		// The start values 91 and 181 fail these bounds, so a missing fix shows empty fields; for
		// example latitude 91.0 gives "".
		if (latitude <= 90.0) {
			latField.setText(String.valueOf(latitude));
		} else {
			latField.setText("");
		}

		if (longitude <= 180.0) {
			longField.setText(String.valueOf(longitude));
		} else {
			longField.setText("");
		}
	}

	private void setCoordFieldsWithSavedInfo() {
		latField.setText(String.valueOf(savedLatitude));
		longField.setText(String.valueOf(savedLongitude));
	}

	// accuracy = <0.0 means no accuracy information is available
	private void updateAccuracyField() {
		if (accuracy < 0.0) {
			accuracyLabel.setText(getString(R.string.location_dialog_noAccuracyLabel));
		} else {
			// For accuracy 12.5 the label becomes the localized prefix followed by "12.5m".
			accuracyLabel
					.setText(getString(R.string.location_dialog_accuracyLabel)
							+ accuracy + "m");
		}
	}
}
