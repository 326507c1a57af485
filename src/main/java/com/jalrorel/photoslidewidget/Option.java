/*
 * Shows the four bottom-caption choices as a title-less panel list and returns the one pressed to
 * the caller. Row positions equal the NONE, TEXT, TIME and DATE constants, which also index STR,
 * so a click maps straight to a string resource and a number. The static Setting.option_radio is
 * shared with the adapter: it decides which row is drawn selected, the row touch listener repaints
 * by it, and a click stores the new position there before the result intent goes back through
 * setResult and the activity finishes.
 */
package com.jalrorel.photoslidewidget;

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

//하단 옵션을 설정하는 다이얼로그
public class Option extends ListActivity {
	
	public static final int NONE	= 0;
	public static final int TEXT	= 1;
	public static final int TIME	= 2;
	public static final int DATE	= 3;
	
	private OptionAdapter mListViewAdapter = null;
	private String mOptionString;
	private int mOptionNum;
	
	/**
	 * Sentinel in Setting.option_radio meaning no row is remembered, so no radio image is marked
	 * or unmarked.
	 */
	private final int INVALID = -1;
	
	/**
	 * The order must follow the constants above, because positions, constants and indexes here are
	 * used interchangeably.
	 */
	private final Integer[] STR ={
		R.string.option_none,	// NONE
		R.string.option_text,	// TEXT
		R.string.option_time,	// TIME
		R.string.option_date,	// DATE
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window features only before content is set, so this call has to come
		// before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.option_popup);

		mListViewAdapter = new OptionAdapter(this);
		setListAdapter(mListViewAdapter);
	    // Preset to the TEXT label while mOptionNum starts at 0, but every click on rows 0 to 3
	    // overwrites both before they are returned.
	    mOptionString = getApplicationContext().getResources().getString(STR[TEXT]);
	}
	
	@Override
	protected void onListItemClick(ListView l, final View v, int position, long id) {
		switch(position)
		{
		case NONE:
			mOptionString	= getApplicationContext().getResources().getString(STR[NONE]);
			mOptionNum		= NONE;
			break;
		case TEXT:
			mOptionString	= getApplicationContext().getResources().getString(STR[TEXT]);
			mOptionNum		= TEXT;
			break;
		case TIME:
			mOptionString	= getApplicationContext().getResources().getString(STR[TIME]);
			mOptionNum		= TIME;
			break;
		case DATE:
			mOptionString	= getApplicationContext().getResources().getString(STR[DATE]);
			mOptionNum		= DATE;
			break;
		}
		
		// Marks the pressed row at once, since the activity finishes right after and the list is
		// not redrawn.
		v.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_004);
		
		// The launching intent is reused as the result, so extras it already carried go back to
		// the caller with "option" and "optionNum".
		Intent intent = getIntent();
		intent.putExtra("option", mOptionString);
		intent.putExtra("optionNum", mOptionNum);	
		
        // Stored before finishing so the next time this list opens, getView draws this row as
        // selected.
        Setting.option_radio= position;
        
		setResult(RESULT_OK, intent);
		finish();
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		super.onApplyThemeResource(theme, resid, first);

		// Panel style is laid over whatever theme is being applied, so the list shows as a
		// floating popup.
		theme.applyStyle(android.R.style.Theme_Panel, true); 
	}
	

    class OptionAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

    	class ViewHolder{
    		TextView list_title;
   			ImageView list_radio;
    	}
        
                
        public OptionAdapter(Context c) {
            mInflater = LayoutInflater.from(c);
        }
        

        @Override
        public int getCount() {
        	// Always 4 rows, one per STR entry.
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
        
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	
        	ViewHolder holder;
        	
        	if(convertView == null){
        		// Inflated without a parent; the ListView attaches the returned view itself.
        		convertView = mInflater.inflate(R.layout.listrow_setting, null);
        		holder = new ViewHolder();
        		
        		holder.list_title	= (TextView)convertView.findViewById(R.id.title);
        		holder.list_radio   = (ImageView)convertView.findViewById(R.id.radio_btn);

        		convertView.setTag(holder);
        		
        		// Only the last row (DATE) gets this background, and only when its view is first
        		// inflated, so a recycled view keeps the background it was created with.
        		if(position == 3)
        			convertView.setBackgroundResource(R.drawable.mobi_sw_sp_05_003);
        		
        		parent.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int eventaction = event.getAction();
						switch (eventaction) {
						case MotionEvent.ACTION_UP:
							break;
						}
						return false;
					}
				});
        		
        		// Listener is attached once per inflated view and reads the shared static at touch
        		// time, so it stays correct when the view is recycled for another position.
        		convertView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						int eventaction = event.getAction();
						switch (eventaction) {
						case MotionEvent.ACTION_DOWN:
							// On press, the remembered row is unmarked and then this row is marked.
							// The stored position less the first shown one is its child index; a
							// row scrolled off has none to unmark.
							if( Setting.option_radio != INVALID)
							{
								ListView vg = (ListView)v.getParent();
								View old = vg.getChildAt(Setting.option_radio - vg.getFirstVisiblePosition());
								if(old != null) old.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_005);
							}
							
							v.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_004);
							break;
                        default:
                            break;

						}				
						// Returning false leaves the event unconsumed, so the list still turns the
						// touch into onListItemClick.
						return false;
					}
					
        		});
        		
        	}else{
        		holder = (ViewHolder)convertView.getTag();
        	}
        	
			// The remembered row gets the selected image and every other row the unselected one.
			if(Setting.option_radio != INVALID && Setting.option_radio == position)
			{
				convertView.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_004);
			}
			else
			{
				convertView.findViewById(R.id.radio_btn).setBackgroundResource(R.drawable.mobi_sw_sp_05_005);
			}
			
			// STR holds resource ids, so the Integer unboxes to an int and TextView looks the
			// string up itself.
			holder.list_title.setText(STR[position]);
        	
        	return convertView;
        }

    }    
    
}
