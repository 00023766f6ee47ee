/*
 * Moves a page's full-screen video view into a container that hides the page, and back again when
 * the video ends or back is pressed. onShowCustomView stores the view and its callback,
 * onHideCustomView undoes the swap and clears both, and onBackPressed calls onHideCustomView only
 * while a video is shown. An optional listener hears each switch.
 */
package com.welvibex.premset.fragments.utils;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;

/**
 * Shows a page's video full screen: the video's view goes into the video
 * container, which replaces the page until the video is closed.
 */
public class VideoEnabledWebChromeClient extends WebChromeClient {

    public interface ToggledFullscreenCallback {
        void toggledFullscreen(boolean fullscreen);
    }

    private View nonVideoView;
    private ViewGroup videoView;
    private View customView;
    private CustomViewCallback customViewCallback;
    private ToggledFullscreenCallback toggledFullscreenCallback;

    public VideoEnabledWebChromeClient(View nonVideoView, ViewGroup videoView) {
        this.nonVideoView = nonVideoView;
        this.videoView = videoView;
    }

    public void setOnToggledFullscreen(ToggledFullscreenCallback callback) {
        this.toggledFullscreenCallback = callback;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        videoView.addView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the page's layout space while the video covers it.
        nonVideoView.setVisibility(View.INVISIBLE);
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(true);
        }
    }

    @Override
    public void onHideCustomView() {
        // With no video shown, returns at once, so the container and listener are not changed a
        // second time.
        if (customView == null) {
            return;
        }
        videoView.removeView(customView);
        videoView.setVisibility(View.GONE);
        nonVideoView.setVisibility(View.VISIBLE);
        if (customViewCallback != null) {
            // Tells the WebView the custom view is gone; the callback is then cleared so it is not
            // called twice.
            customViewCallback.onCustomViewHidden();
        }
        customView = null;
        customViewCallback = null;
        if (toggledFullscreenCallback != null) {
            toggledFullscreenCallback.toggledFullscreen(false);
        }
    }

    /**
     * Closes the video shown full screen.
     *
     * @return <code>true</code> if a video was closed.
     */
    public boolean onBackPressed() {
        if (customView == null) {
            return false;
        }
        onHideCustomView();
        return true;
    }
}
