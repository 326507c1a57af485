/*
 * Stores each widget's settings, images, frames and option text in a local SQLite database of four
 * tables, all keyed by the widget id. Bitmaps are written as PNG bytes and decoded again on the
 * way out. Each image row carries a per-widget position id, which the deleting and reordering
 * methods renumber to a dense 0..n-1 run in ascending order. The oldid column keeps a snapshot of
 * that order so it can be put back. Masking keeps the unmasked picture in a backup column that
 * restoreImage copies back. Every public method opens the database, does its work and closes it
 * before returning, so no cursor or connection is held between calls.
 */
package com.jalrorel.photoslidewidget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Opening the database creates the tables on the first run through onCreate and rebuilds them
 * through onUpgrade when the stored version differs from DB_VERSION.
 */
public class ImageDatabase_Temp extends SQLiteOpenHelper{
	
	private static final String DB_NAME = "images_temp.db";
	/**
	 * Raising this number makes onUpgrade drop and recreate every table on devices that hold an
	 * older version, which discards all saved widgets and images.
	 */
	private static final int DB_VERSION = 2;
	private static final String TABLE_WIDGETS = "widgets";
	private static final String TABLE_IMAGES = "images";
	private static final String TABLE_FRAME = "frame";
	private static final String TABLE_OPTION = "option";

	public static final String WIDGETS_ID = "id";
	public static final String WIDGETS_CURRENT_IMAGE = "currentimage";
	public static final String WIDGETS_TYPE = "type";
	public static final String WIDGETS_TIME = "time";
	public static final String WIDGETS_CURRENT_SIZE = "size";

	public static final String IMAGES_ID = "id";
	/**
	 * Shares the column name "widgets" with the frame and option tables, which is the key every
	 * per-widget query filters on.
	 */
	private static final String IMAGES_WIDGETS_ID = "widgets";
	private static final String IMAGES_DATA = "data";
	/**
	 * Holds the PNG of an image as it was before setImageMask changed it, or null when there is
	 * nothing to restore.
	 */
	private static final String IMAGES_DATA_BACKUP = "backup";
	/**
	 * Holds the position snapshot that setImageSort writes and setImageSortBack reads to undo a
	 * reorder.
	 */
	private static final String IMAGES_ORIGINAL_ID = "oldid";
	
	/**
	 * These two flag columns are only written and read back by this class, so their values mean
	 * whatever the callers pass in.
	 */
	public static final String IMAGES_DELETE = "deleteimg";
	public static final String IMAGES_NEW = "newimg";
	
	private static final String FRAME_WIDGETS_ID = "widgets";
	private static final String FRAME_ID = "id";
	private static final String FRAME_TYPE = "type";
	private static final String FRAME_DATA = "data";
	
	public static final String OPTION_WIDGETS_ID = "widgets";
	public static final String OPTION_TYPE = "type";
	public static final String OPTION_DATA = "data";
	
