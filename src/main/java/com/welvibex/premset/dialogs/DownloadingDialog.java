/*
 * Shows an untitled dialog with a progress bar that callers update through setProgress.
 */
package com.welvibex.premset.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.ProgressBar;

import com.welvibex.premset.R;

public class DownloadingDialog extends Dialog {

	private ProgressBar progressBar;
	
	public DownloadingDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_downloading);
		progressBar = (ProgressBar) findViewById(R.id.downloadingProgressBar);
	}
	
	public void setProgress(int progress){
		// Before onCreate the bar is null, and updates are dropped.
		if(progressBar!=null){
			progressBar.setProgress(progress);
		}
	}
	

}
