/*
 * Drives ImageDatabase_Temp directly for the single widget id W and checks its rules on image
 * order, masks, frames, current image and caption. Each image is a solid 8×10 colour, so pixel (0,
 * 0) tells which photo sits at an index.
 */
package com.jalrorel.photoslidewidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The store's rules that the widget's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest extends WidgetHost {

	static final int W = 7;
	final ImageDatabase_Temp db = new ImageDatabase_Temp(RuntimeEnvironment.getApplication());

	void add(int... colors) {
		for (int color : colors) {
			// Passing the current count as the index appends each image at the end.
			db.setImage(W, photo(8, 10, color), db.getImageCount(W), 0, 1);
		}
	}

	void assertOrder(int... colors) {
		assertEquals(colors.length, db.getImageCount(W));
		for (int i = 0; i < colors.length; i++) {
			assertEquals(colors[i], db.getImage(W, i).getPixel(0, 0));
		}
	}

	@Test
	public void imageOrder() {
		add(Color.RED, Color.GREEN);
		// Index 1 lies between stored images, so blue is inserted there and green shifts to index
		// 2 rather than being replaced.
		db.setImage(W, photo(8, 10, Color.BLUE), 1, 0, 1);
		assertOrder(Color.RED, Color.BLUE, Color.GREEN);
		assertEquals(Color.BLUE, ((Bitmap) db.getWidgetImages(W).getParcelableArray("images")[1]).getPixel(0, 0));

		db.deleteImage(W, 1);
		assertOrder(Color.RED, Color.GREEN);

		add(Color.BLUE);
		db.setImageSort(W);
		db.updateImageSelectedStatus(W, 0, 1, 0);
		// After sorting, selecting image 0 moves red to the end and flags it in IMAGES_DELETE;
		// setImageSortBack then restores the earlier order.
		assertOrder(Color.GREEN, Color.BLUE, Color.RED);
		assertEquals(1, db.getImageInfo(W, 2).getInt(ImageDatabase_Temp.IMAGES_DELETE));

		db.setImageSortBack(W);
		assertOrder(Color.RED, Color.GREEN, Color.BLUE);

		// With twelve images the selected one still goes last, past image 11.
		int[] twelve = new int[12];
		// Twelve opaque, distinct colours, one per image.
		for (int i = 0; i < twelve.length; i++) twelve[i] = 0xFF000000 + i;
		db.deleteImageAll(W);
		add(twelve);
		db.updateImageSelectedStatus(W, 1, 1, 0);
		// Worked case: image 1 lands at index 11, and image 2 moves down to index 1.
		assertEquals(twelve[2], db.getImage(W, 1).getPixel(0, 0));
		assertEquals(twelve[1], db.getImage(W, 11).getPixel(0, 0));
	}

	@Test
	public void maskAndFrame() {
		add(Color.RED);
		db.setImageMask(W, db.getImage(W, 0), photo(8, 10, 0x80000000), 0);
		// The mask's alpha 0x80 is put on red, giving 0x80FF0000, and the unmasked image is kept
		// as a backup until restoreImage puts it back.
		assertEquals(0x80FF0000, db.getImage(W, 0).getPixel(0, 0));
		assertEquals(Color.RED, db.getImageBackup(W, 0).getPixel(0, 0));
		db.restoreImage(W, 0);
		assertEquals(Color.RED, db.getImage(W, 0).getPixel(0, 0));
		assertNull(db.getImageBackup(W, 0));
		// With no image 5 there is nothing to restore.
		db.restoreImage(W, 5);

		// setFrame alone leaves getFrame null here; updateFrame then stores type 12 and the
		// bitmap.
		db.setFrame(W, 0, 3, photo(8, 10, Color.BLUE));
		assertNull(db.getFrame(W, 0));
		db.updateFrame(W, 12, photo(8, 10, Color.GREEN));
		assertEquals(12, db.getFrameType(W));
		assertEquals(Color.GREEN, db.getFrame(W, 0).getPixel(0, 0));
	}

	@Test
	public void currentImageAndOptions() {
		db.createWidget(W, 0, -1, 0, 1);
		add(Color.RED, Color.GREEN, Color.BLUE);
		db.moveImage(W, 2);
		assertEquals(2, db.getWidget(W).getInt("currentimage"));
		// With three images, moving to 3 wraps to 0.
		db.moveImage(W, 3);
		assertEquals(0, db.getWidget(W).getInt("currentimage"));

		db.setOption(W, Option.TEXT, "Hello");
		assertEquals("Hello", db.getOption(W).getString("data"));
		// updateOption replaces both the type and the data.
		db.updateOption(W, Option.DATE, "2026.12.16");
		assertEquals(Option.DATE, db.getOption(W).getInt("type"));
		assertEquals("2026.12.16", db.getOption(W).getString("data"));
		db.deleteOption(W);
		assertTrue(db.getOption(W).isEmpty());
	}
}
