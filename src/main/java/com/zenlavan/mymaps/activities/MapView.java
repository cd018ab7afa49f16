/*
 * Shows one stored map image as a pannable canvas with its reference point markers, a crosshair
 * for placing points and the current GPS position. onCreate reads the map row, the image file
 * named by the row id and the display preferences, then loadPoints fills the parallel point arrays
 * and fits one pixel-from-coordinate line per axis. GPS fixes and LocationDialog results feed
 * lastFix and the point arrays, and MapCanvas redraws from them. Crosshair mode is toggled by
 * setCrosshairMode and decides whether the positive action adds a point through LocationDialog or
 * moves the point in movePointId.
 */
package com.zenlavan.mymaps.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.actionbar.MyActionBarActivity;
import com.zenlavan.mymaps.providers.MapsContentProvider;

import java.io.FileNotFoundException;

/**
 * Shows a map's image with its reference points, places new points in crosshair mode and draws
 * the GPS location on the map. The view is built in code.
 */
public class MapView extends MyActionBarActivity implements LocationListener
{
	/**
	 * Request code for every LocationDialog launch; onActivityResult reloads points whatever the
	 * request code.
	 */
	private static final int ACTIVITY_LOCATION_DIALOG = 0;

	/**
	 * Row id from the intent's "_id" extra; the map's image file is named by this id in the app's
	 * files directory.
	 */
	private long mapId;
	private String mapName;
	/**
	 * Stays null when onCreate returns early for a missing image file.
	 */
	private MapCanvas mapCanvas;

	// Reference points of the map: row id, bitmap pixel and GPS coordinates
	private long[] pointIds = new long[0];
	/**
	 * Index i of pointIds, pointPixels and pointCoords describes the same point; each pixel is {x,
	 * y} and each coordinate is {longitude, latitude}, so index 0 pairs longitude with x and index
	 * 1 pairs latitude with y.
	 */
	private int[][] pointPixels = new int[0][];
	private double[][] pointCoords = new double[0][];
	/** Pixel x from longitude and pixel y from latitude, as {slope, intercept}; null with too few points */
	private double[] fitX;
	/**
	 * Both fits must be non-null for locationPixel to place the location marker.
	 */
	private double[] fitY;

	/**
	 * The most recent GPS fix; null until the first onLocationChanged.
	 */
	private Location lastFix = null;
	private boolean crosshairMode = false;
	/** The point that crosshair mode places again; 0 places a new point */
	private long movePointId = 0;

	private boolean gpsEnabled;
	/**
	 * Minimum time in milliseconds between GPS updates, parsed from a string preference with
	 * "5000" as default.
	 */
	private long gpsRefresh;
	private boolean debugEnabled;
	private boolean refMarkersVisible;
	/**
	 * Stays null when onCreate returns early, which is why onStop checks it.
	 */
	private LocationManager locationManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The theme and action items are set up before super.onCreate so they apply when the
		// activity is built.
		setupTheme();

		super.onCreate(savedInstanceState);

		// A missing extra gives 0, which then names neither a row nor a file.
		mapId = getIntent().getLongExtra("_id", 0);

		Cursor c = getContentResolver().query(MapsContentProvider.MAPS_URI, new String[] { "name" }, "_id", new String[] { String.valueOf(mapId) }, null);
		c.moveToFirst();
		mapName = c.getString(c.getColumnIndexOrThrow("name"));
		c.close();

