/*
 * Hosts the main screen: a view pager of section fragments, a title bar fragment with tabs, a
 * sliding-up documents panel, footer buttons and, on phone layouts only, a left navigation drawer.
 * Tab presses, drawer picks and page swipes all end in the pager's current item and the title
 * bar's selected tab, with index offsets that differ between phone and tablet. A fullscreen video
 * in the current section is closed before any navigation, and paging is disabled while it plays. A
 * one-time documents update runs on a fresh launch, from whichever of onStart, the database-ready
 * callback or the network receiver first sees a connection.
 */
package com.welvibex.premset;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.dialogs.DownloadingDialog;
import com.welvibex.premset.dialogs.StartupDialog;
import com.welvibex.premset.fragments.SectionFragment;
import com.welvibex.premset.fragments.TitleBarFragment;
import com.welvibex.premset.fragments.utils.CustomViewPager;
import com.welvibex.premset.fragments.utils.MenuListAdapter;
import com.welvibex.premset.fragments.utils.SectionsPagerAdapter;
import com.welvibex.premset.fragments.utils.SlidingPanelControllerInterface;
import com.welvibex.premset.fragments.utils.VideoEnabledWebChromeClient;
import com.welvibex.premset.listeners.DatabaseStateChangeListener;
import com.welvibex.premset.listeners.UpdateListener;
import com.welvibex.premset.recivers.NetworkStateReceiver;
import com.welvibex.premset.webservice.UpdateManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.List;

public class PremsetMainActivity extends FragmentActivity implements TitleBarFragment.OnChangeTab, DatabaseStateChangeListener, VideoEnabledWebChromeClient.ToggledFullscreenCallback, SlidingPanelControllerInterface {

