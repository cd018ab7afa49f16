/*
 * Robolectric tests that drive MapsContentProvider through a ContentResolver on its maps and
 * ref_points tables. A selection is a single column name that the provider turns into an equality
 * check against the first selection argument. Any other selection form, a column from the other
 * table, a row Uri or an unknown path raises IllegalArgumentException. Ref points are added
 * through MapViewTest.addPoint.
 */
package com.zenlavan.mymaps.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.zenlavan.mymaps.activities.MapViewTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapsContentProviderTest {
	private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

	private long insertMap(String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("notes", "n");
		cv.put("matrix", "");
		return ContentUris.parseId(resolver.insert(MapsContentProvider.MAPS_URI, cv));
	}

	/**
	 * Counts the rows whose column equals value, using the provider's one-column selection form.
	 */
	private int count(Uri uri, String column, long value) {
		Cursor c = resolver.query(uri, null, column, new String[] { String.valueOf(value) }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void insertQueryUpdateDeleteOnBothTables() {
		long a = insertMap("a");
		long b = insertMap("b");
		// p is the new ref point's id; this point has gps_x 3.0, which is read back after bitmap_x
		// changes.
		long p = MapViewTest.addPoint(a, 1, 2, 3, 4);
		MapViewTest.addPoint(b, 1, 2, 3, 4);
		// Row ids grow with each insert.
		assertTrue(b > a);

		ContentValues cv = new ContentValues();
		cv.put("name", "renamed");
		assertEquals(1, resolver.update(MapsContentProvider.MAPS_URI, cv, "_id", new String[] { String.valueOf(a) }));
		Cursor c = resolver.query(MapsContentProvider.MAPS_URI, new String[] { "name" }, "_id", new String[] { String.valueOf(a) }, null);
		c.moveToFirst();
		assertEquals("renamed", c.getString(0));
		c.close();

		cv = new ContentValues();
		cv.put("bitmap_x", 9);
		assertEquals(1, resolver.update(MapsContentProvider.REF_POINTS_URI, cv, "_id", new String[] { String.valueOf(p) }));
		c = resolver.query(MapsContentProvider.REF_POINTS_URI, new String[] { "bitmap_x", "gps_x" }, "map_rowID", new String[] { String.valueOf(a) }, null);
		c.moveToFirst();
		assertEquals(9, c.getInt(0));
		// gps_x is still 3.0, so updating bitmap_x left the other columns alone.
		assertEquals(3.0, c.getDouble(1), 0);
		c.close();

		// Deletes only map a's point; the check below shows b's point is still there.
		assertEquals(1, resolver.delete(MapsContentProvider.REF_POINTS_URI, "map_rowID", new String[] { String.valueOf(a) }));
		assertEquals(1, resolver.delete(MapsContentProvider.MAPS_URI, "_id", new String[] { String.valueOf(a) }));
		assertEquals(0, count(MapsContentProvider.MAPS_URI, "_id", a));
		assertEquals(1, count(MapsContentProvider.MAPS_URI, "_id", b));
		assertEquals(1, count(MapsContentProvider.REF_POINTS_URI, "map_rowID", b));
	}

	@Test
	public void selectionIsOneColumnBoundToTheFirstArgument() {
		// The stored name holds quotes. Below, a look-alike argument matches nothing while the
		// exact one matches a single row, so the argument is compared as a value and never pasted
		// into SQL.
		insertMap("x' OR '1'='1");
		insertMap("y");
		assertEquals(0, resolver.query(MapsContentProvider.MAPS_URI, null, "name", new String[] { "z' OR '1'='1" }, null).getCount());
		assertEquals(1, resolver.query(MapsContentProvider.MAPS_URI, null, "name", new String[] { "x' OR '1'='1" }, null).getCount());
		assertThrows(IllegalArgumentException.class,
				() -> resolver.query(MapsContentProvider.MAPS_URI, null, "name = name", null, null));
		// A ref_points column is not a maps column
		assertThrows(IllegalArgumentException.class,
				() -> resolver.delete(MapsContentProvider.MAPS_URI, "map_rowID", new String[] { "1" }));
	}

	@Test
	public void unknownUrisAreRefused() {
		// A Uri with an appended id counts as unknown, so query and delete reject it just like the
		// "other" path; only the bare table Uris are served.
		Uri row = ContentUris.withAppendedId(MapsContentProvider.MAPS_URI, insertMap("a"));
		Uri other = Uri.parse("content://" + MapsContentProvider.AUTHORITY + "/other");
		ContentValues cv = new ContentValues();
		cv.put("name", "b");
		assertThrows(IllegalArgumentException.class, () -> resolver.insert(other, cv));
		assertThrows(IllegalArgumentException.class, () -> resolver.query(row, null, null, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.update(other, cv, null, null));
		assertThrows(IllegalArgumentException.class, () -> resolver.delete(row, "_id", new String[] { "1" }));
	}
}
