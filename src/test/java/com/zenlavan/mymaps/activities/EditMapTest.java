/*
 * Exercises EditMap under Robolectric through its own widgets: it is opened by the intent that
 * MyMaps' add button starts, fields are typed, an image pick is answered with a result and the
 * save or cancel action is clicked. Results are checked through toasts, whether the activity
 * finishes, the provider's maps rows and the files in the files directory named by the row id and
 * by the row id plus ".thumb". Pickable images are solid green PNGs, so their bytes and sizes are
 * known exactly.
 */
package com.zenlavan.mymaps.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zenlavan.mymaps.R;
import com.zenlavan.mymaps.providers.MapsContentProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditMapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Encodes a solid green bitmap of the given size; the bytes are compared byte for byte with
	 * the stored image.
	 */
	private static byte[] png(int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.GREEN);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	/**
	 * Writes the content into the cache directory and returns a file URI for it, like a document
	 * picker's answer.
	 */
	private Uri file(String name, byte[] content) throws Exception {
		File f = new File(app.getCacheDir(), name);
		Files.write(f.toPath(), content);
		return Uri.fromFile(f);
	}

	/** EditMap as MyMaps' add button opens it. */
	private EditMap openNew() throws Exception {
		Activity list = Robolectric.buildActivity(MyMaps.class).setup().get();
		list.findViewById(R.id.menu_add).performClick();
		// Building from the intent MyMaps actually started also checks that the add button starts
		// EditMap.
		return Robolectric.buildActivity(EditMap.class, shadowOf(list).getNextStartedActivity()).setup().get();
	}

	private static void type(Activity a, int field, String text) {
		((EditText) a.findViewById(field)).setText(text);
	}

	/** Taps the import button and hands back the picked URI as the picker would. */
	private static void pick(EditMap a, Uri uri) {
		a.findViewById(R.id.edit_map_importButton).performClick();
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
		// The picked image arrives as the data URI of an OK result, in reply to the intent the
		// import button started.
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
	}

	private static void save(EditMap a) {
		a.findViewById(R.id.menu_save).performClick();
	}

	private long rowOf(String name) {
		Cursor c = app.getContentResolver().query(MapsContentProvider.MAPS_URI, new String[] { "_id" }, "name", new String[] { name }, null);
		// Fails the test when no map has that name, instead of reading an empty cursor.
		assertTrue(c.moveToFirst());
		return c.getLong(0);
	}

	private File stored(String name) {
		return new File(app.getFilesDir(), name);
	}

	/** The map's image is the picked file and its thumbnail has the given size. */
	private void assertStored(String name, byte[] image, int thumbWidth, int thumbHeight) throws Exception {
		long id = rowOf(name);
		// The stored image must be the picked file's exact bytes.
		assertArrayEquals(image, Files.readAllBytes(stored(String.valueOf(id)).toPath()));
		Bitmap thumb = BitmapFactory.decodeFile(stored(id + ".thumb").getPath());
		assertEquals(thumbWidth, thumb.getWidth());
		assertEquals(thumbHeight, thumb.getHeight());
	}

	@Test
	public void createsAMapFromASmallImageWithItsThumbnail() throws Exception {
		byte[] image = png(50, 40);
		EditMap a = openNew();
		type(a, R.id.edit_map_nameField, "Banana beach");
		type(a, R.id.edit_map_notesField, "sandy");
		assertEquals("Banana beach", ((TextView) a.findViewById(R.id.actionbar_title)).getText().toString());
		pick(a, file("small.png", image));
		View screen = a.getWindow().getDecorView();
		// Drawing the whole window after the pick makes the picked image go through layout and
		// rendering before saving.
		screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
		save(a);

		assertEquals("Successfully created \"Banana beach\".", ShadowToast.getTextOfLatestToast());
		assertTrue(a.isFinishing());
		// A 50 by 40 image keeps its size as thumbnail.
		assertStored("Banana beach", image, 50, 40);
	}

	@Test
	public void readsAnHttpImageAndScalesItsThumbnailIntoTheBox() throws Exception {
		byte[] image = png(400, 300);
		// Port 0 lets the system choose a free port, read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/map.png", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(image);
			}
		});
		server.start();
		try {
			EditMap a = openNew();
			type(a, R.id.edit_map_nameField, "Web");
			pick(a, Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/map.png"));
			save(a);
		} finally {
			// Stopped in finally, so a failed step does not leave the server running.
			server.stop(0);
		}
		// The 400 by 300 image gets a 100 by 75 thumbnail: both sides divided by 4, so the aspect
		// ratio is kept.
		assertStored("Web", image, 100, 75);
	}

	@Test
	public void anUnreadablePickIsIgnoredAndNoImageIsSaved() throws Exception {
		EditMap first = openNew();
		type(first, R.id.edit_map_nameField, "Good");
		pick(first, file("good.png", png(30, 30)));
		// A good map saved first leaves image files in the directory, so the checks below concern
		// only the broken map's own row id.
		save(first);

		EditMap a = openNew();
		type(a, R.id.edit_map_nameField, "Broken");
		pick(a, file("broken.png", "not an image".getBytes()));
		// The failed decode is reported when picking, yet saving still creates the row without any
		// image or thumbnail file.
		assertEquals("Could not load selected image", ShadowToast.getTextOfLatestToast());
		save(a);
		assertEquals("Successfully created \"Broken\".", ShadowToast.getTextOfLatestToast());
		long id = rowOf("Broken");
		assertFalse(stored(String.valueOf(id)).exists());
		assertFalse(stored(id + ".thumb").exists());
	}

	@Test
	public void refusesAnEmptyOrExistingNameAndCancelCloses() throws Exception {
		MyMapsTest.addMap(app, "Taken", false);
		EditMap a = openNew();
		save(a);
		assertEquals("Your map must have a name.", ShadowToast.getTextOfLatestToast());
		type(a, R.id.edit_map_nameField, "Taken");
		save(a);
		assertEquals("Map with this name already exists.", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		// One row means neither refused save inserted anything besides the map added beforehand.
		assertEquals(1, app.getContentResolver().query(MapsContentProvider.MAPS_URI, null, null, null, null).getCount());
		a.findViewById(R.id.menu_cancel).performClick();
		assertTrue(a.isFinishing());
	}

	@Test
	public void editsAMapAndReplacesItsFilesOnlyWhenANewImageIsPicked() throws Exception {
		long id = MyMapsTest.addMap(app, "Old", true);
		byte[] oldImage = Files.readAllBytes(stored(String.valueOf(id)).toPath());
		// A 20 by 10 thumbnail is written, so a later width of 60 shows it was replaced.
		try (FileOutputStream out = app.openFileOutput(id + ".thumb", Context.MODE_PRIVATE)) {
			out.write(png(20, 10));
		}
		Intent edit = new Intent(app, EditMap.class).putExtra("_id", id);
		EditMap a = Robolectric.buildActivity(EditMap.class, edit).setup().get();
		assertEquals("Old", ((EditText) a.findViewById(R.id.edit_map_nameField)).getText().toString());
		type(a, R.id.edit_map_nameField, "New");
		type(a, R.id.edit_map_notesField, "more");
		save(a);
		assertEquals("Successfully edited \"New\".", ShadowToast.getTextOfLatestToast());
		Cursor c = app.getContentResolver().query(MapsContentProvider.MAPS_URI, new String[] { "name", "notes" }, "_id", new String[] { String.valueOf(id) }, null);
		c.moveToFirst();
		assertEquals("New", c.getString(0));
		assertEquals("more", c.getString(1));
		// Saving without a pick leaves the image file unchanged.
		assertArrayEquals(oldImage, Files.readAllBytes(stored(String.valueOf(id)).toPath()));

		// Each round opens EditMap again from the same edit intent, so it starts from what was
		// stored.
		a = Robolectric.buildActivity(EditMap.class, edit).setup().get();
		byte[] image = png(60, 60);
		pick(a, file("new.png", image));
		save(a);
		assertArrayEquals(image, Files.readAllBytes(stored(String.valueOf(id)).toPath()));
		assertEquals(60, BitmapFactory.decodeFile(stored(id + ".thumb").getPath()).getWidth());

		// A pick whose copy fails keeps the stored image and thumbnail
		a = Robolectric.buildActivity(EditMap.class, edit).setup().get();
		Uri gone = file("gone.png", png(70, 70));
		pick(a, gone);
		// The picked file disappears between pick and save, so the copy at save time fails and the
		// previous image and thumbnail must survive.
		new File(gone.getPath()).delete();
		save(a);
		assertArrayEquals(image, Files.readAllBytes(stored(String.valueOf(id)).toPath()));
		assertEquals(60, BitmapFactory.decodeFile(stored(id + ".thumb").getPath()).getWidth());
	}
}