		Bitmap map;
		try
		{
			// Opening the file can throw, but a file that exists and is not an image decodes to
			// null, which MapCanvas.onDraw tolerates by drawing only the markers.
			map = BitmapFactory.decodeStream(openFileInput(String.valueOf(mapId)));
		}
		catch (FileNotFoundException e)
		{
			Toast.makeText(getApplicationContext(), R.string.map_list_view_missingResource, Toast.LENGTH_LONG).show();
			// The activity ends here, before mapCanvas and locationManager are set.
			finish();
			return;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		gpsEnabled = prefs.getBoolean(getString(R.string.SETTINGS_KEY_GPS_ENABLED), true);
		// The preference is stored as a string, so it is parsed here; a non-numeric value would
		// throw NumberFormatException.
		gpsRefresh = Long.parseLong(prefs.getString(getString(R.string.SETTINGS_KEY_GPS_REFRESH), "5000"));
		debugEnabled = prefs.getBoolean(getString(R.string.SETTINGS_KEY_DEBUG_ENABLED), false);
		refMarkersVisible = prefs.getBoolean(getString(R.string.SETTINGS_KEY_REF_MARKERS_VISIBLE), true);

		mapCanvas = new MapCanvas(this, map,
				markerPaint(prefs, R.string.SETTINGS_KEY_REF_MARKER_COLOUR, "#FF0000"),
				Integer.parseInt(prefs.getString(getString(R.string.SETTINGS_KEY_REF_MARKER_SIZE), "5")),
				markerPaint(prefs, R.string.SETTINGS_KEY_LOCATION_MARKER_COLOUR, "#0000FF"),
				Integer.parseInt(prefs.getString(getString(R.string.SETTINGS_KEY_LOCATION_MARKER_SIZE), "10")));
		// mapCanvas must exist before setCrosshairMode and loadPoints, since both call
		// mapCanvas.invalidate().
		setContentView(mapCanvas);
		// Sets the map's name as title and shows the action items of the normal mode
		setCrosshairMode(false, 0);

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Points are loaded after mapCanvas is built, because loadPoints ends by invalidating it.
		loadPoints();
	}

	/**
	 * Builds an anti-aliased paint whose colour comes from a colour string preference, for example
	 * the default "#FF0000" gives opaque red.
	 */
	private Paint markerPaint(SharedPreferences prefs, int key, String defaultColour)
	{
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(Color.parseColor(prefs.getString(getString(key), defaultColour)));
		p.setStrokeWidth(2);
		return p;
	}

	private void setupTheme()
	{
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		final boolean darkTheme = sharedPreferences.getBoolean(getString(R.string.SETTINGS_KEY_DARK_THEME), false);
		final boolean smallTheme = sharedPreferences.getBoolean(getString(R.string.SETTINGS_KEY_SMALL_ACTIONBAR), false);

		// Each theme registers the same four action ids, only with icons matching the theme, so
		// onActionItemSelected never depends on the theme.
		if (darkTheme)
		{
			addActionItem(R.id.menu_add, R.drawable.ic_menu_plus_dark);
			addActionItem(R.id.menu_center, R.drawable.ic_menu_gps_dark);
			addActionItem(R.id.menu_positive, R.drawable.ic_menu_check_dark);
			addActionItem(R.id.menu_negative, R.drawable.ic_menu_cross_dark);
			setTheme(smallTheme ? R.style.MySmallDarkActionBarStyle : R.style.MyDarkActionBarStyle);
		}
		else
		{
			addActionItem(R.id.menu_add, R.drawable.ic_menu_plus_light);
			addActionItem(R.id.menu_center, R.drawable.ic_menu_gps_light);
			addActionItem(R.id.menu_positive, R.drawable.ic_menu_check_light);
			addActionItem(R.id.menu_negative, R.drawable.ic_menu_cross_light);
			setTheme(smallTheme ? R.style.MySmallLightActionBarStyle : R.style.MyLightActionBarStyle);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		if (!gpsEnabled)
		{
			return;
		}
		// A missing provider and a disabled provider get different toasts; only the missing case
		// skips the update request.
		if (locationManager.getProvider(LocationManager.GPS_PROVIDER) == null)
		{
			Toast.makeText(getApplicationContext(), R.string.map_view_NoGPSHardware, Toast.LENGTH_LONG).show();
			return;
		}
		if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{
			Toast.makeText(getApplicationContext(), R.string.map_view_NoGPS, Toast.LENGTH_LONG).show();
		}
		// Updates still arrive once the user switches GPS on
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, gpsRefresh, 0, this);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		if (locationManager != null)
		{
			// Pairs with requestLocationUpdates in onStart so no fixes arrive while the activity
			// is stopped.
			locationManager.removeUpdates(this);
		}
	}

