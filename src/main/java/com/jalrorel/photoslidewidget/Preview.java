/*
 * Shows a panel-styled preview of a widget: the image and frame bitmaps from the "image_frame"
 * bundle extra over a centred root layout sized to the given width and height, plus an optional
 * caption in one of three text views chosen by widget size. The size comes from the widget's
 * ImageDatabase_Temp row, or from the preview width when that row has none.
 */
package com.jalrorel.photoslidewidget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Preview extends Activity{
	private final int INVALID = -1;
    @Override
    protected void onApplyThemeResource(Resources.Theme theme, int resid,
				boolean first) {
			super.onApplyThemeResource(theme, resid, first);
			// Passing true lets the panel style override attributes the manifest theme already
			// set.
			theme.applyStyle(android.R.style.Theme_Panel, true);
	}
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.preview);
    	

    	Intent mIntent = getIntent();
    	Bundle bundle = mIntent.getBundleExtra("image_frame");
    	
    	ImageView mImage = (ImageView)findViewById(R.id.preview_image);
    	ImageView mFrame = (ImageView)findViewById(R.id.preview_frame);

    	Bitmap imageBitmap = bundle.getParcelable("image");
    	Bitmap frameBitmap = bundle.getParcelable("frame");

    	// A missing width or height stays -1, the value of MATCH_PARENT, so the root then fills
    	// its parent.
    	int width = mIntent.getIntExtra("width", INVALID);
    	int height = mIntent.getIntExtra("height", INVALID);
    	String text = mIntent.getStringExtra("text");
    	int widgetId = mIntent.getIntExtra("widgetId", INVALID);
    	
    	RelativeLayout rl = (RelativeLayout)findViewById(R.id.preview_root);
    	RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(width, height);
    	parms.addRule(RelativeLayout.CENTER_IN_PARENT);
    	rl.setLayoutParams(parms);

    	try{
	    	if(imageBitmap != null) {
	    		mImage.setImageBitmap(imageBitmap);
	    	}
	    	if(frameBitmap != null) {
	    		mFrame.setImageBitmap(frameBitmap);    	
	    	}
	    	ImageDatabase_Temp db = new ImageDatabase_Temp(Preview.this);
	    	Bundle db_bundle = db.getWidget(widgetId);
	    	// getInt yields 0 when "size" is absent, which the next check takes as no stored size.
	    	int widget_size = db_bundle.getInt("size");
	    	// Without a stored size, derive it from the preview width
	    	if(widget_size == 0) {
	    		// E.g. width 160 picks SIZE_MEDIUM; any other width leaves widget_size at 0.
	    		switch(width) {
	    		case 80:
	    			widget_size = PhotoSlideUpdateService.SIZE_SMALL;
	    			break;
	    		case 160:
	    			widget_size = PhotoSlideUpdateService.SIZE_MEDIUM;
	    			break;
	    		case 240:
	    			widget_size = PhotoSlideUpdateService.SIZE_LARGE;
	    			break;
	    		}
	    	}
	    	// A null text throws here and the empty catch drops it, so no caption shows while the
	    	// bitmaps already set stay.
	    	if(!text.equals("")) {
	    		if(widget_size == PhotoSlideUpdateService.SIZE_SMALL) {
	    			TextView view = (TextView)findViewById(R.id.preview_txt1);
	    			view.setText(text);
	    			view.setVisibility(View.VISIBLE);
	    		}else if(widget_size == PhotoSlideUpdateService.SIZE_MEDIUM) {
	    			TextView view = (TextView)findViewById(R.id.preview_txt2);
	    			view.setText(text);
	    			view.setVisibility(View.VISIBLE);
	    		}else if(widget_size == PhotoSlideUpdateService.SIZE_LARGE) {
	    			TextView view = (TextView)findViewById(R.id.preview_txt3);
	    			view.setText(text);
	    			view.setVisibility(View.VISIBLE);
	    		}
	    	}
	    	
    	}catch(Exception exception) {
    		
    	}
    }
}
