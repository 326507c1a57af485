/*
 * Shows a help image chosen by the device locale's country, closes when its button is pressed, and
 * attaches a banner ad to the ad layout.
 */
package com.jalrorel.photoslidewidget;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class HelpPage extends Activity {

	private Button mBtn;
	private ImageView help;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This must come before setContentView, because Android rejects window feature requests
		// once content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		setContentView(R.layout.help);

		mBtn = (Button)findViewById(R.id.help_btn);
		mBtn.setOnClickListener(new View.OnClickListener() {			

			public void onClick(View button) {
				if(button == mBtn) {
					finish();
				}
			}
		});
		
		help = (ImageView)findViewById(R.id.help_img);
		
		// Only the country code is checked: KR and JP each get their own image, and every other
		// country gets the English one.
		if (getResources().getConfiguration().locale.getCountry().equals("KR"))
			help.setBackgroundResource(R.drawable.mobi_sw_pre_help_kr);
		else if (getResources().getConfiguration().locale.getCountry().equals("JP"))
			help.setBackgroundResource(R.drawable.mobi_sw_pre_help_jp);
		else
			help.setBackgroundResource(R.drawable.mobi_sw_pre_help_en);
		
		AdView adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");

	    LinearLayout layout = (LinearLayout) findViewById(R.id.ad);
	    layout.addView(adView);

	    AdRequest request = new AdRequest();
	    adView.loadAd(request);
	}
}
