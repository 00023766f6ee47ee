/*
 * Holds process-wide state in one object reachable through a static reference: the live main
 * activity, a flag saying whether a downloading dialog should be on screen, and whether the tablet
 * layout is in use. On creation it initialises the database helper, starts the video-copying task
 * and reads the tablet flag from a boolean resource.
 */
package com.welvibex.premset;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.welvibex.premset.database.DatabaseHelper;
import com.welvibex.premset.webservice.tasks.CopyVideosToExternalMemoryTask;

public class PremsetApplication extends Application {
    /**
     * Assigned when the framework constructs the application, so getInstance returns non-null from
     * then on.
     */
    private static PremsetApplication instance;
    private PremsetMainActivity mainActivity = null;
    /**
     * Lives here rather than in the activity so it survives activity recreation; the activity
     * reads it in onCreate to reopen the dialog.
     */
    private boolean showDownloadDialog = false;
    private boolean tabletSize = false;

    public boolean isTabletSize() {
        return tabletSize;
    }

    public void setTabletSize(boolean tabletSize) {
        this.tabletSize = tabletSize;
    }

    public PremsetApplication() {
        instance = this;
    }

    /**
     * Returns false both when there is no active network (getActiveNetworkInfo gives null) and
     * when one exists but is not connected.
     */
    public boolean isNetworkAvailable() {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE));
        final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    @Override
    public void onCreate() {
        // Init DB
        DatabaseHelper.init(this);
        // Copy files for external memory
        (new CopyVideosToExternalMemoryTask()).execute();
        tabletSize = getResources().getBoolean(R.bool.isTablet);
    }

    public static PremsetApplication getInstance() {
        return instance;
    }

    public PremsetMainActivity getMainActivity() {
        return mainActivity;
    }

    public void setMainActivity(PremsetMainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    public boolean isShowDownloadDialog() {
        return showDownloadDialog;
    }

    public void setShowDownloadDialog(boolean showDownloadDialog) {
        this.showDownloadDialog = showDownloadDialog;
    }
}