	public ImageDatabase_Temp (Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		// 디비 생성
		db.execSQL("CREATE TABLE " + TABLE_WIDGETS + "(id INTEGER PRIMARY KEY, type INTEGER, time INTEGER, currentimage INTEGER, size INTEGER);");
		// The images table has no key; a row is found by the pair of widget id and position id,
		// and that pair stays unique only because the methods below renumber and shift rows.
		db.execSQL("CREATE TABLE " + TABLE_IMAGES + "(widgets INTEGER, id INTEGER , data BLOB, backup BLOB, oldid INTEGER, deleteimg INTEGER, newimg INTEGER);");
		db.execSQL("CREATE TABLE " + TABLE_FRAME + "(widgets INTEGER, id INTEGER, type INTEGER, data BLOB);");
		db.execSQL("CREATE TABLE " + TABLE_OPTION + "(widgets INTEGER, type INTEGER, data STRING);");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The version check covers the only case in which this callback runs, so any upgrade
		// rebuilds the schema from nothing.
		if (oldVersion != DB_VERSION) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_OPTION);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_FRAME);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_WIDGETS);
			onCreate(db);
		}
	}
	
	/**
	 * 위젯 추가
	 * @param nWidgetId 위젯 ID
	 * @param nWidgetType 위젯 타입 ( 자동, 수동 )
	 * @param nWidgetTime 자동인경우 시간
	 * @param nCurrentImage 현재 이미지
	 * @param nSize 위젯 크기
	 */
	public void createWidget(int nWidgetId, int nWidgetType, int nWidgetTime, int nCurrentImage, int nSize) {
		// The widget id is the primary key, so inserting an id that already exists leaves the old
		// row unchanged; insert reports the conflict through its return value rather than by
		// throwing.
		SQLiteDatabase myDB = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(WIDGETS_ID, nWidgetId);
		values.put(WIDGETS_TYPE, nWidgetType);
		values.put(WIDGETS_TIME, nWidgetTime);
		values.put(WIDGETS_CURRENT_IMAGE, nCurrentImage);
		values.put(WIDGETS_CURRENT_SIZE, nSize);
		myDB.insert(TABLE_WIDGETS, null, values);
		myDB.close();
	}
	
	/**
	 * 위제 갱신
	 * @param nWidgetId 위젯 ID
	 * @param nWidgetType 위젯 타입 ( 자동, 수동 )
	 * @param nWidgetTime 자동인경우 시간
	 */
	public void updateWidgetType(int nWidgetId, int nWidgetType, int nWidgetTime) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(WIDGETS_TYPE, nWidgetType);
		values.put(WIDGETS_TIME, nWidgetTime);
		
		// Only type and time change here; the current image and size keep their values. An id with
		// no row updates nothing.
		myDB.update(TABLE_WIDGETS, values, WIDGETS_ID + " = " + nWidgetId, null);
		myDB.close();
	}

	/**
	 * 이미지 변경 갱신
	 * @param nWidgetId 위젯ID
	 */
	public void updateWidgetImageCount(int nWidgetId) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// Puts the widget back on its first image, position 0, after its image set has changed.
		values.put(WIDGETS_CURRENT_IMAGE, 0);
		myDB.update(TABLE_WIDGETS, values, WIDGETS_ID + " = " + nWidgetId, null);
		myDB.close();
	}
	
	/**
	 * 위젯 삭제
	 * @param nWidgetId 위젯 ID
	 */
	public void deleteWidget(int nWidgetId) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		// Removes the widget row and every image, frame and option row tied to it, so nothing of
		// the widget remains in any of the four tables.
		myDB.delete(TABLE_WIDGETS, WIDGETS_ID + " = " + nWidgetId, null);
		myDB.delete(TABLE_IMAGES, IMAGES_WIDGETS_ID + " = " + nWidgetId, null);
		myDB.delete(TABLE_FRAME, FRAME_WIDGETS_ID + " = " + nWidgetId, null);
		myDB.delete(TABLE_OPTION, OPTION_WIDGETS_ID + " = " + nWidgetId, null);
		myDB.close();
	}
	
	/**
	 * 위젯 불러오기
	 * @param nWidgetId 
	 * @return 설정 Bundle 리턴
	 */
	public Bundle getWidget(int nWidgetId) {
		
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_WIDGETS, new String[] { WIDGETS_TYPE, WIDGETS_TIME, WIDGETS_CURRENT_IMAGE, WIDGETS_CURRENT_SIZE }, WIDGETS_ID + " = " + nWidgetId , null, null, null, null);
	
		Bundle data = new Bundle();
		
		// With no row for the id, the returned Bundle is empty and a caller's getInt on any key
		// yields 0.
		if (cur.moveToFirst()) {
			data.putInt("type", cur.getInt(cur.getColumnIndex(WIDGETS_TYPE)));
			data.putInt("time", cur.getInt(cur.getColumnIndex(WIDGETS_TIME)));
			data.putInt("currentimage", cur.getInt(cur.getColumnIndex(WIDGETS_CURRENT_IMAGE)));
			data.putInt("size", cur.getInt(cur.getColumnIndex(WIDGETS_CURRENT_SIZE)));
		}
		
		cur.close();
		myDB.close();
		return data;
	}
	
	/**
	 * 이미지 추가
	 * @param nWidgetId 위젯ID
	 * @param bmp 비트맵
	 * @param nImageId 이미지 ID
	 */
	public void setImage(int nWidgetId, Bitmap bmp, int nImageId, int nDelete, int nNew){
		
		// getImageInfo returns an empty Bundle when no row holds nImageId, and getInt then gives
		// 0. So nCurrentId equals nImageId only when the slot is taken, or when nImageId is 0.
		int nCurrentId = getImageInfo(nWidgetId, nImageId).getInt("id");
		
		int nCount = getImageCount(nWidgetId);

		SQLiteDatabase myDB = this.getWritableDatabase();
		
		// Frees the target slot by moving its current occupant to the end. With ids 0,1,2 (count
		// 3) and nImageId 1, the old row 1 becomes 3 and the new row is inserted as 1, giving
		// 0,1,2,3.
		if (nImageId == nCurrentId) {
			ContentValues updatevalues = new ContentValues();
			updatevalues.put(IMAGES_ID, nCount);
			myDB.update(TABLE_IMAGES, updatevalues, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " +IMAGES_ID + " = " + nCurrentId, null);
		}
		
		try {
			// The buffer starts at the raw ARGB_8888 size, four bytes per pixel, so a 100x100
			// bitmap reserves 40000 bytes. PNG output is compressed, so the buffer normally never
			// has to grow.
			int in = bmp.getWidth() * bmp.getHeight() * 4; 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(in);
			// PNG is lossless, so the stored bytes keep every pixel, alpha included; the quality
			// value of 100 has no effect for this format.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.flush();
	        baos.close();
			
			ContentValues values = new ContentValues();
			values.put(IMAGES_WIDGETS_ID, nWidgetId);
			values.put(IMAGES_ID, nImageId);
			values.put(IMAGES_DATA, baos.toByteArray());
			values.putNull(IMAGES_DATA_BACKUP);
			values.put(IMAGES_DELETE, nDelete);
			values.put(IMAGES_NEW, nNew);
			// oldid starts equal to the new position, so an undo through setImageSortBack puts
			// this row back where it was inserted.
			values.put(IMAGES_ORIGINAL_ID, nImageId);
			myDB.insert(TABLE_IMAGES, null, values);
			
		} catch (IOException e) {} 
		
		myDB.close();
	}
	
	/**
	 * 이미지 마스킹 작업
	 * @param nWidgetId 위젯ID
	 * @param bmp 원본판
	 * @param mask 마스킹 이미지
	 * @param nImageId 처리된 이미지
	 */
	public void setImageMask(int nWidgetId, Bitmap bmp, Bitmap mask, int nImageId){
		
		// The row's position id is looked up first; with no matching row it comes back as 0, and
		// the updates below then target position 0.
		Bundle info = getImageInfo(nWidgetId, nImageId);
		int nCurrentId = info.getInt("id");
		SQLiteDatabase myDB = this.getWritableDatabase();
		
		try {
			int in = bmp.getWidth() * bmp.getHeight() * 4; 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(in);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.flush();
	        baos.close();
			
			ContentValues values = new ContentValues();
			// The unmasked picture is saved before anything else changes, so restoreImage can
			// bring it back later.
			values.put(IMAGES_DATA_BACKUP, baos.toByteArray());
			myDB.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nCurrentId, null);
		} catch (IOException e) {} 
		
		// Both arrays are sized by bmp, and pixels are paired by their index in these flat arrays.
		// The mask is read with its own width as the stride, so its alpha at index i applies to
		// bmp pixel i.
		int[] pixelcolor1 = new int[bmp.getWidth() * bmp.getHeight()];
		int[] pixelcolor2 = new int[bmp.getWidth() * bmp.getHeight()];
		bmp.getPixels(pixelcolor1, 0, bmp.getWidth(), 0,0, bmp.getWidth(), bmp.getHeight());
		mask.getPixels(pixelcolor2, 0, mask.getWidth(), 0,0, mask.getWidth(), mask.getHeight());
		
		// Keeps red, green and blue from bmp and takes only alpha from the mask. For example, bmp
		// pixel 0xFF336699 with mask pixel 0x80FFFFFF becomes 0x80336699, half transparent with
		// the original colour.
		for(int count = 0; count < pixelcolor2.length; count++) {
				int nR = (pixelcolor1[count] >> 16) & 0xFF;  
				int nG = (pixelcolor1[count] >> 8) & 0xFF;  
				int nB = (pixelcolor1[count]) & 0xFF;
				
				int nA = (pixelcolor2[count] >> 24) & 0xFF;
				
				pixelcolor1[count] = Color.argb(nA, nR, nG, nB);
		}
		
		// ARGB_8888 is needed because the result carries a per-pixel alpha; a format without alpha
		// would lose the mask.
		Bitmap dest = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		dest.setPixels(pixelcolor1, 0, bmp.getWidth(), 0,0, bmp.getWidth(), bmp.getHeight());
		
	
		try {
			int in = dest.getWidth() * dest.getHeight() * 4; 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(in);
			dest.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.flush();
	        baos.close();
			
			ContentValues values = new ContentValues();
			// Only the image data is replaced here. The backup written above stays, so a masked
			// image can be masked again later without losing the first original.
			values.put(IMAGES_DATA, baos.toByteArray());
			myDB.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nCurrentId, null);
		} catch (IOException e) {} 
		
		myDB.close();
	}
	
	/**
	 * 원본 이미지 백업 이미지로 복구
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 */
	public void restoreImage(int nWidgetId, int nImageId) {
		// The same condition selects the row both when the backup is read and when it is written
		// back, so the restore always lands on the row it came from.
		String sql = IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nImageId;
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_DATA_BACKUP }, sql, null, null, null, IMAGES_ID );

		Bitmap bmp = null;
		byte[] data = null; 
		if (cur.moveToFirst()) {
			data = cur.getBlob(cur.getColumnIndex(IMAGES_DATA_BACKUP));
		}
		// Without the row or its backup there is nothing to restore, and nothing is changed.
		if (data == null) {
			cur.close();
			myDB.close();
			return;
		}
		// The decoded bitmap is compressed again below, which stores the backup image as PNG in
		// the data column.
		bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		
		// The read handle is closed before the write handle is opened; the cursor has already been
		// read and is closed at the end.
		myDB.close();
		
		try {
			int in = bmp.getWidth() * bmp.getHeight() * 4; 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(in);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.flush();
	        baos.close();

	        myDB = this.getWritableDatabase();
			
			ContentValues values = new ContentValues();
			values.put(IMAGES_DATA, baos.toByteArray());
			// Clearing the backup means getImageBackup returns null afterwards and a second
			// restore changes nothing.
			values.putNull(IMAGES_DATA_BACKUP);
			myDB.update(TABLE_IMAGES, values, sql, null);
		} catch (IOException e) {} 
		
		cur.close();
		myDB.close();
	}
	
	/**
	 * 캐쉬 이미지 삭제 갱신
	 * @param nWidgetId 위젯ID
	 * @param nDelete 삭제 표시
	 */
	public void updateImageStatus(int nWidgetId, int nDelete, int nNew) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		
		values.put(IMAGES_DELETE, nDelete);
		values.put(IMAGES_NEW, nNew);
		
		// Applies the same two flag values to every image of the widget, not just one.
		myDB.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId, null);
		myDB.close();
	}
	
	
	/**
	 * 캐쉬 이미지 삭제 및 순번 갱신
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 */
	
	public void updateImageSelectedStatus(int nWidgetId, int nImageId, int nDelete, int nNew) {
		
		SQLiteDatabase myDB = this.getWritableDatabase();
		ContentValues updatevalues = new ContentValues();
		
		updatevalues.put(IMAGES_DELETE, nDelete);
		updatevalues.put(IMAGES_NEW, nNew);
		// The selected row is parked past every other id so that the renumbering below sorts it
		// last. With ids 0,1,2,3 and nImageId 1, the order becomes 0,2,3,MAX and then 0,1,2,3, with
		// the selected image now at 3.
		updatevalues.put(IMAGES_ID, Integer.MAX_VALUE);
		myDB.update(TABLE_IMAGES, updatevalues, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nImageId, null);
		
		SQLiteDatabase db = this.getReadableDatabase();
		// This pass renumbers the widget's rows to 0..n-1 in ascending id order. Each row is
		// rewritten by its old id, so rows sharing an id would all receive the same new index.
		Cursor cur = db.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID );

		int nIndex = 0;
		if (cur.moveToFirst()) {
			do {
				
				ContentValues values = new ContentValues();
				values.put(IMAGES_ID, nIndex);
				myDB.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + cur.getInt(cur.getColumnIndex(IMAGES_ID)), null);
				nIndex++;
			} while (cur.moveToNext());
		}
		
		
		cur.close();
		db.close();
		myDB.close();
	}
	
	/**
	 * 이미지 삭제
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 */
	public void deleteImage(int nWidgetId, int nImageId) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		// Deleting leaves a gap, and the loop below closes it. With ids 0,1,2,3 and nImageId 1,
		// the rows 0,2,3 become 0,1,2.
		myDB.delete(TABLE_IMAGES, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " +IMAGES_ID + " = " + nImageId, null);
		
		SQLiteDatabase myDB_read = this.getReadableDatabase(); 
		Cursor cur = myDB_read.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID );
		
		//update
		int nIndex = 0;
		if (cur.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				values.put(IMAGES_ID, nIndex);
				// Rows are visited in ascending id order and each gets an index no larger than its
				// old id. A new index therefore never equals the id of a row still waiting to be
				// renumbered.
				myDB.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + cur.getInt(cur.getColumnIndex(IMAGES_ID)), null);
				nIndex++;
			} while (cur.moveToNext());
		}

		cur.close();
		myDB_read.close();
		myDB.close();
	}
	
	
	/**
	 * 지정한 이미지 정보 불러오기
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 * @return 픽셀정보
	 */
	public Bitmap getImage(int nWidgetId, int nImageId){
		SQLiteDatabase myDB = this.getReadableDatabase();
		String sql = IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nImageId;
		
		Cursor cur = myDB.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_DATA }, sql, null, null, null, IMAGES_ID);
		
		Bitmap bmp = null;
		byte[] data = null; 
		if (cur.moveToFirst()) {
			data = cur.getBlob(cur.getColumnIndex(IMAGES_DATA));
			// Returns null when the widget has no image at this position.
			bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		
		cur.close();
		myDB.close();
		
		System.gc();
		return bmp;
	}
	
	/**
	 * 지정한 이미지 정보 백업 불러오기
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 * @return 픽셀정보
	 */
	public Bitmap getImageBackup(int nWidgetId, int nImageId){
		SQLiteDatabase myDB = this.getReadableDatabase();
		String sql = IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nImageId;
		
		Cursor cur = myDB.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_DATA_BACKUP }, sql, null, null, null, IMAGES_ID);
		
		Bitmap bmp = null;
		byte[] data = null; 
		if (cur.moveToFirst()) {
			data = cur.getBlob(cur.getColumnIndex(IMAGES_DATA_BACKUP));
			// A null backup means the image was never masked, or was already restored; the method
			// then returns null.
			if (data != null) {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		
		cur.close();
		myDB.close();
		return bmp;
	}
	
	/**
	 * 이미지 총 갯수 불러오기
	 * @param nWidgetId 위젯ID
	 */
	public int getImageCount(int nWidgetId){
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_DATA }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID);
		
		// The number of image rows is also one past the highest position once the ids have been
		// renumbered densely, which is why setImage uses it as the free slot at the end.
		int nCount = cur.getCount();
		
		cur.close();
		myDB.close();
		
		return nCount;
	}
	
	
	/**
	 * 이미지 전부 삭제
	 * @param nWidgetId 위젯ID
	 */
	public void deleteImageAll(int nWidgetId){
		SQLiteDatabase myDB = this.getWritableDatabase();
		myDB.delete(TABLE_IMAGES, IMAGES_WIDGETS_ID + " = " + nWidgetId, null);
		myDB.close();
	}
	
	/**
	 * 캐쉬된 이미지 삭제
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 */
	public void deleteImageSelected(int nWidgetId, int nImageId) {
		SQLiteDatabase myDB = this.getWritableDatabase();
		// Unlike deleteImage this does not renumber, so the remaining ids keep a gap until a later
		// renumbering pass.
		myDB.delete(TABLE_IMAGES, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nImageId, null);
		myDB.close();
	}
	
	/**
	 * 순서를 미리 저장한다.
	 * @param nWidgetId 위젯ID
	 */
	public void setImageSort(int nWidgetId){
		// Renumbers the rows to 0..n-1 in their current order and copies each new position into
		// oldid. The matching ids and oldids are the snapshot setImageSortBack returns to.
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_ORIGINAL_ID }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID );
		
		int nIndex = 0;
		if (cur.moveToFirst()) {
			do {
				ContentValues values = new ContentValues();
				values.put(IMAGES_ID, nIndex);
				values.put(IMAGES_ORIGINAL_ID, nIndex);
				db.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + cur.getInt(cur.getColumnIndex(IMAGES_ID)), null);
				
				nIndex++;
			} while (cur.moveToNext());
		}
		
		cur.close();
		db.close();
	}
	
	/**
	 * 변경된 사항을 취소
	 * @param nWidgetId 위젯ID
	 */
	public void setImageSortBack(int nWidgetId){
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cur = db.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_ORIGINAL_ID }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID );
		
		// For each index from 0 to count-1, the row whose snapshot is that index goes back to that
		// position. For example, after a snapshot of 0,1,2, rows reordered to ids 0,1,2 with
		// oldids 2,0,1 return to ids 2,0,1.
		for (int nIndex = 0; nIndex < cur.getCount(); nIndex++) {
			ContentValues values = new ContentValues();
			values.put(IMAGES_ID, nIndex);
			db.update(TABLE_IMAGES, values, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ORIGINAL_ID + " = " + nIndex, null);
		}
		
		cur.close();
		db.close();
	}

	/**
	 * 지정한 이미지의 위치 불러오기
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 */
	public Bundle getImageInfo(int nWidgetId, int nImageId) {
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_DELETE, IMAGES_NEW }, IMAGES_WIDGETS_ID + " = " + nWidgetId + " AND " + IMAGES_ID + " = " + nImageId, null, null, null, IMAGES_ID);
		
		Bundle data = new Bundle();
		
		// Keys are the column names. With no row the Bundle stays empty and getInt on "id" gives
		// 0, which setImage and setImageMask rely on.
		if (cur.moveToFirst()) {
			data.putInt(IMAGES_DELETE, cur.getInt(cur.getColumnIndex(IMAGES_DELETE)));
			data.putInt(IMAGES_NEW, cur.getInt(cur.getColumnIndex(IMAGES_NEW)));
			data.putInt(IMAGES_ID, cur.getInt(cur.getColumnIndex(IMAGES_ID)));
		}
		
		cur.close();
		myDB.close();
		return data;
	}
	
	
	// 프레임 처리 함수
	
	/**
	 * 지정한 이미지 프레임 설정
	 * @param nWidgetId 위젯ID
	 * @param bmp 비트맵
	 * @param nImageId 이미지ID
	 */
	public void setFrame(int nWidgetId, int nImageId, int nType, Bitmap bmp){
		
		SQLiteDatabase myDB = this.getWritableDatabase();
		
		try {
			int in = bmp.getWidth() * bmp.getHeight() * 4;
			ByteArrayOutputStream baos = new  ByteArrayOutputStream(in);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
			baos.flush();
			baos.close();
			
			ContentValues values = new ContentValues();
			values.put(FRAME_WIDGETS_ID, nWidgetId);
			values.put(FRAME_ID, nImageId);
			values.put(FRAME_TYPE, nType);
			values.put(FRAME_DATA, baos.toByteArray()); 
			
			// Each call adds a row, so calling it twice for the same image leaves two frame rows;
			// getFrame then returns whichever comes first in id order.
			myDB.insert(TABLE_FRAME, null, values);
			 
		} catch (IOException e) {} 
		
		myDB.close();
	}
	
	/**
	 * 지정한 이미지 프레임 가져오기
	 * @param nWidgetId 위젯ID
	 * @param nImageId 이미지ID
	 * @return 픽셀정보
	 */
	public Bitmap getFrame(int nWidgetId, int nImageId){
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_FRAME, new String[] { FRAME_WIDGETS_ID, FRAME_ID, FRAME_DATA, FRAME_TYPE }, FRAME_ID + " = " + nImageId + " AND " + FRAME_WIDGETS_ID + " = " + nWidgetId, null, null, null, FRAME_ID);
		
		Bitmap bmp = null;
		byte[] data = null; 
		// Only a frame row whose type is greater than 3 yields a bitmap. Types of 3 or less, or no
		// row at all, return null even when data is stored.
		if (cur.moveToFirst() && cur.getInt(cur.getColumnIndex(FRAME_TYPE)) > 3) {
			data = cur.getBlob(cur.getColumnIndex(FRAME_DATA));
			if (data != null) {
				bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
			}
		}
		
		cur.close();
		myDB.close();
		return bmp;
	}
	
	/**
	 * 지정한 위젯 테두리 삭제
	 * 프레임 모두 삭제
	 * @param nWidgetId 위젯ID
	 */
	
	public void deleteFrame(int nWidgetId){
		SQLiteDatabase myDB = this.getWritableDatabase();
		myDB.delete(TABLE_FRAME, FRAME_WIDGETS_ID + " = " + nWidgetId, null);
		myDB.close();
	}
	
	/**
	 * 프레임 설정을 변경
	 * @param nWidgetId 위젯ID
	 * @param bmp
	 */
	public void updateFrame(int nWidgetId, int nFrameType, Bitmap bmp){
		SQLiteDatabase myDB = this.getWritableDatabase();
		
		try {
			int in = bmp.getWidth() * bmp.getHeight() * 4; 
			ByteArrayOutputStream baos = new ByteArrayOutputStream(in);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
	        baos.flush();
	        baos.close();
			
			ContentValues values = new ContentValues();
			values.put(FRAME_DATA, baos.toByteArray());
			values.put(FRAME_TYPE, nFrameType);
			// The condition names only the widget, so every frame row of that widget, one per
			// image, receives this same bitmap and type.
			myDB.update(TABLE_FRAME, values, FRAME_WIDGETS_ID + " = " + nWidgetId, null);
		} catch (IOException e) {} 
		
		myDB.close();
	}
	
	/**
	 * 프레임 타입을 가져옴
	 * @param nWidgetId 위젯ID
	 * @return 프레임 타입
	 */
	public int getFrameType(int nWidgetId) {
		int nType = 0;
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_FRAME, new String[] { FRAME_WIDGETS_ID, FRAME_TYPE }, FRAME_WIDGETS_ID + " = " + nWidgetId, null, null, null, FRAME_ID);
		// The type comes from the first frame row in image-id order. A widget with no frame rows
		// yields 0.
		if (cur.getCount() != 0) {
			if (cur.moveToFirst()) {
				nType = cur.getInt(cur.getColumnIndex(FRAME_TYPE));
			}
		}
		
		cur.close();
		myDB.close();
		return nType;
	}
	
	//// 옵션 설정
	/**
	 * 데이터 설정
	 * @param nId
	 * @param nType
	 * @param strData
	 */
	public void setOption(int nId, int nType, String strData){
		SQLiteDatabase myDB = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(OPTION_WIDGETS_ID, nId);
		values.put(OPTION_TYPE, nType);
		values.put(OPTION_DATA, strData);
		// Each call inserts a row, and getOption reads only the first one, so later settings for
		// the same id belong in updateOption.
		myDB.insert(TABLE_OPTION, null, values);
		
		myDB.close();
	}
	
	/**
	 * 데이터 불러오기
	 * @param nId
	 */
	public Bundle getOption(int nId) {
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_OPTION, new String[] { OPTION_WIDGETS_ID, OPTION_TYPE, OPTION_DATA }, OPTION_WIDGETS_ID + " = " + nId, null, null, null, OPTION_WIDGETS_ID );

		Bundle data = new Bundle();

		// All rows share the ordering value, the widget id, so with several rows for one id the
		// one returned is whichever SQLite yields first.
		if (cur.moveToFirst()) {
			data.putInt(OPTION_TYPE, cur.getInt(cur.getColumnIndex(OPTION_TYPE)));
			data.putString(OPTION_DATA, new String(cur.getString(cur.getColumnIndex(OPTION_DATA))));
		}
		
		cur.close();
		myDB.close();
		return data;
	}
	
	/**
	 * 데이터 삭제
	 * @param nId
	 */
	public void deleteOption(int nId){
		SQLiteDatabase myDB = this.getWritableDatabase();
		myDB.delete(TABLE_OPTION, OPTION_WIDGETS_ID + " = " + nId, null);
		myDB.close();
	}
	
	/**
	 * 데이터 수정
	 * @param nId
	 * @param nType
	 * @param strData
	 */
	public void updateOption(int nId, int nType, String strData){
		SQLiteDatabase myDB = this.getWritableDatabase();
		
		ContentValues updateData = new ContentValues();
		updateData.put(OPTION_TYPE, nType);
		updateData.put(OPTION_DATA, strData);
		
		// Rewrites every option row stored for the id; if none exists, nothing is written and
		// setOption is needed first.
		myDB.update(TABLE_OPTION, updateData, OPTION_WIDGETS_ID + " = " + nId, null);
		myDB.close();
	}

	/**
	 * 이미지 위치 변경
	 * @param nWidgetId 위젯ID
	 * @param nIndex
	 */
	public void moveImage(int nWidgetId, int nIndex) {
		SQLiteDatabase myDB_Read = this.getReadableDatabase();
		Cursor cur = myDB_Read.query(TABLE_IMAGES, new String[] { IMAGES_WIDGETS_ID, IMAGES_ID, IMAGES_DATA }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID);
		
		int nImageCount = cur.getCount();
		
		SQLiteDatabase myDB_Write = this.getWritableDatabase();
		
		int nIndex_Current = nIndex;
		
		// An index equal to the image count wraps to the first image. With 4 images, index 4
		// stores 0 and index 2 stores 2; an index above the count is stored unchanged.
		if (nIndex == nImageCount) {
			nIndex_Current = 0;
		}

		ContentValues values = new ContentValues();
		values.put(WIDGETS_CURRENT_IMAGE, nIndex_Current);
		myDB_Write.update(TABLE_WIDGETS, values, WIDGETS_ID + " = " + nWidgetId, null);
		cur.close();
		myDB_Write.close();
		myDB_Read.close();
	}
	
	/**
	 * 등록된 위제 정보 전체를 불러옴
	 * @return List 전체 위젯 정보
	 */
	public ArrayList<Bundle> getWidgetInfoAll() {
		ArrayList<Bundle> listData = new ArrayList<Bundle>();
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_WIDGETS, 
				new String[] { WIDGETS_ID, WIDGETS_TYPE, WIDGETS_TIME, WIDGETS_CURRENT_IMAGE, WIDGETS_CURRENT_SIZE }, null, 
				null, null, null, null);

		// A fresh Bundle is made after each add, so every list entry holds its own row rather than
		// all entries sharing the last one.
		Bundle data = new Bundle();
		if (cur.moveToFirst()) {
			do {
				data.putInt(WIDGETS_ID, cur.getInt(cur.getColumnIndex(WIDGETS_ID)));
				data.putInt(WIDGETS_TYPE, cur.getInt(cur.getColumnIndex(WIDGETS_TYPE)));
				data.putInt(WIDGETS_TIME, cur.getInt(cur.getColumnIndex(WIDGETS_TIME)));
				data.putInt(WIDGETS_CURRENT_IMAGE, cur.getInt(cur.getColumnIndex(WIDGETS_CURRENT_IMAGE)));
				data.putInt(WIDGETS_CURRENT_SIZE, cur.getInt(cur.getColumnIndex(WIDGETS_CURRENT_SIZE)));
				listData.add(data);
				
				data = new Bundle();
			} while (cur.moveToNext());
		}
		cur.close();
		myDB.close();
		
		return listData;
	}
	
	/**
	 * Returns one Bundle per widget row holding only the id and size, in the order SQLite returns
	 * the rows; with no widgets the list is empty.
	 */
	public ArrayList<Bundle> getWidgetInfoAllIds() {
		ArrayList<Bundle> listDataid = new ArrayList<Bundle>();
		SQLiteDatabase myDB = this.getReadableDatabase();
		Cursor cur = myDB.query(TABLE_WIDGETS, 
				new String[] { WIDGETS_ID, WIDGETS_CURRENT_SIZE }, null, 
				null, null, null, null);

		Bundle dataid = new Bundle();
		if (cur.moveToFirst()) {
			do {
				dataid.putInt(WIDGETS_CURRENT_SIZE, cur.getInt(cur.getColumnIndex(WIDGETS_CURRENT_SIZE)));
				dataid.putInt(WIDGETS_ID, cur.getInt(cur.getColumnIndex(WIDGETS_ID)));
				listDataid.add(dataid);
				
				dataid = new Bundle();
			} while (cur.moveToNext());
		}
		cur.close();
		myDB.close();
		
		return listDataid;
	}
	
	/**
	 * 선택된 위젯의 이미지 데이터를 전체 가져옴
	 * @param nWidgetId
	 */
	public Bundle getWidgetImages(int nWidgetId) {
		SQLiteDatabase myDB = this.getReadableDatabase();
		// The array follows the image ids, the order the widget slides in.
		Cursor cur = myDB.query(TABLE_IMAGES, new String[] { IMAGES_DATA }, IMAGES_WIDGETS_ID + " = " + nWidgetId, null, null, null, IMAGES_ID);
		
		// The array is sized from the row count before reading, so its length always matches the
		// number of images decoded into it.
		Bitmap[] bmp = new Bitmap[cur.getCount()];
		
		Bundle ret = new Bundle();
		int nCount = 0;
		if (cur.moveToFirst()) {
			do {
				byte[] data = cur.getBlob(cur.getColumnIndex(IMAGES_DATA));
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				
				bmp[nCount] = bitmap;
				nCount++;
			} while (cur.moveToNext());
		}
		
		ret.putParcelableArray("images", bmp);
		
		cur.close();
		myDB.close();
		
		return ret;
	}
}