	/** Reads the map's reference points and fits the pixel lines to their coordinates. */
	private void loadPoints()
	{
		Cursor c = getContentResolver().query(MapsContentProvider.REF_POINTS_URI,
				new String[] { "_id", "bitmap_x", "bitmap_y", "gps_x", "gps_y" }, "map_rowID",
				new String[] { String.valueOf(mapId) }, null);
		// The arrays are sized from the row count and filled in cursor order, so i stays within
		// bounds.
		int n = c.getCount();
		pointIds = new long[n];
		pointPixels = new int[n][];
		pointCoords = new double[n][];
		for (int i = 0; c.moveToNext(); i++)
		{
			pointIds[i] = c.getLong(0);
			pointPixels[i] = new int[] { c.getInt(1), c.getInt(2) };
			pointCoords[i] = new double[] { c.getDouble(3), c.getDouble(4) };
		}
		c.close();
		// Refitting after every reload keeps the location marker consistent with added, moved or
		// deleted points.
		fitX = fitLine(0);
		fitY = fitLine(1);
		mapCanvas.invalidate();
	}

	/**
	 * Least squares line from GPS coordinate to pixel along one axis (0: longitude to x, 1:
	 * latitude to y). Null when the points do not differ along that axis.
	 */
	private double[] fitLine(int axis)
	{
		int n = pointIds.length;
		// Sums for ordinary least squares with g as the coordinate and p as the pixel.
		double sumG = 0, sumP = 0, sumGG = 0, sumGP = 0;
		for (int i = 0; i < n; i++)
		{
			double g = pointCoords[i][axis];
			double p = pointPixels[i][axis];
			sumG += g;
			sumP += p;
			sumGG += g * g;
			sumGP += g * p;
		}
		// Equals n times the sum of squared deviations of g, so it is 0 when every point has the
		// same coordinate on this axis and also for 0 or 1 points. Example for longitudes 10 and
		// 12 at x 100 and 300: sums are 22, 400, 244 and 4600, the denominator is 2*244-22*22 = 4,
		// the slope is (9200-8800)/4 = 100 and the intercept is (400-2200)/2 = -900.
		double denominator = n * sumGG - sumG * sumG;
		if (n < 2 || denominator == 0)
		{
			return null;
		}
		double slope = (n * sumGP - sumG * sumP) / denominator;
		// Returned as {slope, intercept}, so pixel = slope * coordinate + intercept.
		return new double[] { slope, (sumP - slope * sumG) / n };
	}

	/** @return the map pixel of the last fix, or null without a fix or with too few points */
	private float[] locationPixel()
	{
		if (lastFix == null || fitX == null || fitY == null)
		{
			return null;
		}
		// With the fits from loadPoints' example, longitude 11 gives x = 100*11-900 = 200; for
		// latitudes 50 and 51 at y 200 and 100 the y fit is slope -100 and intercept 5200, so
		// latitude 50.5 gives y = 150.
		return new float[] { (float) (fitX[0] * lastFix.getLongitude() + fitX[1]),
				(float) (fitY[0] * lastFix.getLatitude() + fitY[1]) };
	}

	@Override
	public void onLocationChanged(Location location)
	{
		lastFix = location;
		// The array order is latitude, longitude, accuracy; a receiver reading it must use the
		// same order.
		MyMaps.broadcastManager.sendBroadcast(new Intent(LocationDialog.GPS_INTENT_FILTER).putExtra(
				LocationDialog.GPS_COORD_KEY,
				new double[] { location.getLatitude(), location.getLongitude(), location.getAccuracy() }));
		if (debugEnabled)
		{
			float[] pixel = locationPixel();
			Toast.makeText(getApplicationContext(), "GPS " + location.getLatitude() + ", " + location.getLongitude()
					+ (pixel == null ? "" : " -> pixel " + (int) pixel[0] + ", " + (int) pixel[1]), Toast.LENGTH_SHORT).show();
		}
		// Redraws so the location marker follows the new fix.
		mapCanvas.invalidate();
	}

