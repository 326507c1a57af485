/*
 * Drives the settings screen of a photo slide home-screen widget, both when a widget is first
 * added and when an existing one is reopened for change. onCreate picks the mode from the
 * "setting" extra. The list rows launch sub-screens for photos, frame, slide timing, caption
 * option and help, and onActivityResult folds their answers into the row texts and fields such as
 * mFrame_Index, mSlide_Type and mOptionValue. The create button shows a progress dialog and runs
 * applySetting on a worker thread, which writes the choices to ImageDatabase_Temp, schedules or
 * cancels the repeating AlarmManager update and pushes fresh RemoteViews. Static fields such as
 * appWidgetId, option_radio and the PendingIntent maps outlive a single activity instance, and
 * AddPhoto.ImgNum is seeded, read and reset here.
 */
package com.jalrorel.photoslidewidget;

import android.app.AlarmManager;
import android.app.ListActivity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class Setting extends ListActivity implements View.OnClickListener{

	/**
	 * Message codes for mHandler: START launches the worker thread, END comes from the Worker
	 * timer task, and EXCEPTION is posted by applySetting's catch block.
	 */
	private final int START = 1;
	private final int END = 2;
	private final int EXCEPTION = 3;

	/**
	 * Created on START; its Worker first fires END after DELAY_TIME, and END cancels it.
	 */
	private Timer timer;
	private MyProgressDialog myProgressDialog;
	
	/**
	 * Indexed by slide type. Types 0 and 1 (touch, lock) have no timer, and types 2 and up are
	 * timed; code elsewhere tests "mSlide_Type > SlideTime.LOCK". The default type 3 matches the
	 * 10000 ms default time.
	 */
	private final Integer[] STR = {
			R.string.slidetime_touch,
			R.string.slidetime_lock,
			R.string.slidetime_5sec,
			R.string.slidetime_10sec,
			R.string.slidetime_20sec,
			R.string.slidetime_30sec,
			R.string.slidetime_1min};
	
	private ViewListAdapter mAdapter;
	private Context mContex;
	
	/**
	 * Titles of the five list rows, in the order of the position constants IMAGE_PHOTO through
	 * IMAGE_EDITTEXT; the adapter's row count is this array's length.
	 */
	private Integer[] mTitles = {
			R.string.setting_menu1,
			R.string.setting_menu2,
			R.string.setting_menu3,
			R.string.setting_menu4,
			R.string.setting_menu5,
	};
	
	/**
	 * Value text shown beside each row, using the same index as mTitles; onCreate fills it with
	 * initial strings and each returning sub-screen replaces its entry.
	 */
	private String[] mDialogue = new String[5] ;
	/**
	 * Caption data saved with the option: typed text, or a time or date string captured when the
	 * option was picked; null means no option value will be written.
	 */
	private String mOptionValue = null; 
	
	private TextView mSetting_title;
	private Button mCreate_btn;
	private Button mPreview_btn;
	
	/**
	 * Id of the widget being modified; used only in re-setting mode, while add mode uses the
	 * static appWidgetId.
	 */
	private int mWidget_Id;
	
	/**
	 * RE_SETTING matches the "setting" extra value; mSetting_Status is RE_SETTING when modifying
	 * and 0 when adding, and every branch uses it to choose between mWidget_Id and appWidgetId.
	 */
	private final int RE_SETTING = 1;
	private int mSetting_Status = RE_SETTING;
	
	/**
	 * Row positions; the first four also serve as request codes, and IMAGE_EDITTEXT (the help row)
	 * doubles as the request code for TextInput.
	 */
	private final int IMAGE_PHOTO = 0;
	private final int IMAGE_FRAME = 1;
	private final int IMAGE_SLIDE_TYPE = 2;
	private final int IMAGE_OPTION = 3;
	private final int IMAGE_EDITTEXT = 4;
	
	/**
	 * Set from EXTRA_APPWIDGET_ID in onCreate; being static, it keeps a previous value when a
	 * later intent carries no extras.
	 */
	public static int appWidgetId;
		
	private final int INVALID = -1;
	/**
	 * Frame indices split three ways: 0 is no frame, 1 to 9 are masks whose alpha is applied to
	 * each photo, and values above 9 are kept as a separate frame bitmap at widget size while the
	 * photos are restored unmasked.
	 */
	public static final int IMAGE_MASK = 9;
	
	/**
	 * mFrame_Id stays INVALID until the frame picker returns OK, and re-setting mode only rewrites
	 * the stored frame when it has changed; mFrame_Index indexes FrameImgList.SELECT_IMAGES.
	 */
	private int mFrame_Id = -1;
	private int mFrame_Index = 0;
	/**
	 * Defaults for a new widget; reSetting overwrites both from the database.
	 */
	private int mSlide_Type = SlideTime.SEC10;
	private int mSlide_Time = 10000;
	
	/**
	 * Option type codes, stored in the database and compared against the "optionNum" result from
	 * Option.
	 */
	private final int NONE = 0;
	private final int TEXT = 1;
	private final int TIME = 2;
	private final int DATE = 3;
	
	/**
	 * Current selections; onCreate resets them to the defaults before reSetting loads the stored
	 * ones.
	 */
	public static int option_radio = 0;
	public static int slidetime_radio = SlideTime.SEC10;
	
	/**
	 * Maps a widget id to the PendingIntent of its repeating update alarm so a later change can
	 * cancel it; as a static map it is lost when the process ends.
	 */
	public static HashMap<Integer,PendingIntent> mHashmap_pending = new HashMap<Integer, PendingIntent>();
	public static HashMap<Integer,PendingIntent> mHashmap_pending_click = new HashMap<Integer, PendingIntent>();
	
	/**
	 * Milliseconds before the timer dismisses the progress dialog; the dialog is also dismissed on
	 * EXCEPTION and in onStop.
	 */
	private final int DELAY_TIME = 20000;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		mContex = getApplicationContext();
		mDialogue[0] = mContex.getResources().getString(R.string.setting_init_menu1);
		mDialogue[1] = mContex.getResources().getString(R.string.setting_init_menu2);
		mDialogue[2] = mContex.getResources().getString(R.string.setting_init_menu3);
		mDialogue[3] = mContex.getResources().getString(R.string.setting_init_menu2);
		mDialogue[4] = mContex.getResources().getString(R.string.setting_init_menu4);
		
		mSetting_title = (TextView) findViewById(R.id.setting_title);
		mSetting_title.setSelected(true);
		
		mCreate_btn = (Button) findViewById(R.id.create_btn);
		mPreview_btn = (Button) findViewById(R.id.preview_btn);

		mCreate_btn.setOnClickListener(this);
		mPreview_btn.setOnClickListener(this);

		// Static selections are reset here so choices made for an earlier widget do not carry
		// over; reSetting may replace them.
		slidetime_radio = SlideTime.SEC10;

		option_radio = NONE;
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Get appWidgetID
		setResult(RESULT_CANCELED);
		if (extras != null) {
			appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// A "setting" extra of 1 means modify mode, and the widget id then comes from "WidgetID"
		// instead of EXTRA_APPWIDGET_ID.
		if(intent.getIntExtra("setting",INVALID) == RE_SETTING){
			// Click to re-setting
			mCreate_btn.setText(R.string.modify_btn_str);
			mSetting_title.setText(R.string.setting_modify_title);
			mSetting_Status = RE_SETTING;
			reSetting(intent.getIntExtra("WidgetID", INVALID));
			
		}else{
			// Add widget
			mCreate_btn.setText(R.string.ok_btn_str);
			mSetting_title.setText(R.string.setting_title);
			mSetting_Status = 0;
			// Check appWidgetId status
			if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
				// Without a valid id there is nothing to configure, so the activity closes with
				// the RESULT_CANCELED set above.
				finish();
				return;
			}
		}		
		
		// The adapter is built after reSetting so its first render shows the loaded values.
		mAdapter = new ViewListAdapter(this);
		setListAdapter(mAdapter);
		
		// Create the adView
	    AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID"); 
	    LinearLayout layout = (LinearLayout)findViewById(R.id.ad);
	    layout.addView(adView);
	    adView.loadAd(new AdRequest());	    
	}
	
	/**
	 * Loads a stored widget's frame, slide timing, option and image count into the fields and row
	 * texts, then refreshes every widget through the static overload.
	 */
	private void reSetting(int widget_id){
		ImageDatabase_Temp db = new ImageDatabase_Temp(this);
		
		mFrame_Index = db.getFrameType(widget_id);
		mWidget_Id = widget_id;
		
		Bitmap frame = db.getFrame(widget_id,0);
		
		// The frame row reads yes when a frame bitmap is stored or the index is a mask; for
		// example, index 5 with no stored bitmap gives yes, while index 0 gives no.
		if(frame != null)
		{
			mDialogue[1] = mContex.getResources().getString(R.string.setting_value_yes);
			// Only the presence of the bitmap matters here, so it is recycled at once.
			frame.recycle();
		}else {
			if(mFrame_Index > 0 && mFrame_Index <= IMAGE_MASK) mDialogue[1] = mContex.getResources().getString(R.string.setting_value_yes);
			else mDialogue[1] = mContex.getResources().getString(R.string.setting_value_no);
		}
		
		Bundle widget_bundle = db.getWidget(widget_id);
		int widget_type = widget_bundle.getInt("type");
		int widget_time = widget_bundle.getInt("time");
		
		mSlide_Type = widget_type;
		slidetime_radio = mSlide_Type;
		// The stored type indexes STR directly, so it must lie between 0 and 6.
		mDialogue[2] = getApplicationContext().getResources().getString(STR[widget_type]);
		mSlide_Time = widget_time;
		
		int option_type = db.getOption(widget_id).getInt("type");
		// A NONE option leaves option_radio at the NONE that onCreate set.
		if(option_type != NONE){
			option_radio = option_type;
			switch(option_type){
			case TEXT:
				mDialogue[3] = mContex.getResources().getString(R.string.option_value_text);
				break;
			case TIME:
				mDialogue[3] = mContex.getResources().getString(R.string.option_value_time);
				break;
			case DATE:
				mDialogue[3] = mContex.getResources().getString(R.string.option_value_date);
				break;
			}
			
		}else{
			mDialogue[3] = mContex.getResources().getString(R.string.setting_value_no);
		}
				
		Parcelable[] parcelArray = db.getWidgetImages(widget_id).getParcelableArray("images");
		Bitmap[] bmps = (Bitmap[]) parcelArray;
		// The row shows the stored image count followed by the page string, and AddPhoto.ImgNum is
		// seeded with the same count, which onActivityResult reads back later.
		mDialogue[0] = bmps.length + mContex.getResources().getString(R.string.setting_page);
		AddPhoto.ImgNum = bmps.length;
		
		mOptionValue = db.getOption(widget_id).getString("data");
		db.close();
		
		// After loading, every stored widget is refreshed through the static overload.
		reSetting(getApplicationContext());
	}
	
	/**
	 * Groups stored widget ids by size code and calls onUpdate on a new provider instance for each
	 * size; for example, rows sized small, large, small send two ids to PhotoSlideWidget1, one to
	 * PhotoSlideWidget3 and none to PhotoSlideWidget2.
	 */
	public static void reSetting(Context context){
		ImageDatabase_Temp db = new ImageDatabase_Temp(context);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// A shallow copy of the list returned by the database is iterated.
		ArrayList<Bundle> al_info = (ArrayList<Bundle>) db.getWidgetInfoAllIds().clone();
		
		ArrayList<Integer> al_ids1 = new ArrayList<Integer>();
		ArrayList<Integer> al_ids2 = new ArrayList<Integer>();
		ArrayList<Integer> al_ids3 = new ArrayList<Integer>();
		
		int[] ar_ids;
		
		Bundle bundle = new Bundle();
		// Ids whose size matches none of the three codes are skipped.
		for(int i=0;i<al_info.size();i++){
			bundle = al_info.get(i);
			if(bundle.getInt("size") == PhotoSlideUpdateService.SIZE_SMALL){
				al_ids1.add(bundle.getInt("id"));
			}else if(bundle.getInt("size") == PhotoSlideUpdateService.SIZE_MEDIUM){
				al_ids2.add(bundle.getInt("id"));
			}else if(bundle.getInt("size") == PhotoSlideUpdateService.SIZE_LARGE){
				al_ids3.add(bundle.getInt("id"));
			}
		}
		
		// Each size group is updated only when that provider's static filter is null and the group
		// is non-empty.
		if(PhotoSlideWidget1.filter == null){
			PhotoSlideWidget1 widget1 = new PhotoSlideWidget1();
			if(al_ids1.size() > 0){
				ar_ids = new int[al_ids1.size()];
				for(int i=0;i<al_ids1.size();i++){
					ar_ids[i] = al_ids1.get(i);
				}
				widget1.onUpdate(context, manager, ar_ids);
			}
		}
		
		if(PhotoSlideWidget2.filter == null){
			PhotoSlideWidget2 widget2 = new PhotoSlideWidget2();
			if(al_ids2.size() > 0){
				ar_ids = new int[al_ids2.size()];
				for(int i=0;i<al_ids2.size();i++){
					ar_ids[i] = al_ids2.get(i);
				}
				widget2.onUpdate(context, manager, ar_ids);
			}
		}
		
		if(PhotoSlideWidget3.filter == null){
			PhotoSlideWidget3 widget3 = new PhotoSlideWidget3();
			if(al_ids3.size() > 0){
				ar_ids = new int[al_ids3.size()];
				for(int i=0;i<al_ids3.size();i++){
					ar_ids[i] = al_ids3.get(i);
				}
				widget3.onUpdate(context, manager, ar_ids);
			}
		}
		db.close();
	}
	
	/**
	 * Each row position opens its sub-screen; the photo and frame rows work on the active widget
	 * id chosen by mSetting_Status.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch(position) {
		
		case IMAGE_PHOTO:
			Intent intent_image = new Intent(this, AddPhoto.class);
			if(mSetting_Status == 0) {
				intent_image.putExtra("widgetId", appWidgetId);
			}else {
				intent_image.putExtra("widgetId", mWidget_Id);
			}
			// AddPhoto receives mSetting_Status (0 or RE_SETTING) as the "setting" extra.
			intent_image.putExtra("setting", mSetting_Status);
			startActivityForResult(intent_image,IMAGE_PHOTO);
			
			break;

		case IMAGE_FRAME:
			int widgetId;
			ImageDatabase_Temp db = new ImageDatabase_Temp(Setting.this);
			if(mSetting_Status == 0) {
				widgetId = appWidgetId;
			}else {
				widgetId = mWidget_Id;
			}
			
			// The frame picker opens only once at least one image is stored for the widget;
			// otherwise a toast is shown.
			if(db.getImageCount(widgetId) == 0){
				Toast.makeText(getApplicationContext(), R.string.setting_notify2, Toast.LENGTH_LONG).show();				
			}else{
				Intent intent_frame = new Intent(this, FrameImgList.class);
				startActivityForResult(intent_frame,IMAGE_FRAME);
			}
			db.close();
			break;
			
		case IMAGE_SLIDE_TYPE: // 效果
			Intent intent_effect = new Intent(this, SlideTime.class);
			startActivityForResult(intent_effect,IMAGE_SLIDE_TYPE);
			break;
			
		case IMAGE_OPTION: //其他設定
			Intent intent_option = new Intent(this, Option.class);
			startActivityForResult(intent_option, IMAGE_OPTION);
			break;
			
		case IMAGE_EDITTEXT:
			// The help row uses startActivity with no result, so the IMAGE_EDITTEXT request code
			// is left for TextInput.
			Intent intent_help = new Intent(this, HelpPage.class);
			startActivity(intent_help);
			break;
		}
		// Fixed drawables are set on the clicked row and its play button view after any row click.
		v.setBackgroundResource(R.drawable.mobi_sw_sp01_002);
		View view_temp = v.findViewById(R.id.play_btn_bg_nor);
		view_temp.setBackgroundResource(R.drawable.mobi_sw_sp01_004);
	}
	
	/**
	 * Every case acts only on RESULT_OK, so a cancelled sub-screen keeps the earlier choice.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        case IMAGE_PHOTO:
        	if (resultCode == RESULT_OK) {
        		// The photo row text is rebuilt from the count AddPhoto leaves in ImgNum.
        		mDialogue[0] = AddPhoto.ImgNum + mContex.getResources().getString(R.string.setting_page);
        		mAdapter.notifyDataSetChanged();
            }
        	break;
        case IMAGE_FRAME:
            if (resultCode == RESULT_OK) {
            	mFrame_Id = data.getIntExtra("frameImg", INVALID);
            	mFrame_Index = data.getIntExtra("frameIndex", INVALID);
            	// Index 0 means no frame; any other returned index shows yes.
            	if(mFrame_Index == 0)
            	mDialogue[1] = mContex.getResources().getString(R.string.setting_value_no);
            	else mDialogue[1] = mContex.getResources().getString(R.string.setting_value_yes);
            	mAdapter.notifyDataSetChanged();
            }
            break;
            
        case IMAGE_SLIDE_TYPE:
            if (resultCode == RESULT_OK) {
            	// The slide type and its label are replaced only when "slide_type" is present,
            	// while "slide_time" is read unconditionally.
            	if(data.getIntExtra("slide_type", INVALID) != INVALID) {
            		mSlide_Type = data.getIntExtra("slide_type", INVALID);
            		mDialogue[2] = data.getStringExtra("slide_str");
            	}
            	mSlide_Time = data.getIntExtra("slide_time", INVALID);
            	mAdapter.notifyDataSetChanged();
            }
            break;
            
        case IMAGE_OPTION:
            if (resultCode == RESULT_OK) {
            	// The row label is taken from the result before the option number is dispatched.
            	mDialogue[3] = data.getStringExtra("option");
            	mAdapter.notifyDataSetChanged();
            	// NONE clears the value, TEXT opens TextInput and receives the text later in the
            	// IMAGE_EDITTEXT case, and TIME and DATE capture the current time or date as a
            	// string right now.
            	if(data.getIntExtra("optionNum", INVALID) == NONE) {
            		mOptionValue = null;
            		option_radio = NONE;
            	}else if(data.getIntExtra("optionNum", INVALID) == TEXT) {
            		Intent intent_textinput = new Intent(this, TextInput.class);
            		startActivityForResult(intent_textinput,IMAGE_EDITTEXT);
            		option_radio = TEXT;
            	}else if(data.getIntExtra("optionNum", INVALID) == TIME) {
            		mOptionValue = getTime();
            		option_radio = TIME;
            	}else if(data.getIntExtra("optionNum", INVALID) == DATE) {
            		mOptionValue = getDate();
            		option_radio = DATE;
            	}
            	
            }
            break;
            
        case IMAGE_EDITTEXT:
            if (resultCode == RESULT_OK) {
            	// Only an OK result stores the text; a cancel keeps the previous mOptionValue even
            	// though option_radio is already TEXT.
            	mOptionValue = data.getStringExtra("text");
            }
            break;
        }
    }
	
	/**
	 * Decodes in two passes, first reading only the bounds and then decoding with a power-of-two
	 * sample size, and finally scales to exactly _width by _height without keeping the aspect
	 * ratio. For example, a 1600x1200 file targeted at 160x200 gives differences of 1000 (height)
	 * and 1440 (width), so it scales by width: 1600/160 = 10, log2 is about 3.32, floored to 3, so
	 * inSampleSize is 8, the decode yields 200x150, and that is scaled to 160x200.
	 */
	public Bitmap resizeImage(String path, int _width, int _height){
		float width = _width;
		float height = _height;
		Bitmap tempBitmap = null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        try{
	        InputStream inputStream = new FileInputStream(path);
	        BitmapFactory.decodeStream(inputStream, null, opts);
	        inputStream.close();
	        
	        Boolean scaleByHeight = Math.abs(opts.outHeight - height) >= Math.abs(opts.outWidth - width);
	        // Images under 16 KiB at two bytes per pixel are decoded whole; 80x100 gives 16000,
	        // which is below 16384.
	        if(opts.outHeight * opts.outWidth * 2 >= 16*1024){
		        // A ratio below 1 makes the log negative, so the sample size rounds to 0, which
		        // BitmapFactory treats the same as 1.
		        opts.inSampleSize = (int)Math.pow(2.0d, Math.floor(Math.log(scaleByHeight ? opts.outHeight / height : opts.outWidth / width) / Math.log(2.0d)));
		        opts.inJustDecodeBounds = false;
		        opts.outHeight = 0;
		        opts.outWidth = 0;
		        InputStream inputStream1 = new FileInputStream(path);
		        tempBitmap = BitmapFactory.decodeStream(inputStream1, null, opts);
		        inputStream1.close();
	        }else{
	        	inputStream = new FileInputStream(path);
	        	tempBitmap = BitmapFactory.decodeStream(inputStream);
	        	inputStream.close();
	        }
        }catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
        
        // A file that could not be opened or decoded gives null.
        if(tempBitmap == null) return null;
        // The intermediate decode is recycled once the exact-size copy exists.
        Bitmap reiszeBitmap = Bitmap.createScaledBitmap(tempBitmap, _width, _height, true);
        tempBitmap.recycle();
        return reiszeBitmap;
	}
	
	/**	 
	 * Set widget data, Start update service, Build widget
	 * 
	 * */ 
	private void applySetting(Context context){
		// Runs on the worker thread started by mHandler's START; any exception posts EXCEPTION,
		// which dismisses the progress dialog.
		try 
		{
			if(mSetting_Status == RE_SETTING){
				ImageDatabase_Temp db = new ImageDatabase_Temp(Setting.this);
				
				// getWidgetSize returns size code, width and height, in that order.
				int[] info = getWidgetSize(getApplicationContext(), mWidget_Id);
				int width = info[1];
				int height = info[2];
	
				
				// A frame picked in this session is stored at widget size, and then the photos are
				// handled by index: 0 restores each backup, 1 to 9 mask each photo, and above 9
				// restore each backup.
				if(mFrame_Id != INVALID) {
					Bitmap bitmap_frame = BitmapFactory.decodeResource(context.getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
					Bitmap bitmap_resize = Bitmap.createScaledBitmap(bitmap_frame, width, height, true);
					bitmap_frame.recycle();
					db.updateFrame(mWidget_Id,mFrame_Index,bitmap_resize);
					if(mFrame_Index == 0){
						for(int j=0;j<db.getImageCount(mWidget_Id);j++){
							db.getImageBackup(mWidget_Id,j);
							db.restoreImage(mWidget_Id,j);
						}
					}
					if(mFrame_Index > 0 && mFrame_Index <= IMAGE_MASK){
						for(int j=0;j<db.getImageCount(mWidget_Id);j++){
							Bitmap temp = db.getImageBackup(mWidget_Id,j);
							// The backup copy is masked when one exists; otherwise the current
							// image is used.
							if(temp == null) temp = db.getImage(mWidget_Id,j);							
							if(temp != null) {
								Bitmap bitmap_mask = BitmapFactory.decodeResource(getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
								bitmap_mask = Bitmap.createScaledBitmap(bitmap_mask, temp.getWidth(), temp.getHeight(), true);						
								db.setImageMask(mWidget_Id, temp, bitmap_mask, j);
							}
						}
					}
					if(mFrame_Index > IMAGE_MASK){
						for(int j=0;j<db.getImageCount(mWidget_Id);j++){
							db.getImageBackup(mWidget_Id,j);
							db.restoreImage(mWidget_Id,j);
						}
					}
				}else{
					// With no new frame but an existing mask frame, only images lacking a backup
					// copy are masked.
					if(mFrame_Index > 0 && mFrame_Index <= IMAGE_MASK){
						for(int j=0;j<db.getImageCount(mWidget_Id);j++){
							if(db.getImageBackup(mWidget_Id, j) == null){
								Bitmap temp = db.getImage(mWidget_Id, j);
								Bitmap bitmap_mask = BitmapFactory.decodeResource(getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
								bitmap_mask = Bitmap.createScaledBitmap(bitmap_mask, temp.getWidth(), temp.getHeight(), true);
								db.setImageMask(mWidget_Id, temp, bitmap_mask, j);
							}
						}
					}
				}
				
				// A NONE option deletes the stored row and clears the value, so the block below
				// writes nothing.
				if(option_radio == NONE){
					db.deleteOption(mWidget_Id);
					mOptionValue = null;
				}
				
				// An existing option row is updated; otherwise a new one is inserted.
				if(mOptionValue != null){
					if(db.getOption(mWidget_Id).getString("data") != null){
						db.updateOption(mWidget_Id, option_radio, mOptionValue);
					}else {
						db.setOption(mWidget_Id, option_radio, mOptionValue);
					}
				}
				
				Bundle widget_bundle = db.getWidget(mWidget_Id);
				int widget_type = widget_bundle.getInt("type");
				int widget_time = widget_bundle.getInt("time");
					
				// Alarms change only when the slide type changed; within the timed branch, the
				// alarm and stored type are replaced only when the time also differs from the
				// stored one.
				if(mSlide_Type != widget_type)
				{
					if(mSlide_Type > SlideTime.LOCK)
					{
						if(mSlide_Time != widget_time)
						{
							Intent serviceIntent = new Intent(context, PhotoSlideUpdateService.class);
							serviceIntent.putExtra("appWidgetId", mWidget_Id);
							// The widget id is the PendingIntent request code, so each widget gets
							// a distinct intent.
							PendingIntent pendingIntent = PendingIntent.getService(context, mWidget_Id,serviceIntent, 0);
							AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							// The previous alarm for this widget is cancelled before its map entry
							// is replaced, so only one alarm per widget stays registered through
							// this map.
							if(mHashmap_pending.containsKey(mWidget_Id)){
								PendingIntent cancel_pendingintent = mHashmap_pending.get(mWidget_Id);
								alarmManager.cancel(cancel_pendingintent);
								mHashmap_pending.remove(mWidget_Id);
							}
							mHashmap_pending.put(mWidget_Id, pendingIntent);
							// The first run is now, then every mSlide_Time ms.
							alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), mSlide_Time, pendingIntent);
							db.updateWidgetType(mWidget_Id, mSlide_Type, mSlide_Time);
						}
											
					}else if(mSlide_Type == SlideTime.TOUCH || mSlide_Type == SlideTime.LOCK)
					{
						// Touch and lock types store INVALID as their time and drop any running
						// alarm.
						db.updateWidgetType(mWidget_Id, mSlide_Type, INVALID);
						if(mHashmap_pending.containsKey(mWidget_Id)){
							PendingIntent cancel_pendingintent = mHashmap_pending.get(mWidget_Id);
							AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
							alarmManager.cancel(cancel_pendingintent);
							mHashmap_pending.remove(mWidget_Id);
						}
					}				
				}
				
				// Images flagged with deleteimg 1 are removed, after which the order, status and
				// stored image count are refreshed.
				int nCount = db.getImageCount(mWidget_Id);
				for (int i = 0; i < nCount; i++) {
					Bundle bundle = db.getImageInfo(mWidget_Id, i);
					int delete = bundle.getInt("deleteimg");
					if(delete == 1)db.deleteImageSelected(mWidget_Id, i);
				}
				
				db.setImageSort(mWidget_Id);
				db.updateImageStatus(mWidget_Id, 0, 0);
				db.updateWidgetImageCount(mWidget_Id);
				db.close();
				
				// The widget's view is rebuilt from the saved state, ImgNum is reset for the next
				// session, and the activity closes.
				RemoteViews view = PhotoSlideUpdateService.buildUpdate(this, mWidget_Id);
				AppWidgetManager manager = AppWidgetManager.getInstance(this);
				manager.updateAppWidget(mWidget_Id, view);
				AddPhoto.ImgNum = 0;
				finish();
				
			}else 
			{

				ImageDatabase_Temp db = new ImageDatabase_Temp(Setting.this);
				// With no images stored, nothing is created and the activity finishes with the
				// RESULT_CANCELED set in onCreate.
				if(db.getImageCount(appWidgetId) == 0)//檢查圖片有沒成功塞進DB
				{}else {
					
					int[] info = getWidgetSize(getApplicationContext(), appWidgetId);
					int size = info[0];
					int width = info[1];
					int height = info[2];
					
					db.createWidget(appWidgetId, mSlide_Type, mSlide_Time, 0, size);
					
					// A frame row is stored even for index 0, using SELECT_IMAGES[0] scaled to the
					// widget size.
					Bitmap bitmap_frame = BitmapFactory.decodeResource(context.getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
					Bitmap bitmap_resize = Bitmap.createScaledBitmap(bitmap_frame, width, height, true);
					db.setFrame(appWidgetId,0,mFrame_Index,bitmap_resize);
					// Photos are masked or restored only when a non-zero frame was picked; above 9
					// restores backups, and 1 to 9 masks each current image.
					if(mFrame_Id != INVALID && mFrame_Index != 0){
						if(mFrame_Index > IMAGE_MASK){
							for(int j=0;j<db.getImageCount(appWidgetId);j++){
								db.getImageBackup(appWidgetId,j);
								db.restoreImage(appWidgetId,j);
							}
						}else if(mFrame_Index <= IMAGE_MASK){
							for(int j=0;j<db.getImageCount(appWidgetId);j++){
								Bitmap temp = db.getImage(appWidgetId,j);
								if(temp != null) {
									Bitmap bitmap_mask = BitmapFactory.decodeResource(getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
									bitmap_mask = Bitmap.createScaledBitmap(bitmap_mask, temp.getWidth(), temp.getHeight(), true);						
									db.setImageMask(appWidgetId, temp, bitmap_mask, j);
								}
							}
						}
					}	
					if(mOptionValue != null){
						db.setOption(appWidgetId, option_radio, mOptionValue);
					}					
					
					// Timed types get a repeating alarm whose first run is immediate and which
					// repeats every mSlide_Time ms; its PendingIntent is kept in the map so a
					// later change can cancel it.
					if(mSlide_Type > SlideTime.LOCK)
					{
						Intent serviceIntent = new Intent(context, PhotoSlideUpdateService.class);
						serviceIntent.putExtra("appWidgetId", appWidgetId);
						PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId,serviceIntent, 0);
						mHashmap_pending.put(appWidgetId, pendingIntent);
						
						Calendar cal = Calendar.getInstance();
						AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
						alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), mSlide_Time, pendingIntent);
					}
					
					RemoteViews view = PhotoSlideUpdateService.buildUpdate(this, appWidgetId);
					AppWidgetManager manager = AppWidgetManager.getInstance(this);
					manager.updateAppWidget(appWidgetId, view);
					
					int nCount = db.getImageCount(appWidgetId);
					for (int i = 0; i < nCount; i++) {
						Bundle bundle = db.getImageInfo(appWidgetId, i);
						int delete = bundle.getInt("deleteimg");
						if(delete == 1)db.deleteImageSelected(appWidgetId, i);
					}
					
					db.setImageSort(appWidgetId);
					db.updateImageStatus(appWidgetId, 0, 0);
					db.updateWidgetImageCount(appWidgetId);
					db.close();
								
					// Make sure we pass back the original appWidgetId
					Intent intent = new Intent();
					// The host receives the same appWidgetId it passed in, together with
					// RESULT_OK.
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					setResult(RESULT_OK, intent);
					
					AddPhoto.ImgNum = 0;
			
				}
				db.close();
				finish();
			}
			
		} catch (Exception e) {
			mHandler.sendEmptyMessage(EXCEPTION);
		}
		
	}
	
	@Override
	public void onClick(View button) {
		if( button == mCreate_btn ){
			
			showProgress();
			
		} else if( button == mPreview_btn ){
			
			Intent intent_preview = new Intent(this, Preview.class);
			ImageDatabase_Temp db = new ImageDatabase_Temp(Setting.this);
			int widgetId;
			if(mSetting_Status == 0) { 
				widgetId = appWidgetId;
			}else {
				widgetId = mWidget_Id;
			}
			
			// Preview needs at least one stored image; otherwise a toast is shown.
			if(db.getImageCount(widgetId) == 0) {
				Toast.makeText(getApplicationContext(), R.string.setting_notify1, Toast.LENGTH_SHORT).show();
			}else {
				Bundle bundle = new Bundle();
				Bitmap bitmap = null;	
				// For mask frames, the preview image is built pixel by pixel from the first photo
				// (its backup if one exists) and the mask scaled to the photo's size.
				if(mFrame_Index > 0 && mFrame_Index <= IMAGE_MASK) {
					bitmap = db.getImageBackup(widgetId, 0);
					if(bitmap == null) bitmap = db.getImage(widgetId, 0);
					int[] pixelcolor1 = new int[bitmap.getWidth() * bitmap.getHeight()];
					int[] pixelcolor2 = new int[bitmap.getWidth() * bitmap.getHeight()];
					Bitmap bitmap_frame = BitmapFactory.decodeResource(getApplicationContext().getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
					Bitmap mask = Bitmap.createScaledBitmap(bitmap_frame, bitmap.getWidth(), bitmap.getHeight(), true);
					bitmap.getPixels(pixelcolor1, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());  
			        mask.getPixels(pixelcolor2, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
			        
			        // Keep the photo's RGB and take the alpha from the frame mask
			        for(int i=0;i<pixelcolor2.length;i++){
			        	// For example, a photo pixel 0xFF336699 under a mask pixel with alpha 0x80
			        	// becomes 0x80336699.
			        	int pixel = pixelcolor1[i];
			        	int r = (pixel >> 16) & 0xff;
			        	int g = (pixel >> 8) & 0xff;
			        	int b = pixel & 0xff;
			        	int a = (pixelcolor2[i]>>24)&0xff;
			        	pixelcolor1[i] = Color.argb(a,r,g,b);
			        }
			        
			        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);  
			        result.setPixels(pixelcolor1, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight()); 
			        bitmap = result;
				}else{
					bitmap = db.getImageBackup(widgetId, 0);
					if(bitmap == null) bitmap = db.getImage(widgetId, 0);
				}
				bundle.putParcelable("image", bitmap);
				
				int[] info = getWidgetSize(getApplicationContext(), widgetId);
				int width = info[1];
				int height = info[2];
				
				
				// Overlay frames above 9 are passed as a separate bitmap at widget size, index 0
				// puts an explicit null, and mask frames add no "frame" entry.
				if(mFrame_Index != 0) {
					if(mFrame_Index > IMAGE_MASK){
						Bitmap bitmap_frame = BitmapFactory.decodeResource(getApplicationContext().getResources(), FrameImgList.SELECT_IMAGES[mFrame_Index]);
						Bitmap frame = Bitmap.createScaledBitmap(bitmap_frame, width, height, true);
						bitmap_frame.recycle();
						bundle.putParcelable("frame", frame);
					}
				}else if (mFrame_Index == 0) {
					bundle.putParcelable("frame", null);
				}
				intent_preview.putExtra("image_frame", bundle);
				
				intent_preview.putExtra("width", width);
				intent_preview.putExtra("height", height);
	
				intent_preview.putExtra("text", mOptionValue);
				intent_preview.putExtra("widgetId", widgetId);
				startActivity(intent_preview);
			}
			
		}
	}
	
	/**
	 * The dialog is shown before START is posted, so the worker starts only once it is up.
	 */
	private void showProgress()
	{
		myProgressDialog = MyProgressDialog.show(this, "", "", true, true, null);
		mHandler.sendEmptyMessage(START);
	}
	
	/**
	 * Created as a field on the main thread, so handleMessage runs there even when messages come
	 * from the worker thread or the timer.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case START:
				timer = new Timer();
				// END first arrives after DELAY_TIME; END cancels the timer, so the one-second
				// repeat does not keep running.
				timer.schedule(new Worker(), DELAY_TIME, 1000);
				// applySetting runs off the main thread, and both the finish call and the widget
				// update happen there.
				new Thread() {
					 public void run() {
						 applySetting(getBaseContext());
					 }
				}.start();
			break;
			case END:
				try {
					// END dismisses the dialog when the delay expires, whether or not the worker
					// has finished.
					timer.cancel();
					if(myProgressDialog != null)
					myProgressDialog.dismiss();
				} catch (Exception e) {}
			break;	
			
			case EXCEPTION:
				try {
					if(myProgressDialog != null)
					myProgressDialog.dismiss();
				} catch (Exception e) {}
			break;
		}
	}};
	
	/**
	 * Timer task whose only job is to post END back to mHandler.
	 */
	public class Worker extends TimerTask{
		@Override
		public void run() {			
			mHandler.sendEmptyMessage(END);
		}
	}
	
	/**
	 * Maps the widget's provider class to a size code and pixel size: small 80x100, medium
	 * 160x200, large 240x300; an unknown provider gives zeros for all three.
	 */
	public static int[] getWidgetSize(Context context, int appWidgetId)
	{
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(appWidgetId);
		int size = 0, width = 0, height = 0;
		String providerName = info.provider.getClassName();
		if (providerName.equals(PhotoSlideWidget1.class.getName())) {
			size = PhotoSlideUpdateService.SIZE_SMALL;
			width = 80;
			height = 100;
		}else if (providerName.equals(PhotoSlideWidget2.class.getName())) {
			size = PhotoSlideUpdateService.SIZE_MEDIUM;
			width = 160;
			height = 200;
		}else if (providerName.equals(PhotoSlideWidget3.class.getName())) {
			size = PhotoSlideUpdateService.SIZE_LARGE;
			width = 240;
			height = 300;
		}
		
		int[] sizeInfo = new int[3];
		sizeInfo[0] = size;
		sizeInfo[1] = width;
		sizeInfo[2] = height;
		
		return sizeInfo;
	}
	
	/**
	 * Builds the marker first and then the 24-hour time with zero padding; 14:05 gives " PM 14:05"
	 * and 9:07 gives " AM 09:07".
	 */
	public static String getTime() {
		GregorianCalendar gc = new GregorianCalendar();
		int hour, minute;
		String mdate = "";
		hour = gc.get(Calendar.HOUR_OF_DAY);
		minute = gc.get(Calendar.MINUTE);
		
		if (hour >= 0 && hour < 12) {
		    mdate = mdate + " AM ";
		} else if (hour > 11 && hour <= 24) {
			mdate = mdate + " PM ";
		}
		
		if ( hour < 10 ) mdate = mdate + 0;
		mdate = mdate + hour + ":";
		
		if ( minute < 10 ) mdate = mdate + 0;
		mdate = mdate + minute;
		
		return mdate;
	}
	
	public static String getDate(){
		GregorianCalendar gc = new GregorianCalendar();
		int year, month, day;
		String mdate = "";
		year = gc.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added.
		month = gc.get(Calendar.MONTH) + 1;
		day = gc.get(Calendar.DAY_OF_MONTH);
		
		// Year, month and day are joined by dots with two-digit padding; month 3 and day 7 give
		// the suffix .03.07.
		mdate = mdate + year + ".";
		if(month < 10) {
			mdate = mdate + 0;
		}
		mdate = mdate + month + ".";
		if(day < 10) {
			mdate = mdate + 0;
		}
		mdate = mdate + day;
		
		return mdate;
	}
	
	/**
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue;
		// Back discards this session's changes: modify mode deletes the images flagged newimg and
		// restores the earlier order and status, while add mode deletes every image stored under
		// the new id.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			ImageDatabase_Temp db = new ImageDatabase_Temp(this);
			if(mSetting_Status != 0){
				int nCount = db.getImageCount(mWidget_Id);
				for(int i=0;i<nCount;i++){
					Bundle bundle = db.getImageInfo(mWidget_Id, i);
					int news = bundle.getInt("newimg");
					if(news == 1) db.deleteImageSelected(mWidget_Id, i);
				}
				db.setImageSortBack(mWidget_Id);
				for(int j=0;j<nCount;j++){
					db.updateImageStatus(mWidget_Id, 0, 0);
				}
			}else{
				db.deleteImageAll(appWidgetId);
			}
			db.close();
			AddPhoto.ImgNum = 0;
			
			this.setResult(RESULT_CANCELED);
			finish();
			retValue = true;
		} else {
			retValue = super.onKeyDown(keyCode, event);
		}
		return retValue;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// The dialog is dismissed here so it does not stay attached to a stopped activity.
		if(myProgressDialog != null){
			myProgressDialog.dismiss();
		}
	}	
	
	/**
	 * Renders the five title and value rows and swaps their normal and pressed drawables by hand
	 * on touch.
	 */
	private class ViewListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Child views of the last pressed row, set on ACTION_DOWN and restored when the list sees
		 * ACTION_UP.
		 */
		private View view_nor_bg;
		private View view_press_bg;
		private View view_nor_btn;
		private View view_press_btn;
		public ViewListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mTitles.length;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {
			TextView setting_title;
			TextView setting_value;
			ImageView select_nor_bg;
			ImageView select_press_bg;
			ImageView select_nor_btn;
			ImageView select_press_btn;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listrow, null);

				
				// Creates a ViewHolder and stores references to the child views
				
				holder = new ViewHolder();
				holder.setting_title = (TextView) convertView.findViewById(R.id.title);
				holder.setting_value = (TextView) convertView.findViewById(R.id.value);
				holder.select_nor_btn = (ImageView) convertView.findViewById(R.id.play_btn_bg_nor);
				holder.select_press_btn = (ImageView) convertView.findViewById(R.id.play_btn_bg_press);
				holder.select_nor_bg = (ImageView) convertView.findViewById(R.id.select_bg_nor);
				holder.select_press_bg = (ImageView) convertView.findViewById(R.id.select_bg_press);
								
				convertView.setTag(holder);
				
				// Installed whenever a new row is inflated; a view holds one touch listener, so
				// each call replaces the last, and returning false lets the list still handle
				// clicks.
				parent.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							// Before any row was pressed there are no views to restore.
							if(view_nor_btn == null) break;
							view_nor_btn.setVisibility(View.VISIBLE);
							view_press_btn.setVisibility(View.INVISIBLE);
							view_nor_bg.setVisibility(View.VISIBLE);
							view_press_bg.setVisibility(View.INVISIBLE);
							break;
						default:
							break;
						}
						return false;
					}
				});
				
				// Row listener that shows the pressed drawables on ACTION_DOWN and remembers the
				// row's views for the list's ACTION_UP handler.
				convertView.setOnTouchListener(new View.OnTouchListener() {

					public boolean onTouch(View v, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							view_nor_btn = v.findViewById(R.id.play_btn_bg_nor);
							view_press_btn = v.findViewById(R.id.play_btn_bg_press);
							v.findViewById(R.id.play_btn_bg_nor).setVisibility(View.INVISIBLE);
							v.findViewById(R.id.play_btn_bg_press).setVisibility(View.VISIBLE);
							view_nor_bg = v.findViewById(R.id.select_bg_nor);
							view_press_bg = v.findViewById(R.id.select_bg_press);
							v.findViewById(R.id.select_bg_nor).setVisibility(View.INVISIBLE);
							v.findViewById(R.id.select_bg_press).setVisibility(View.VISIBLE);
							
							break;
						default:
							break;
						}
						return false;
					}
				});
			}else {
				// Get the ViewHolder back to get fast access to the TextViews
				holder = (ViewHolder) convertView.getTag();
			}
			
			// bind the data efficiently with the holder
			holder.setting_title.setText(mTitles[position]);
			// The value text comes from mDialogue, so notifyDataSetChanged after a change to it
			// redraws the row.
			holder.setting_value.setText(mDialogue[position]);

			return convertView;
		}
	}

	
}
