/*
 * Builds a busy dialog. show creates it with the NewDialog style, applies the title, cancel flag
 * and cancel listener, adds one ProgressBar sized to wrap its content, shows the dialog and
 * returns it so the caller can dismiss it later.
 */
package com.jalrorel.photoslidewidget;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;

/**
 * Busy dialog shown while Setting applies its settings: a spinner alone on a see-through window.
 */
public class MyProgressDialog extends Dialog {

	public MyProgressDialog(Context context) {
		// All of the window's look comes from R.style.NewDialog.
		super(context, R.style.NewDialog);
	}

	public static MyProgressDialog show(Context context, CharSequence title, CharSequence message,
			boolean indeterminate, boolean cancelable, OnCancelListener cancelListener) {
		MyProgressDialog dialog = new MyProgressDialog(context);
		dialog.setTitle(title);
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		ProgressBar progress = new ProgressBar(context);
		progress.setIndeterminate(indeterminate);
		dialog.addContentView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The dialog is already on screen when show returns.
		dialog.show();
		return dialog;
	}
}
