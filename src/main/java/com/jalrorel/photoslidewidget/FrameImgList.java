/*
 * Shows a grid of frame thumbnails and returns the user's choice to the caller. The grid draws
 * from IMAGES. A tap returns both the position and the resource at the same index of
 * SELECT_IMAGES, so the two arrays are paired by index and hold 34 entries each. The result goes
 * back on the launching intent with RESULT_OK and the activity finishes. A banner ad is added to
 * the ad layout when the screen is created.
 */
package com.jalrorel.photoslidewidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class FrameImgList extends Activity {
	
	/**
	 * Set in onCreate and set again by the adapter's constructor to the same activity; the adapter
	 * uses it to create cells and decode resources.
	 */
	private Context mContext;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.framelist);
        
        mContext = this;
        
        GridView gridview = (GridView) findViewById(R.id.frameImgView);
        gridview.setAdapter(new ImageAdapter(this));

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            	// Reuses the launching intent so the caller's own extras come back alongside
            	// "frameIndex" and "frameImg".
            	Intent intent = getIntent();
                intent.putExtra("frameIndex", position);
                // Indexes SELECT_IMAGES with a grid position. This stays in range because getCount
                // returns IMAGES.length and both arrays have the same length.
                intent.putExtra("frameImg", SELECT_IMAGES[position]);
                setResult(RESULT_OK,intent);
                finish();
            }
        });        
        
        // The banner is built in code and attached to the layout with id ad; loadAd then requests
        // it with a default AdRequest.
        AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

	    LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
	    layout.addView(adView);

	    AdRequest request = new AdRequest();
	    adView.loadAd(request);
    }
    
    /**
     * Thumbnail resources shown in the grid, each paired with the entry at the same index of
     * SELECT_IMAGES.
     */
    private int[] IMAGES = {
    		R.drawable.ssw_00, R.drawable.ssw_01, R.drawable.ssw_02, R.drawable.ssw_03, R.drawable.ssw_04, R.drawable.ssw_05, R.drawable.ssw_06,
    		R.drawable.ssw_07, R.drawable.ssw_08, R.drawable.ssw_09, R.drawable.ssw_10, R.drawable.ssw_11, R.drawable.ssw_12, R.drawable.ssw_13,
    		R.drawable.ssw_14, R.drawable.ssw_15, R.drawable.ssw_16, R.drawable.ssw_17, R.drawable.ssw_18, R.drawable.ssw_19, R.drawable.ssw_20,
    		R.drawable.ssw_21, R.drawable.ssw_22, R.drawable.ssw_23, R.drawable.ssw_24, R.drawable.ssw_25, R.drawable.ssw_26, R.drawable.ssw_27,
    		R.drawable.ssw_28, R.drawable.ssw_29, R.drawable.ssw_30, R.drawable.ssw_31, R.drawable.ssw_32, R.drawable.ssw_33
    };
    
    /**
     * Public and static, so a frame index can be mapped to its resource without an instance of
     * this activity.
     */
    public static int[] SELECT_IMAGES = {
    		R.drawable.sswl_00, R.drawable.sswl_01, R.drawable.sswl_02, R.drawable.sswl_03, R.drawable.sswl_04, R.drawable.sswl_05, R.drawable.sswl_06,
    		R.drawable.sswl_07, R.drawable.sswl_08, R.drawable.sswl_09, R.drawable.sswl_10, R.drawable.sswl_11, R.drawable.sswl_12, R.drawable.sswl_13,
    		R.drawable.sswl_14, R.drawable.sswl_15, R.drawable.sswl_16, R.drawable.sswl_17, R.drawable.sswl_18, R.drawable.sswl_19, R.drawable.sswl_20,
    		R.drawable.sswl_21, R.drawable.sswl_22, R.drawable.sswl_23, R.drawable.sswl_24, R.drawable.sswl_25, R.drawable.sswl_26, R.drawable.sswl_27,
    		R.drawable.sswl_28, R.drawable.sswl_29, R.drawable.sswl_30, R.drawable.sswl_31, R.drawable.sswl_32, R.drawable.sswl_33
    };
    
    public class ImageAdapter extends BaseAdapter {        
        ImageAdapter(Context c) {
            mContext = c;
        }

        public int getCount() {
            return IMAGES.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView;
            
            if (convertView == null) {
                imageView = new ImageView(mContext);
                // New cells are fixed at 90x120 pixels with the image centred and unscaled, so a
                // larger thumbnail is clipped by its cell.
                imageView.setLayoutParams(new AbsListView.LayoutParams(90, 120));
                imageView.setAdjustViewBounds(false);
                imageView.setScaleType(ImageView.ScaleType.CENTER);
                imageView.setPadding(2, 2, 2, 2);
            }
            else
                imageView = (ImageView) convertView;

            // The thumbnail is decoded again on every call, including for recycled cells, since
            // only the view object is reused.
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), IMAGES[position]);
            imageView.setImageBitmap(bitmap);
            
            return imageView;
        }
    }
}
