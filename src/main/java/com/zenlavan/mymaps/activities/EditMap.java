/*
 * Lets the user create a new map or edit an existing one: its name, notes and an imported image.
 * onCreate decides the mode from the "_id" extra and fills the fields from MapsContentProvider. A
 * pick from the import button or the thumbnail comes back through onActivityResult into
 * setThumbnail, which decodes a downscaled preview and remembers the source Uri. Saving writes
 * name and notes through the provider, then copies the picked image into app-private storage named
 * by the row id, with a PNG thumbnail beside it. The thumb bitmap and picked Uri are shared
 * between these steps and kept across recreation through the instance-state bundle.
 */
package com.zenlavan.mymaps.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.actionbar.MyActionBarActivity;
import com.zenlavan.mymaps.providers.MapsContentProvider;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class EditMap extends MyActionBarActivity implements View.OnClickListener, TextWatcher
{
	/**
	 * Request code passed to startActivityForResult in onClick and matched in onActivityResult.
	 */
	private static final int ACTIVITY_SELECT_IMAGE = 0;
	/**
	 * Bound for the longer side of the preview; getScaledSize keeps the aspect ratio, so the other
	 * side ends up no larger.
	 */
	private static final int THUMB_MAX_WIDTH = 100;
	private static final int THUMB_MAX_HEIGHT = 100;
	/**
	 * Suffix of the private file holding a map's thumbnail, e.g. row 7 keeps its image in file "7"
	 * and its thumbnail in "7.thumb".
	 */
	public static final String THUMB_EXTENSION = ".thumb";
	
	/**
	 * Source of the last pick that loaded; null means save leaves the stored image as it is.
	 */
	private Uri external_filename_path = null;
	/**
	 * The thumbnail of this screen; setThumbnail recycles the previous bitmap before replacing it.
	 */
	private Bitmap thumb = null;
	/**
	 * True when an existing row is open; it picks update over insert on save and skips the
	 * duplicate-name check.
	 */
	private boolean isEditing;
	/**
	 * Row of the map being edited, or the id returned by the insert for a new map; the image files
	 * on disk are named after it.
	 */
	private long rowId = 0;

	public void onCreate(Bundle savedInstanceState)
	{
		Log.v("MyMaps", "EditMap Activity created");
		// The theme has to be set before super.onCreate creates the window, otherwise it would not
		// apply to this screen.
		setupTheme();

		super.onCreate(savedInstanceState);
		
		isEditing = false;
		setContentView(R.layout.edit_map);

		// See if editing an existing map or creating a new one
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			rowId = extras.getLong("_id");
			// Only a positive id opens an existing map; a missing "_id" extra reads as 0 and keeps
			// create mode.
			if (rowId > 0)
			{
				isEditing = true;

				Cursor c = getContentResolver().query(MapsContentProvider.MAPS_URI, new String[] { "name", "notes" }, "_id", new String[] { String.valueOf(rowId) }, null);

				c.moveToFirst();
				String name = c.getString(c.getColumnIndexOrThrow("name"));
				String notes = c.getString(c.getColumnIndexOrThrow("notes"));
				c.close();

				EditText name_text = findViewById(R.id.edit_map_nameField);
				name_text.setText(name);

				EditText notes_text = findViewById(R.id.edit_map_notesField);
				notes_text.setText(notes);

				// From here on afterTextChanged keeps the title in step with the name field.
				setTitle(name);

				// Load thumbnail if it exists
				setThumbnail(null, rowId + THUMB_EXTENSION);
			}
		}

		// Both the button and the thumbnail open the image picker; see onClick.
		View button = findViewById(R.id.edit_map_importButton);
		button.setOnClickListener(this);

		View thumbnail = findViewById(R.id.edit_map_thumbnail);
		thumbnail.setOnClickListener(this);

		((EditText) findViewById(R.id.edit_map_nameField)).addTextChangedListener(this);
	}

	private void setupTheme()
	{
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		final boolean darkTheme = sharedPreferences.getBoolean(getString(R.string.SETTINGS_KEY_DARK_THEME), false);
		final boolean smallTheme = sharedPreferences.getBoolean(getString(R.string.SETTINGS_KEY_SMALL_ACTIONBAR), false);

		// Each combination of the two flags picks one of four styles, and the dark flag also picks
		// the dark save and cancel icons.
		if (darkTheme)
		{
			addActionItem(R.id.menu_save, R.drawable.ic_menu_save_dark);
			addActionItem(R.id.menu_cancel, R.drawable.ic_menu_cross_dark);

			if (smallTheme)
			{
				setTheme(R.style.MySmallDarkActionBarStyle);
			}
			else
			{
				setTheme(R.style.MyDarkActionBarStyle);
			}
		}
		else
		{
			addActionItem(R.id.menu_save, R.drawable.ic_menu_save_light);
			addActionItem(R.id.menu_cancel, R.drawable.ic_menu_cross_light);

			if (smallTheme)
			{
				setTheme(R.style.MySmallLightActionBarStyle);
			}
			else
			{
				setTheme(R.style.MyLightActionBarStyle);
			}
		}
	}

	protected void onDestroy()
	{
		Log.v("MyMaps", "EditMap Activity destroyed");
		super.onDestroy();
	}

	protected void onSaveInstanceState(Bundle outState)
	{
		// Kept so that recreating the screen, e.g. on rotation, loses neither the preview nor an
		// unsaved pick.
		outState.putParcelable("thumbnail", thumb);
		outState.putParcelable("uri", external_filename_path);
		
		super.onSaveInstanceState(outState);
	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// By now setContentView in onCreate has created the thumbnail view that receives the
		// restored bitmap.
		thumb = savedInstanceState.getParcelable("thumbnail");

		if (thumb != null)
		{
			ImageView v = findViewById(R.id.edit_map_thumbnail);
			v.setImageBitmap(thumb);
		}

		external_filename_path = savedInstanceState.getParcelable("uri");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// A picker that returns no data leaves the current pick and preview in place.
		if (data == null)
		{
			return;
		}

		switch (requestCode)
		{
		case ACTIVITY_SELECT_IMAGE:
			Uri picked = data.getData();
			Log.d("MyMaps", "Filepath of chosen file: " + picked);

			// A pick that can't be loaded is ignored, so the thumbnail shown and the file saved agree.
			if (setThumbnail(picked, null))
			{
				external_filename_path = picked;
			}

			break;
		}
	}

	@Override
	public void onActionItemSelected(int id)
	{
		switch (id)
		{
		case R.id.menu_save:
			EditText nameEditText = findViewById(R.id.edit_map_nameField);
			EditText notesEditText = findViewById(R.id.edit_map_notesField);

			String name = nameEditText.getText().toString();
			String notes = notesEditText.getText().toString();
			
			Log.v("MyMaps", "Save Button Pressed for map name: \"" + name +  "\"");

			// An empty name keeps the screen open; break skips the finish() below.
			if (name.equals(""))
			{
				Toast.makeText(getApplicationContext(), "Your map must have a name.", Toast.LENGTH_LONG).show();
				break;
			}

			boolean error = false;

			// Names are checked for duplicates only when creating; an update writes the name as
			// typed.
			if (!isEditing && doesMapNameExist(name))
			{
				Toast.makeText(getApplicationContext(), "Map with this name already exists.", Toast.LENGTH_LONG).show();
				break;
			}
			else if (isEditing)
			{
				// Update name and notes
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("notes", notes);
				
				int rows = getContentResolver().update(MapsContentProvider.MAPS_URI, cv, "_id", new String[] { String.valueOf(rowId) });
				
				// No rows modified, failed update
				if (rows > 0)
				{
					error = false;
				}
				else
				{
					error = true;
				}
			}
			else // Not editing, insert new map
			{
				ContentValues cv = new ContentValues();
				cv.put("name", name);
				cv.put("notes", notes);
				cv.put("matrix", "");

				Uri result = getContentResolver().insert(MapsContentProvider.MAPS_URI, cv);
				// The new row id is the last path segment of the returned Uri, e.g. a Uri ending
				// in /12 yields 12.
				rowId = Long.valueOf(result.getLastPathSegment());
				
				Log.i("MyMaps", result.getLastPathSegment());
			}

			if (!error)
			{
				// Without a new pick, save leaves the stored image and thumbnail untouched.
				if (external_filename_path != null)
				{
					// Image has been re-selected, replace old image with new image. It is copied to
					// "<row id>.new" first, so a failed copy leaves the old image and thumbnail.
					error = !copyImageResouce(external_filename_path, rowId + ".new");

					if (!error)
					{
						Log.v("MyMaps", "Old image file deleted. Replacing with new image.");
						// The old files are removed first so the renamed copy can take the bare
						// row-id name.
						deleteFile(String.valueOf(rowId));
						deleteFile(rowId + THUMB_EXTENSION);
						getFileStreamPath(rowId + ".new").renameTo(getFileStreamPath(String.valueOf(rowId)));

						// thumb is the preview built from the same pick, so it matches the new
						// image; a null thumb writes nothing.
						saveBitmapToDisk(thumb, rowId + THUMB_EXTENSION);
					}
					else
					{
						deleteFile(rowId + ".new");
					}
				}
			}

			if (error)
			{
				Toast.makeText(getApplicationContext(), "Error creating/editing map.", Toast.LENGTH_SHORT).show();
				// A new map's row was inserted already, so another save updates it.
				isEditing = true;
				break;
			}
			else
			{
				if (isEditing)
				{
					Toast.makeText(getApplicationContext(), "Successfully edited \"" + name + "\".", Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(getApplicationContext(), "Successfully created \"" + name + "\".", Toast.LENGTH_LONG).show();
				}
			}

			finish();
			break;

		// Cancel writes nothing; unsaved edits and picks are dropped.
		case R.id.menu_cancel:
			Log.v("MyMaps", "Cancel Button Pressed");
			finish();
			break;
		}
	}

	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.edit_map_thumbnail:
		case R.id.edit_map_importButton:
			Log.v("MyMaps", "Pick Map Button Pressed");
			// ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for an image whose content can be
			// opened as a stream.
			Intent i = new Intent(Intent.ACTION_GET_CONTENT);
			i.setType("image/*");
			i.addCategory(Intent.CATEGORY_OPENABLE);
			startActivityForResult(i, ACTIVITY_SELECT_IMAGE);
			break;
		}
	}

	/**
	 * Writes bmap as a PNG into app-private storage, where the quality argument has no effect.
	 * Failures are only logged, so the caller can't tell whether the thumbnail was written.
	 */
	private void saveBitmapToDisk(Bitmap bmap, String filename)
	{
		if (bmap == null)
		{
			return;
		}

		FileOutputStream fos = null;

		try
		{
			fos = openFileOutput(filename, Context.MODE_PRIVATE);
			bmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fos != null)
				{
					fos.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/** @return whether the name already exists */
	private boolean doesMapNameExist(String map_name)
	{
		// Any row counted in the cursor means the name is taken; a null cursor counts as no match.
		Cursor c = getContentResolver().query(MapsContentProvider.MAPS_URI, new String[] { "_id" }, "name", new String[] { map_name }, null);

		// No data
		if (c == null)
		{
			return false;
		}

		// Instance found
		if (c.getCount() != 0)
		{
			c.close();
			return true;
		}

		// Resource does not exist
		c.close();
		return false;
	}

	/** Copies the external resource (referenced by src) to an internal resource named by dst */
	private boolean copyImageResouce(Uri src, String dst_filename)
	{
		boolean error = false;

		Log.v("MyMaps", "Saving image to internal resource: " + dst_filename);

		InputStream is = null;
		FileOutputStream os = null;

		try
		{
			is = getInputStreamFromUri(src);
			os = openFileOutput(dst_filename, Context.MODE_PRIVATE);

			// Copies in 1 KB chunks until read returns -1 at the end of the stream.
			byte[] buff = new byte[1024];
			int len;

			while ((len = is.read(buff)) > 0)
			{
				os.write(buff, 0, len);
			}
		}
		catch (FileNotFoundException e)
		{
			// Source or destination could not be opened
			Log.e("MyMaps", "FileNotFoundException");
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), "Could not import selected file.", Toast.LENGTH_LONG).show();
			error = true;
		}
		catch (IOException e)
		{
			// A failed read or write can leave a partial dst file, which the save path deletes
			// when this returns false.
			Toast.makeText(getApplicationContext(), "IOException: EditMap->When opening for writing", Toast.LENGTH_LONG).show();
			Log.e("MyMaps", "IOException: EditMap->When opening for writing" + e.getMessage());
			error = true;
		}
		finally
		{
			// A failure while closing is logged but does not change the returned result.
			try
			{
				if (is != null)
				{
					is.close();
				}
				if (os != null)
				{
					os.close();
				}
			}
			catch (IOException e)
			{
				Log.w("MyMaps", "Failed to close Input/Output Stream");
				e.printStackTrace();
			}
		}

		// Return true if no errors
		return !error;
	}

	/**
	 * Decodes either a picked Uri (path) or a saved thumbnail file (filename), retrying on
	 * OutOfMemoryError with inSampleSize doubling each pass (1, 2, 4, ...), so a 4000-pixel-wide
	 * image decoded at 4 comes out 1000 wide. Returns false when the source can't be opened or
	 * decoded, leaving thumb as it was.
	 */
	private boolean setThumbnail(Uri path, String filename)
	{
		assert path != null || filename != null;

		InputStream is = null;
		Bitmap icon = null;
		boolean decodedSuccesfully = true;
		boolean scaleToMemory = false;
		BitmapFactory.Options opts = new BitmapFactory.Options();

		int i = 0;
		do
		{
			Log.d("MyMaps", "Image Scale Factor (to fit in memory): 2^" + i);
			
			decodedSuccesfully = true;
			// The post-increment makes the next attempt use twice this factor.
			opts.inSampleSize = (int) Math.pow(2, i++);

			try
			{
				if (path != null)
				{
					is = getInputStreamFromUri(path);
				}
				else
				{
					// A file opened by name is a saved thumbnail that is already small, so no
					// rescale follows.
					scaleToMemory = true;
					is = openFileInput(filename);
				}

				icon = BitmapFactory.decodeStream(is, null, opts);
			}
			catch (FileNotFoundException e)
			{
				// Returning here still runs the finally block, which closes any stream that was
				// opened.
				return false; // File not found so, don't retry
			}
			catch (OutOfMemoryError e)
			{
				Log.w("MyMaps", "OutOfMemoryError exception caught, file too large");

				// Set boolean and return to top of loop
				decodedSuccesfully = false;
			}
			finally
			{
				try
				{
					if (is != null)
					{
						is.close();
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		while (!decodedSuccesfully);

		// decodeStream yields null for data it can't decode.
		if (icon == null)
		{
			Log.e("MyMaps", "Could not load selected image, ignoring");
			Toast.makeText(getApplicationContext(), "Could not load selected image", Toast.LENGTH_LONG).show();

			return false;
		}
		else if (thumb != null)
		{
			// The old thumbnail is released only once a new bitmap has been decoded.
			thumb.recycle();
		}

		if (scaleToMemory)
		{
			// Saved thumbnail, already scaled
			thumb = icon;
		}
		else
		{
			// Scale the picked image down to a thumbnail
			PointF scaled = getScaledSize(THUMB_MAX_WIDTH, THUMB_MAX_HEIGHT, icon.getWidth(), icon.getHeight());
			// E.g. a 400x300 pick becomes a 100x75 thumbnail.
			thumb = Bitmap.createScaledBitmap(icon, (int) scaled.x, (int) scaled.y, true);
			// An image that already fits comes back as the very same bitmap, which is kept.
			if (icon != thumb)
			{
				icon.recycle();
			}
		}

		ImageView v = findViewById(R.id.edit_map_thumbnail);
		v.setImageBitmap(thumb);

		return true;
	}

	/**
	 * Fits width x height within the bounds while keeping the ratio, scaling by the longer side:
	 * 400x300 in 100x100 gives scale 0.25, so 100x75; 50x80 already fits and is returned
	 * unchanged. Equal sides take the height branch.
	 */
	private PointF getScaledSize(int max_width, int max_height, int width, int height)
	{
		// Keeps the original size when it already fits
		PointF s = new PointF(width, height);

		if (width > height)
		{
			if (width > max_width)
			{
				float scale = (float) max_width / width;
				s.x = width * scale;
				s.y = height * scale;
			}
		}
		else
		{
			if (height > max_height)
			{
				float scale = (float) max_height / height;
				s.x = width * scale;
				s.y = height * scale;
			}
		}

		Log.d("MyMaps", "Width: " + s.x + " Height: " + s.y);

		return s;
	}
	
	/**
	 * Any Uri whose text starts with "http", which includes https, is fetched over the network;
	 * anything else goes through the ContentResolver.
	 */
	private InputStream getInputStreamFromUri(Uri path) throws FileNotFoundException
	{
		if (path.toString().startsWith("http"))
		{
			return getInputStreamFromUrl(path.toString());
		}
		else
		{
			return getContentResolver().openInputStream(path);
		}
	}
	
	/**
	 * Any failure during the request is logged and turned into FileNotFoundException, so callers
	 * treat an unreachable URL like a missing file.
	 */
	public static InputStream getInputStreamFromUrl(String url) throws FileNotFoundException
	{
		try
		{
			HttpGet httpGet = new HttpGet(url);
			HttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpGet);
			
			return response.getEntity().getContent();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	
		throw new FileNotFoundException();
	}

	/**
	 * Keeps the title in step with the name field as the user types.
	 */
	public void afterTextChanged(Editable s)
	{
		setTitle(s);
	}

	/**
	 * This callback and onTextChanged are part of TextWatcher but do nothing here.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}
