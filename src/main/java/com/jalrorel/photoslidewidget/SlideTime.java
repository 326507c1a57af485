/*
 * Shows a borderless popup list of seven slide-interval choices and hands the picked one back to
 * the activity that started it. The adapter fills rows from STR and marks the row whose position
 * equals Setting.slidetime_radio, a static value that the row touch handler also reads to unmark
 * the earlier row when a finger goes down. A tap then reaches onListItemClick, which maps the
 * position to a type, label and millisecond time, stores the position back in
 * Setting.slidetime_radio, and finishes with RESULT_OK and those extras.
 */
package com.jalrorel.photoslidewidget;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

public class SlideTime extends ListActivity {

	/**
	 * Each type constant equals the list position of its row, so a tapped position and its type
	 * share one number.
	 */
	public final static int TOUCH = 0;
	public final static int LOCK = 1;
	public final static int SEC5 = 2;
	public final static int SEC10 = 3;
	private static final int SEC20 = 4;
	private static final int SEC30 = 5;
	private static final int MIN1 = 6;
	/**
	 * Defaults used when the popup opens; a tap on a touch or lock row leaves the time at its last
	 * value, but such a result carries -1 instead.
	 */
	private int mSlideType = SEC10;
	private int mSlideTime = 10 * 1000; // msec
	private String mSlideString = "10초";
	private SlideTimeAdapter mListViewAdapter;
	/**
	 * Marks that no earlier row is recorded in Setting.slidetime_radio.
	 */
	private final int INVALID = -1;
	
	/**
	 * Row labels in list order; index i is the row at position i and also supplies the returned
	 * label.
	 */
	private final Integer[] STR = new Integer[] {
								R.string.slidetime_touch,
								R.string.slidetime_lock,
								R.string.slidetime_5sec,
								R.string.slidetime_10sec,
								R.string.slidetime_20sec,
								R.string.slidetime_30sec,
								R.string.slidetime_1min};

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.slidetime_popup);
		mListViewAdapter = new SlideTimeAdapter(this);
		setListAdapter(mListViewAdapter);
	}
	
	// ListActivity function 
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		switch(position) {
		case 0:
			mSlideType = TOUCH;
			mSlideString = getApplicationContext().getResources().getString(STR[0]);
			break;
		case 1:
			mSlideType = LOCK;
			mSlideString = getApplicationContext().getResources().getString(STR[1]);
			break;
		case 2:
			mSlideType = SEC5;
			mSlideTime = 5 * 1000;
			mSlideString = getApplicationContext().getResources().getString(STR[2]);
			break;
		case 3:
			mSlideType = SEC10;
			mSlideTime = 10 * 1000;
			mSlideString = getApplicationContext().getResources().getString(STR[3]);
			break;
		case 4:
			mSlideType = SEC20;
			mSlideTime = 20 * 1000;
			mSlideString = getApplicationContext().getResources().getString(STR[4]);
			break;
		case 5:
			mSlideType = SEC30;
			mSlideTime = 30 * 1000;
			mSlideString = getApplicationContext().getResources().getString(STR[5]);
			break;
		case 6:
			mSlideType = MIN1;
			mSlideTime = 60 * 1000;
			mSlideString = getApplicationContext().getResources().getString(STR[6]);
			break;
		}

		// Shows the chosen mark on the tapped row before the popup closes.
		v.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_004);
		// Extras go on the intent that started this activity, which is handed back as the result.
		Intent intent = getIntent();
		intent.putExtra("slide_type", mSlideType);
		intent.putExtra("slide_str", mSlideString);
		
		// Only timed types carry a duration: for position 4 the result holds type 4 and 20000 ms,
		// while touch (0) and lock (1) send -1.
		if(mSlideType > LOCK) intent.putExtra("slide_time", mSlideTime);
		else intent.putExtra("slide_time", -1);

		// Remembered so the adapter marks this row the next time the popup is shown.
		Setting.slidetime_radio = position;
		
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		// Forces the platform panel style over the activity's own theme for the popup look.
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	
    class SlideTimeAdapter extends BaseAdapter {

    	private LayoutInflater mInflater;
    	
    	public SlideTimeAdapter(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}
    	
		@Override
		public int getCount() {
			return STR.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		class ViewHolder {
			TextView list_title;
			ImageView list_radio;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.listrow_setting, null);

				holder = new ViewHolder(); 
				holder.list_title = (TextView) convertView.findViewById(R.id.title);
				holder.list_radio = (ImageView) convertView.findViewById(R.id.radio_btn);
				
				convertView.setTag(holder);
			
				// The last row, the one-minute choice, gets its own background when its view is
				// first inflated.
				if(position == 6) convertView.setBackgroundResource(R.drawable.mobi_sw_sp_05_003);
				parent.setOnTouchListener(new View.OnTouchListener() {
			
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return false;
					}
				});
				
				// Returning false leaves the event unconsumed, so the list still scrolls and still
				// delivers the tap to onListItemClick; the down press only moves the mark early.
				convertView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						switch(event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							if(Setting.slidetime_radio != INVALID) {
								ListView vg = (ListView)v.getParent();
								// The stored list position, less the first shown one, is the child
								// index of the earlier choice; a row scrolled off has none to unmark.
								View old = vg.getChildAt(Setting.slidetime_radio - vg.getFirstVisiblePosition());
								if(old != null) old.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_005);
							}
							v.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_004);
							break;
						default:
							break;
						}
			
						return false;
					}
				});
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			// Runs on each bind, including recycled rows, so a reused view never keeps the mark of
			// the row it showed before.
			if (Setting.slidetime_radio != INVALID && Setting.slidetime_radio == position)
				convertView.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_004);
			else
				convertView.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_005);
								
			holder.list_title.setText(STR[position]);
			
			return convertView;
		}
    	
    }


	
}
