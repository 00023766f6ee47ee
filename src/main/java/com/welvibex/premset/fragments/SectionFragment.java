/*
 * Displays one section's HTML page in a WebView that can play video fullscreen. onCreateView reads
 * the position stored by newInstance, looks up that section's file name, reads the file from
 * assets/html, fills its format placeholders with the tab content from SectionsProvider and loads
 * the result with the html asset folder as base URL so relative links resolve there. A JavaScript
 * bridge named Android lets the page report when a video opens or closes, and onBackPress uses
 * that flag together with the chrome client to decide whether Back is consumed.
 */
package com.welvibex.premset.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.welvibex.premset.R;
import com.welvibex.premset.common.Log;
import com.welvibex.premset.fragments.utils.PremsetWebViewClient;
import com.welvibex.premset.fragments.utils.SectionsProvider;
import com.welvibex.premset.fragments.utils.VideoEnabledWebChromeClient;
import com.welvibex.premset.fragments.utils.VideoEnabledWebView;
import com.welvibex.premset.model.Section;

import java.io.IOException;
import java.io.InputStream;

public class SectionFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a fragment.
     */
    private static final String ARG_SECTION_ID = "section_id";
    /**
     * Single provider shared by all instances, supplying both the section file name and the text
     * placed into it.
     */
    private static final SectionsProvider sectionsProvider = SectionsProvider.getInstance();
    private VideoView video;
    private FrameLayout mTargetView;
    /**
     * Volatile because the bridge methods run on a WebView background thread while onBackPress
     * reads the flag on the UI thread.
     */
    private volatile boolean openedVideo;
    private VideoEnabledWebView webView;
    /**
     * Filled HTML kept so reloadWebView can show the page again without rereading the asset.
     */
    private String data;

    public VideoView getVideo() {
        return video;
    }

    public void setVideo(VideoView video) {
        this.video = video;
    }

    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static SectionFragment newInstance(int sectionNumber) {
        SectionFragment fragment = new SectionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_ID, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public so the host can reach it; onBackPress asks it first whether Back closes fullscreen
     * video.
     */
    public VideoEnabledWebChromeClient veWebChromeClient;
    private FrameLayout mContentView;

    public SectionFragment() {
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_section, container, false);
        int position = getArguments().getInt(ARG_SECTION_ID);

        // retrieve file name to load into web view
        Section section = sectionsProvider.getSection(position);
        final String fileName = section.getFileName();

        // Forwards fullscreen changes to the activity only when it implements the same callback;
        // otherwise they are ignored.
        VideoEnabledWebChromeClient.ToggledFullscreenCallback callback = new VideoEnabledWebChromeClient.ToggledFullscreenCallback(){

            @Override
            public void toggledFullscreen(boolean fullscreen){
                if (getActivity() instanceof VideoEnabledWebChromeClient.ToggledFullscreenCallback){
                    ((VideoEnabledWebChromeClient.ToggledFullscreenCallback)getActivity()).toggledFullscreen(fullscreen);
                }
            }
        };
        // Cleared on each view creation because a new page starts with no video open.
        openedVideo = false;


        mContentView = (FrameLayout) rootView.findViewById(R.id.main_content);
        mTargetView = (FrameLayout) rootView.findViewById(R.id.target_view);
        webView = (VideoEnabledWebView) rootView.findViewById(R.id.content);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.setWebViewClient(new PremsetWebViewClient(getActivity(), rootView));
        // Exposes WebViewVideoJSInterface to page scripts under the global name Android.
        webView.addJavascriptInterface(new WebViewVideoJSInterface(), "Android");
        veWebChromeClient = new VideoEnabledWebChromeClient(mContentView, mTargetView);
        veWebChromeClient.setOnToggledFullscreen(callback);
        webView.setWebChromeClient(veWebChromeClient);

        // load static html text from assets and fill in its placeholders
        String str = null;
        InputStream is = null;
        try {
            is = rootView.getResources().getAssets().open("html/" + fileName);
            // The whole asset is read in a single read into a buffer sized by available(), then
            // decoded with the platform default charset.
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
        // The asset text is a format string whose placeholders take the tab content for this
        // position.
        str = String.format(str, SectionsProvider.getInstance().getContentForTab(position));

        data = str;
        // The html asset folder is the base URL, so relative images, scripts and styles load from
        // the same folder.
        webView.loadDataWithBaseURL("file:///android_asset/html/", str, "text/html", "UTF-8", "");
        return rootView;
    }

    public void stopAllVideos() {
        // Runs the page's closeVideo JavaScript function in the WebView.
        webView.loadUrl("javascript:closeVideo()");
    }
    public void reloadWebView(){
        webView.loadDataWithBaseURL("file:///android_asset/html/", data, "text/html", "UTF-8", "");
    }

    public void clearWebView(){
        webView.loadUrl("");
    }

    /**
     * Back first goes to the chrome client to leave fullscreen, then closes an open video;
     * returning false leaves handling to the caller.
     */
    public boolean onBackPress(boolean fullscreenEnabled) {
        if(veWebChromeClient.onBackPressed()){
            return true;
        }
        else if(openedVideo){
            stopAllVideos();
            return true;
        }
        return false;
    }

    private class WebViewVideoJSInterface{
        @JavascriptInterface
        public void openVideo() {
            openedVideo = true;
        }

        @JavascriptInterface
        public void closeVideo() {
            openedVideo = false;
        }
    }

}