	@Override
	public void onActionItemSelected(int id)
	{
		switch (id)
		{
		case R.id.menu_add:
			setCrosshairMode(true, 0);
			break;
		case R.id.menu_center:
			// lastFix is tested before pixel, so without a fix the no-fix toast wins even when
			// there are too few points.
			float[] pixel = locationPixel();
			if (lastFix == null)
			{
				Toast.makeText(getApplicationContext(), R.string.map_view_noGPSFix, Toast.LENGTH_SHORT).show();
			}
			else if (pixel == null)
			{
				Toast.makeText(getApplicationContext(), R.string.map_view_NotEnoughReferences, Toast.LENGTH_SHORT).show();
			}
			else
			{
				mapCanvas.centreOn(pixel[0], pixel[1]);
			}
			break;
		case R.id.menu_positive:
			// Read before setCrosshairMode(false, 0) clears movePointId, and in bitmap pixels, so
			// it does not depend on how far the map is panned.
			int[] crosshair = mapCanvas.crosshairPixel();
			// A positive id means a point sent back by LocationDialog for new pixel coordinates;
			// only its bitmap_x and bitmap_y change.
			if (movePointId > 0)
			{
				ContentValues cv = new ContentValues();
				cv.put("bitmap_x", crosshair[0]);
				cv.put("bitmap_y", crosshair[1]);
				getContentResolver().update(MapsContentProvider.REF_POINTS_URI, cv, "_id", new String[] { String.valueOf(movePointId) });
				loadPoints();
			}
			else
			{
				// For a new point the dialog receives the crosshair pixel and the map id and fills
				// in the coordinates itself.
				Intent i = new Intent(this, LocationDialog.class);
				i.putExtra(LocationDialog.CROSSHAIR_COORD_KEY, crosshair);
				i.putExtra(LocationDialog.MAP_ROWID_KEY, mapId);
				startActivityForResult(i, ACTIVITY_LOCATION_DIALOG);
			}
			// Leaves crosshair mode in both branches, which also resets movePointId to 0.
			setCrosshairMode(false, 0);
			break;
		case R.id.menu_negative:
			setCrosshairMode(false, 0);
			break;
		}
	}

	/**
	 * The only place that changes crosshairMode and movePointId, so the title, the visible action
	 * items and the drawn crosshair always agree with them.
	 */
	private void setCrosshairMode(boolean on, long pointId)
	{
		crosshairMode = on;
		movePointId = pointId;
		setTitle(on ? getString(R.string.map_view_CrosshairModeTitle) : mapName);
		setActionItemVisibility(R.id.menu_add, on ? View.GONE : View.VISIBLE);
		setActionItemVisibility(R.id.menu_center, on ? View.GONE : View.VISIBLE);
		setActionItemVisibility(R.id.menu_positive, on ? View.VISIBLE : View.GONE);
		setActionItemVisibility(R.id.menu_negative, on ? View.VISIBLE : View.GONE);
		mapCanvas.invalidate();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Points are reloaded on every return, since the dialog may have added, changed or deleted
		// one.
		loadPoints();
		if (resultCode == LocationDialog.RESULT_NEED_BITMAP_COORDS && data != null)
		{
			// The point named in the result is placed again: the next positive action updates that
			// row instead of opening a new dialog.
			setCrosshairMode(true, data.getLongExtra(LocationDialog.POINT_ROWID_KEY, 0));
		}
	}

