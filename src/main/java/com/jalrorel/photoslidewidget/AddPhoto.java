/*
 * Lets the user build a widget's photo list. The add button opens an image picker with crop extras
 * sized for the widget's provider. The returned bitmap is stored through ImageDatabase_Temp under
 * the widget id and the next slot index, and the list redraws thumbnails read back from that
 * store. The static ImgNum counter is the shared state tying these together: it is the slot index
 * for a new image and the list's row count, and each row's delete button decrements it. The OK
 * button and the back key both finish with RESULT_OK and the launching intent.
 */
package com.jalrorel.photoslidewidget;

import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

public class AddPhoto extends ListActivity implements View.OnClickListener {

	private final int INVALID = -1;
	/**
	 * Static, so the count outlives this activity instance and is shared by every AddPhoto; this
	 * class only increments and decrements it, never resets it.
	 */
	public static int ImgNum = 0;

	private Button mAddImage_btn;
	private Button mAddImage_ok_btn;
	private ImgAdapter mImgAdapter;

	public int mWidget_Id;

	private int mSetting = 0; // 0: the delete button removes the image from the database
	
	/**
	 * Crop size in pixels, chosen in onCreate from the widget's provider class and sent to the
	 * picker as both aspect ratio and output size.
	 */
	private int mWidth;
	private int mHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addphoto);

		mAddImage_btn = (Button) findViewById(R.id.addImage_btn);
		mAddImage_btn.setOnClickListener(this);

		mAddImage_ok_btn = (Button) findViewById(R.id.addImage_ok_btn);
		mAddImage_ok_btn.setOnClickListener(this);

		Intent intent = getIntent();
		// Both extras fall back to INVALID (-1) when absent, so a missing "setting" behaves like
		// any non-zero mode in the delete handler.
		mWidget_Id = intent.getIntExtra("widgetId",INVALID);
		mSetting = intent.getIntExtra("setting", INVALID);

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// The provider class of this widget id picks the crop size: 80x100, 160x200 or 240x300,
		// all at the same 4:5 ratio.
		AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(mWidget_Id);

		String className = info.provider.getClassName();

		if (className.equals(PhotoSlideWidget1.class.getName()))
		{
			mWidth = 80;
			mHeight = 100;
		}
		else if (className.equals(PhotoSlideWidget2.class.getName()))
		{
			mWidth = 160;
			mHeight = 200;
		}
		else if (className.equals(PhotoSlideWidget3.class.getName()))
		{
			mWidth = 240;
			mHeight = 300;
		}

		mImgAdapter = new ImgAdapter(this);
		setListAdapter(mImgAdapter);
	}

	@Override
	public void onClick(View button_view) {
		if(button_view == mAddImage_btn) {			
			// Caps the list at 10 images: once ImgNum reaches 10 the add button does nothing.
			if(ImgNum < 10) {				
				// Request code 0 is the one onActivityResult matches, and return-data puts the
				// cropped bitmap in the result's "data" extra, which is read there.
				Intent grab_intent = new Intent(Intent.ACTION_GET_CONTENT, null);

				grab_intent.setType("image/*");

				grab_intent.putExtra("crop", "true");

				grab_intent.putExtra("aspectX", mWidth);
				grab_intent.putExtra("aspectY", mHeight);

				grab_intent.putExtra("outputX", mWidth);
				grab_intent.putExtra("outputY", mHeight);
				grab_intent.putExtra("scale", true);

				grab_intent.putExtra("noFaceDetection", true);

				grab_intent.putExtra("return-data", true);

				startActivityForResult(grab_intent, 0);	
			}				
		}

		// The intent that started this activity is handed back unchanged as the result.
		if (button_view == mAddImage_ok_btn) {
			Intent intent = getIntent();
			setResult(RESULT_OK,intent);
			finish();
		}		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = true;
 
		// Back is treated like OK, so this screen finishes with RESULT_OK on either path; every
		// other key gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			Intent intent = getIntent();
			setResult(RESULT_OK,intent);
			finish();
		}
		else
		{
			result = super.onKeyDown(keyCode, event);
		}
	 
		return result;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		switch(requestCode) {
		case 0:
			if(resultCode == RESULT_OK) {				
				Bitmap bitmap = intent.getParcelableExtra("data");
				ImageDatabase_Temp entry = new ImageDatabase_Temp(AddPhoto.this);

				// The image is stored at slot ImgNum before the increment, so slots fill 0, 1, 2
				// in the order images are added, and the list grows by one row.
				entry.setImage(mWidget_Id, bitmap, ImgNum, 0, 1);
				entry.close();

				ImgNum++;
				mImgAdapter.notifyDataSetChanged();				
			}
			break;			
		}
	}

	public class ImgAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		ImgAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			// The list shows slots 0 to ImgNum-1 and reads each one from the database by its
			// position.
			return ImgNum;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder;

			// Rows are recycled, and the ViewHolder kept as the tag saves looking up the child
			// views again.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.cropimagelistrow, null);

				holder = new ViewHolder();				
				holder.select_image = (ImageView) convertView.findViewById(R.id.thumbImg);
				holder.delete_btn = (Button) convertView.findViewById(R.id.deleteBt);

				convertView.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)convertView.getTag();
			}

			Bitmap source_bitmap = null;
			Bitmap scaled_bitmap = null;

			// A backup image for this slot is preferred over the plain one. Either is copied, then
			// shrunk to an 80x100 thumbnail whatever the widget size. Any exception leaves the
			// image view unchanged.
			ImageDatabase_Temp entry = new ImageDatabase_Temp(getApplicationContext());
			try
			{
				if (entry.getImageBackup(mWidget_Id, position) != null)			
					source_bitmap = Bitmap.createBitmap(entry.getImageBackup(mWidget_Id, position));			
				else
					source_bitmap = Bitmap.createBitmap(entry.getImage(mWidget_Id, position));

				scaled_bitmap = Bitmap.createScaledBitmap(source_bitmap, 80, 100, true);

				holder.select_image.setImageBitmap(scaled_bitmap);
			}
			catch (Exception e)
			{

			}
						
			entry.close();

			// The row position is stored on the button so the listener reads which row was pressed
			// at click time, not when the listener was created.
			holder.delete_btn.setTag(position);
			holder.delete_btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					ImageDatabase_Temp imageEntry = new ImageDatabase_Temp(getApplicationContext());
					int curPosition = (Integer)v.getTag();

					// With two or more images, delete either removes the slot (mSetting 0) or
					// updates its selected status using the slot's "newimg" value. With one image
					// left, only mode 0 may remove it; otherwise a toast is shown and the image
					// stays.
					if (ImgNum >= 2) {

						Bundle bundle = imageEntry.getImageInfo(mWidget_Id, curPosition);
						int news = bundle.getInt("newimg");

						if (mSetting == 0)
							imageEntry.deleteImage(mWidget_Id, curPosition);
						else
							imageEntry.updateImageSelectedStatus(mWidget_Id, curPosition, 1, news);

						ImgNum--;						

						mImgAdapter.notifyDataSetChanged();
					}
					else if (mSetting == 0) {
						imageEntry.deleteImage(mWidget_Id, curPosition);
						ImgNum--;						
						mImgAdapter.notifyDataSetChanged();
					}
					else {
						Toast.makeText(getBaseContext(), R.string.addphoto_notify, Toast.LENGTH_SHORT).show();
					}

					imageEntry.close();
				}
			});

			return convertView;
		}

		class ViewHolder {
			ImageView select_image;
			Button delete_btn;
		}
	}
}
