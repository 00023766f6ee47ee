/*
 * Shows a non-cancelable startup dialog whose web view renders an HTML asset after filling its
 * format placeholders from a string array. The user leaves through the continue button or through
 * a page script calling Android.closeDialog().
 */
package com.welvibex.premset.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.fragments.utils.PremsetWebViewClient;

import java.io.IOException;
import java.io.InputStream;

public class StartupDialog extends Dialog {

	public StartupDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_web_view);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Button continueBtn = (Button) findViewById(R.id.continue_with_premset);

        continueBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        WebView webView = (WebView) findViewById(R.id.dialogWebView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new PremsetWebViewClient(getContext()));
        webView.setVerticalScrollBarEnabled(true);
        // Exposes this dialog to page scripts under the global name Android; only methods
        // annotated with JavascriptInterface, here closeDialog, are callable from the page.
        webView.addJavascriptInterface(this, "Android");

        // load static html text from assets and fill in its placeholders
        String str = null;
        InputStream is = null;
        try {
            is = getContext().getResources().getAssets().open("html/" + getContext().getResources().getString(R.string.startup_dialog_file));
            // The value from available() is taken as the whole asset's length, and a single read
            // fills the buffer; the bytes are then decoded with the platform default charset.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            str = new String(buffer);
        } catch (IOException e) {
        	Log.e(getClass(), "IOException", e);
		} finally {
            if (is != null) {
                try {
					is.close();
				} catch (IOException e) {
					Log.e(getClass(), "IOException", e);
				}
            }
        }
        // Format specifiers in the HTML are filled in order from the array's items, so a page
        // containing %1$s and %2$s takes the first two values.
        str = String.format(str, getContext().getResources().getStringArray(R.array.startup_dialog_values));
        // The asset folder base URL lets relative links in the page resolve to other bundled html
        // files.
        webView.loadDataWithBaseURL("file:///android_asset/html/", str, "text/html", "UTF-8", "");
	}
	
	@JavascriptInterface
	public void closeDialog() {
		dismiss();
	}
}