	/** A tap on a reference point's marker opens LocationDialog for it. */
	private void onMapTapped(float x, float y, float radius)
	{
		// Taps are ignored while placing a point and while markers are hidden, so an invisible
		// marker cannot be tapped.
		if (crosshairMode || !refMarkersVisible)
		{
			return;
		}
		for (int i = 0; i < pointIds.length; i++)
		{
			// x, y and radius are bitmap pixels; the first point in load order within the radius
			// wins.
			if (Math.hypot(pointPixels[i][0] - x, pointPixels[i][1] - y) <= radius)
			{
				Log.d(MyMaps.TAG, "Reference point tapped: " + pointIds[i]);
				Intent intent = new Intent(this, LocationDialog.class);
				intent.putExtra(LocationDialog.POINT_ROWID_KEY, pointIds[i]);
				intent.putExtra(LocationDialog.MAP_ROWID_KEY, mapId);
				startActivityForResult(intent, ACTIVITY_LOCATION_DIALOG);
				return;
			}
		}
	}

	/** Draws the map at its pan offset, the markers and the crosshair; a drag pans the map. */
	private class MapCanvas extends View
	{
		/**
		 * May be null when the image file could not be decoded.
		 */
		private final Bitmap map;
		private final Paint refPaint;
		private final Paint locationPaint;
		private final int refSize;
		private final int locationSize;
		// Screen position of the map's top left corner
		private float offsetX = 0;
		private float offsetY = 0;
		/**
		 * lastX and lastY hold the previous touch position for panning; downX and downY hold where
		 * the gesture began, for tap detection.
		 */
		private float lastX, lastY, downX, downY;

		MapCanvas(Context context, Bitmap map, Paint refPaint, int refSize, Paint locationPaint, int locationSize)
		{
			super(context);
			this.map = map;
			this.refPaint = refPaint;
			this.refSize = refSize;
			this.locationPaint = locationPaint;
			this.locationSize = locationSize;
		}

		int[] crosshairPixel()
		{
			// Converts the screen centre to a bitmap pixel by removing the pan; for a 360 wide
			// view and offsetX 30, x is 180-30 = 150.
			return new int[] { (int) (getWidth() / 2 - offsetX), (int) (getHeight() / 2 - offsetY) };
		}

		void centreOn(float x, float y)
		{
			// Inverse of crosshairPixel: sets the offset so bitmap pixel (x, y) lands on the
			// screen centre.
			offsetX = getWidth() / 2 - x;
			offsetY = getHeight() / 2 - y;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas)
		{
			if (map != null)
			{
				// Drawn first so the markers and crosshair stay on top.
				canvas.drawBitmap(map, offsetX, offsetY, null);
			}
			if (refMarkersVisible)
			{
				for (int[] p : pointPixels)
				{
					// Markers are stored in bitmap pixels and shifted by the pan offset on every
					// draw.
					canvas.drawCircle(p[0] + offsetX, p[1] + offsetY, refSize, refPaint);
				}
			}
			float[] pixel = locationPixel();
			if (pixel != null)
			{
				canvas.drawCircle(pixel[0] + offsetX, pixel[1] + offsetY, locationSize, locationPaint);
			}
			if (crosshairMode)
			{
				// The centre uses integer division before conversion, matching crosshairPixel, so
				// the crosshair sits exactly on the pixel that gets saved.
				float cx = getWidth() / 2, cy = getHeight() / 2;
				// Two 40 pixel lines in the reference marker paint.
				canvas.drawLine(cx - 20, cy, cx + 20, cy, refPaint);
				canvas.drawLine(cx, cy - 20, cx, cy + 20, refPaint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Pans by the movement since the previous event, not since the press, so offsets
				// accumulate over the drag.
				offsetX += event.getX() - lastX;
				offsetY += event.getY() - lastY;
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				break;
			case MotionEvent.ACTION_UP:
				// Any gesture whose end lies less than 10 pixels from its start counts as a tap,
				// even if it moved in between.
				if (Math.hypot(event.getX() - downX, event.getY() - downY) < 10)
				{
					// The tap is converted to bitmap pixels and matched with a radius 10 larger
					// than the marker; with size 5 a tap at (52, 58) hits the marker at (50, 60),
					// which is about 2.8 away.
					onMapTapped(event.getX() - offsetX, event.getY() - offsetY, refSize + 10);
				}
				break;
			}
			// Returning true for every action keeps the MOVE and UP events of the gesture coming
			// to this view.
			return true;
		}
	}
}