    private static final String SHOW_DOWNLOADING_DIALOG_BUNDLE = "SHOW_DOWNLOADING_DIALOG_BUNDLE";
    /**
     * Written in onSaveInstanceState and read back in onCreate, so a startup dialog that was
     * dismissed is not shown again after recreation.
     */
    private static final String SHOW_STARTUP_DIALOG_BUNDLE = "SHOW_STARTUP_DIALOG_BUNDLE";
    private static final String IS_FULL_SCR = "IS_FULL_SCR";
    /**
     * Set by copyDB to the app's databases directory just before the copy.
     */
    private static String DATABASE_PATH;
    private SectionsPagerAdapter sectionsPagerAdapter;
    private CustomViewPager viewPager;
    private SlidingUpPanelLayout slidingUpPanel;
    private StartupDialog startupDialog;
    private DownloadingDialog downloadingDialog;
    /**
     * Starts true and is cleared when the startup dialog is dismissed.
     */
    private boolean showStartupDialog = true;
    private static final String TAG = PremsetMainActivity.class.getSimpleName();
    /**
     * True only for a launch with no saved state; cleared once the documents update has been
     * requested, so that update is requested at most once per fresh launch.
     */
    private boolean firstRun = false;
    /**
     * Mirrors the web chrome client's fullscreen callback; checked before every navigation so a
     * fullscreen video is closed first.
     */
    private boolean fullScreen;
    private Context context;
    // NAVIGATION MENU
    private DrawerLayout mDrawerLayout;
    /**
     * This field and the drawer fields around it are assigned only when the layout is not a tablet
     * one; on tablets they stay null.
     */
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private List<String> navMenuTitles;
    /**
     * Pager index the drawer should show; set by drawer clicks and phone page changes, and applied
     * to the pager when the drawer closes.
     */
    private int currentPosition;
    private MenuListAdapter adapter;
    private boolean tabletSize;
    private NetworkStateReceiver networkStateReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.activity_premset_main);
        tabletSize = getResources().getBoolean(R.bool.isTablet);
        // Lets other code reach the live activity through the application; cleared again in
        // onDestroy.
        PremsetApplication.getInstance().setMainActivity(this);
        // A saved state means the activity is being recreated, for example after rotation, so the
        // first-run update is not requested again.
        if (savedInstanceState != null) {
            showStartupDialog = savedInstanceState.getBoolean(SHOW_STARTUP_DIALOG_BUNDLE, true);
        } else {
            firstRun = true;
        }
        // Recreates the downloading dialog if one was showing before recreation, because the flag
        // outlives the activity.
        if (PremsetApplication.getInstance().isShowDownloadDialog()) {
            setDownloadingDialog(new DownloadingDialog(this));
        }
        if (showStartupDialog && startupDialog == null) {
            startupDialog = new StartupDialog(this);
            startupDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    showStartupDialog = false;
                }
            });
            // Consumes every key while the startup dialog is up; back dismisses it and finishes
            // the activity.
            startupDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        dialog.dismiss();
                        PremsetMainActivity.this.finish();
                    }
                    return true;
                }
            });
            if (!startupDialog.isShowing()) {
                // Clears the dialog window's background so only the dialog's own layout is drawn.
                startupDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                startupDialog.show();
            }
        }

        Button myDocumentsBtn = (Button) findViewById(R.id.footer_btn_my_documents);
        Button downloadCatalogBtn = (Button) findViewById(R.id.footer_btn_download_catalog);
        Button downloadLeafletBtn = (Button) findViewById(R.id.footer_btn_download_leaflet);
        myDocumentsBtn.setOnClickListener(onClickListener);
        downloadCatalogBtn.setOnClickListener(onClickListener);
        downloadLeafletBtn.setOnClickListener(onClickListener);

        slidingUpPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        sectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = (CustomViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(sectionsPagerAdapter);

        final TitleBarFragment fragment = (TitleBarFragment) getSupportFragmentManager()
                .findFragmentById(R.id.premsetTitleBar);

        // Keeps the title bar tab in step with swipes. On phones the tab index equals the page
        // index; on tablets it is one less, so page 3 selects tab 2.
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            public void onPageSelected(int position) {
                Log.v(TAG, "Selected page = " + position);
                if (!PremsetApplication.getInstance().isTabletSize()) {
                    fragment.selectTab(position);
                    currentPosition = position;

                    // Resets drawer rows currentPosition - 2 and currentPosition, the neighbours
                    // of this page's row (row = page - 1); for page 3 that is rows 1 and 3.
                    // getChildAt returns null for an index outside the visible rows, negative ones
                    // included, hence the checks.
                    if (mDrawerList.getChildAt(currentPosition - 2) != null) {
                        mDrawerList.getChildAt(currentPosition - 2).setBackgroundColor(getResources().getColor(R.color.color_menu_bg));
                    }
                    if (mDrawerList.getChildAt(currentPosition) != null) {
                        mDrawerList.getChildAt(currentPosition).setBackgroundColor(getResources().getColor(R.color.color_menu_bg));
                    }

                } else {
                    fragment.selectTab(position - 1);
                }
                // Requests transient audio focus on the music stream at each page change; the
                // listener ignores any later focus changes.
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                audioManager.requestAudioFocus(new AudioManager.OnAudioFocusChangeListener() {
                            @Override
                            public void onAudioFocusChange(int focusChange) {
                            }
                        },
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
            }

            // Any scroll, even a partial drag, stops every video in the page that is current when
            // the scroll is reported. The page fragment is found by the tag form the support
            // FragmentPagerAdapter uses, built from the pager id and the item index.
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
                SectionFragment fragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
                fragment.stopAllVideos();
            }
        });
        // Registers for database callbacks so onDatabaseReady can request the first-run update.
        DatabaseManager.getInstance().addDatabaseStateListener(this);

        if (!PremsetApplication.getInstance().isTabletSize()) {
            // SLIDING MENU -->>
            navMenuTitles = Arrays.asList(getResources().getStringArray(
                    R.array.menu_items));

            mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
            mDrawerList = (ListView) findViewById(R.id.list_slidermenu);

            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    if (fullScreen) {
                        closeVideo(fullScreen);
                    }
                    view.setSelected(true);
                    // Drawer rows are offset by one from pager pages, so tapping row 2 selects
                    // page 3. The pager itself moves only once the drawer has closed, in
                    // onDrawerClosed.
                    currentPosition = position + 1;
                    // Clears the highlight that onMenuPress put on the current page's row.
                    if (mDrawerList.getChildAt(viewPager.getCurrentItem() - 1) != null) {
                        mDrawerList.getChildAt(viewPager.getCurrentItem() - 1).setBackgroundColor(getResources().getColor(R.color.color_menu_bg));
                    }
                    fragment.selectTab(currentPosition);
                    mDrawerLayout.closeDrawer(Gravity.LEFT);
                }
            });

            adapter = new MenuListAdapter(getApplicationContext(), navMenuTitles);

            mDrawerList.setAdapter(adapter);

            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                    R.drawable.ic_launcher, // nav menu toggle icon
                    R.string.app_name, // nav drawer open - description for
                    // accessibility
                    R.string.app_name 
            ) {
                public void onDrawerClosed(View view) {
                    Log.d(TAG, "closeMenu");
                    // Applies the drawer's chosen position without a scroll animation; this also
                    // runs when the drawer closes without a pick, reusing whatever currentPosition
                    // was last set.
                    viewPager.setCurrentItem(currentPosition, false);

                }

                public void onDrawerOpened(View drawerView) {
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            // <<--- SLIDING MENU
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Covers a fresh launch that already has a network at start; otherwise onDatabaseReady or
        // the network receiver may request the update later.
        if (firstRun && PremsetApplication.getInstance().isNetworkAvailable()) {
            UpdateManager.getInstance().update(UpdateListener.UpdatedElement.MY_DOCUMENTS);
            firstRun = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the application's reference so it no longer points at this destroyed activity.
        PremsetApplication.getInstance().setMainActivity(null);
        // Dismissing the dialogs here keeps their windows from outliving the activity.
        if (downloadingDialog != null) {
            downloadingDialog.dismiss();
        }

        // close the full screen video
        SectionFragment fragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
        // If the current page's view still exists, its video is taken out of fullscreen; its web
        // view is then cleared before the activity goes away.
        if (fragment != null) {
            if (fragment.getView() != null)
                fragment.onBackPress(fullScreen);
            fragment.clearWebView();
        }

        if (startupDialog != null) {
            startupDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SHOW_STARTUP_DIALOG_BUNDLE, showStartupDialog);
        outState.putBoolean(IS_FULL_SCR, fullScreen);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        boolean handled;
        // Back first collapses an expanded documents panel and is consumed there; only otherwise
        // is the key passed to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingUpPanel.isExpanded()) {
            slidingUpPanel.collapsePane();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onChangeTab(int position) {
        if (fullScreen) {
            closeVideo(fullScreen);
        }
        if (!PremsetApplication.getInstance().isTabletSize()) {
            if (mDrawerList.getChildAt(viewPager.getCurrentItem() - 1) != null) {
                mDrawerList.getChildAt(viewPager.getCurrentItem() - 1).setBackgroundColor(getResources().getColor(R.color.color_menu_bg));
            }
            if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            }
        }
        viewPager.setCurrentItem(position, false);
    }

    @Override
    public void onDatabaseReady() {
        if (firstRun && PremsetApplication.getInstance().isNetworkAvailable()) {
            UpdateManager.getInstance().update(UpdateListener.UpdatedElement.MY_DOCUMENTS);
            firstRun = false;
        }
    }

    /**
     * Copies premset_init.sqlite from the app's databases directory to premset_init.sqlite.bak on
     * a fixed external storage path, moving the whole file in one channel transfer. Does nothing
     * when that storage path is not writable, and any exception during the copy is caught and
     * ignored, so callers get no signal of failure.
     */
    public void copyDB() {
        Log.i("--> DEV", "Start kpoui");
        try {
            File sd = new File("/storage/sdcard0/");
            Environment.getDataDirectory();
            Log.i("--> DEV", "Start 2");

            if (sd.canWrite()) {
                Log.i("--> DEV", "Start 3");
                DATABASE_PATH = "/data/data/" + context.getPackageName() + "/databases/";
                String currentDBPath = "premset_init.sqlite";

                String backupDBPath = "premset_init.sqlite" + ".bak";
                File currentDB = new File(DATABASE_PATH, currentDBPath);
                File backupDB = new File(sd, backupDBPath);

                FileChannel src = new FileInputStream(currentDB).getChannel();
                FileChannel dst = new FileOutputStream(backupDB).getChannel();
                Log.i("--> DEV", "Start 4");
                dst.transferFrom(src, 0, src.size());
                Log.i("--> DEV", "Start 5");

                src.close();
                dst.close();
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDatabaseClose() {
    }

    /**
     * Opened by the footer documents button and closed from the back key in onKeyDown.
     */
    public void expandPane() {
        Log.v(TAG, "Expanded sliding Panel!");
        slidingUpPanel.expandPane();
    }

    public void collapsePane() {
        Log.v(TAG, "Collapsed sliding Panel!");
        slidingUpPanel.collapsePane();
    }

    public void setShowStartupDialog(boolean showStartupDialog) {
        this.showStartupDialog = showStartupDialog;
    }

    /**
     * Shared by the three footer buttons. It closes any fullscreen video first. The catalog and
     * leaflet buttons pass a file id and an expected size, both read from integer resources, to
     * the download-or-open helper. The documents button opens the sliding panel.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (fullScreen) {
                closeVideo(fullScreen);
            }
            switch (v.getId()) {
                case R.id.footer_btn_download_catalog:
                    PremsetUtils.downloadIfNotExistsAndOpenPdfFile(
                            context,
                            context.getResources().getInteger(R.integer.downloadPremsetCatalogFileId),
                            Integer.valueOf(context.getResources().getInteger(R.integer.downloadPremsetCatalogFileSize))
                    );
                    break;
                case R.id.footer_btn_download_leaflet:
                    PremsetUtils.downloadIfNotExistsAndOpenPdfFile(
                            context, context.getResources().getInteger(R.integer.downloadPremsetLeafletFileId),
                            Integer.valueOf(context.getResources().getInteger(R.integer.downloadPremsetLeafletFileSize)
                            )
                    );
                    break;
                case R.id.footer_btn_my_documents:
                    expandPane();
                    break;
                default:
                    break;
            }
        }
    };

    public DownloadingDialog getDownloadingDialog() {
        return downloadingDialog;
    }

    /**
     * Passing null while a dialog exists dismisses it and clears the application flag. Passing a
     * dialog shows it as non-cancelable and sets the flag, so onCreate can reopen it after
     * recreation. Passing null when none exists only stores null; the new value is stored in every
     * case.
     */
    public void setDownloadingDialog(DownloadingDialog downloadingDialog) {
        if ((this.downloadingDialog != null) && (downloadingDialog == null)) {
            this.downloadingDialog.dismiss();
            PremsetApplication.getInstance().setShowDownloadDialog(false);
        } else {
            if (downloadingDialog != null) {
                PremsetApplication.getInstance().setShowDownloadDialog(true);
                downloadingDialog.setCancelable(false);
                downloadingDialog.show();
            }
        }

        this.downloadingDialog = downloadingDialog;
    }

    /**
     * Toggles the left drawer. On opening it highlights the current page's row, which is row page
     * - 1, so page 3 highlights row 2.
     */
    public void onMenuPress() {
        Log.d(TAG, "openMenu");

        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            mDrawerLayout.openDrawer(Gravity.LEFT);

            if (mDrawerList.getChildAt(viewPager.getCurrentItem() - 1) != null) {
                mDrawerList.getChildAt(viewPager.getCurrentItem() - 1).setBackgroundColor(getResources().getColor(R.color.color_menu_selected));
            }
        }

    }

    @Override
    public void toggledFullscreen(boolean fullscreen) {
        fullScreen = fullscreen;
        viewPager.setPagingEnabled(!fullscreen);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with registerReceiver in onResume, so the receiver is registered only while the
        // activity is resumed.
        unregisterReceiver(networkStateReceiver);
    }

    /**
     * Asks the current page's fragment to handle back for its video state and returns its answer;
     * returns false when that fragment or its view does not exist.
     */
    private boolean closeVideo(boolean fullscreen) {

        SectionFragment fragment = (SectionFragment) getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
        if (fragment != null) {
            if (fragment.getView() != null) {
                return fragment.onBackPress(fullscreen);
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs only when the current section did not consume the press.
        if (!closeVideo(fullScreen)) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter inf = new IntentFilter();
        inf.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // Built once and reused across resume cycles; it reads and clears this activity's firstRun
        // flag.
        if (networkStateReceiver == null) {
            networkStateReceiver = new NetworkStateReceiver() {

                public void onReceive(Context context, Intent intent) {
                    // A connected report requests the one-time first-run update; a no-connectivity
                    // report is only logged, since changeNetworkStatus(false) does nothing.
                    if (intent.getExtras() != null) {
                        final NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {
                            Log.i(TAG, "Network " + ni.getTypeName() + " connected");
                            changeNetworkStatus(true);
                        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                            Log.d(TAG, "There's no network connectivity");
                            changeNetworkStatus(false);
                        }
                    }
                }

                public void changeNetworkStatus(Boolean network) {
                    if (network && firstRun) {
                        UpdateManager.getInstance().update(UpdateListener.UpdatedElement.MY_DOCUMENTS);
                        firstRun = false;
                    }
                }
            };
        }
        registerReceiver(networkStateReceiver, inf);
    }
}
