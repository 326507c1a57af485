/*
 * Shows a title-less popup with a text field and OK and Cancel buttons, and returns the typed text
 * to its caller. Clicks from both buttons arrive in onClick: OK with non-empty text puts it under
 * "text" on the starting intent and finishes with RESULT_OK, while the other button finishes
 * without setting a result.
 */
package com.jalrorel.photoslidewidget;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

public class TextInput extends Activity implements View.OnClickListener {

	private EditText mTextInput;
	private Button mOk_Btn;
	private Button mCancel_Btn;
	private Intent mIntent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.textinput_popup);
		
		mTextInput = (EditText)findViewById(R.id.textinput_edit);
		mOk_Btn = (Button)findViewById(R.id.textinput_btn_ok);
		mCancel_Btn = (Button)findViewById(R.id.textinput_btn_cancel);
		mOk_Btn.setOnClickListener(this);
		mCancel_Btn.setOnClickListener(this);
	
		mIntent = getIntent();
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid,
			boolean first) {
		super.onApplyThemeResource(theme, resid, first);
		theme.applyStyle(android.R.style.Theme_Panel, true);
	}

	@Override
	public void onClick(View button) {
		if(button == mOk_Btn) {
			String str = mTextInput.getText().toString();
			// Empty input keeps the popup open, so an empty string is never returned.
			if(str.length() != 0) {
				mIntent.putExtra("text", str);
				setResult(Activity.RESULT_OK, mIntent);
				finish();
			}
		} else {
			finish();
		}
		
	}
}
