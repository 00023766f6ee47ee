/*
 * Base of the Robolectric tests: before each test it serves a writable copy of stubs/documents
 * with DocumentServiceStub and points the JDK's HTTP proxy properties at it, and after each test
 * it stops the service and nulls the app's static singletons. start() runs the launcher activity
 * through its lifecycle and blocks until the database is ready and the first My documents update
 * has ended. The wait helpers turn Robolectric's paused main looper by hand, because background
 * tasks post their results there.
 */
package com.welvibex.premset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.welvibex.premset.common.PremsetUtils;
import com.welvibex.premset.database.DatabaseHelper;
import com.welvibex.premset.database.DatabaseManager;
import com.welvibex.premset.fragments.SectionFragment;
import com.welvibex.premset.listeners.UpdateListener;
import com.welvibex.premset.webservice.UpdateManager;

import docservice.DocumentServiceStub;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Shared set-up: the document service stand-in on a copy of stubs/documents,
 * reached through the JDK's proxy setting, and the app started as Android
 * starts it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PremsetAppBase {

    /**
     * JUnit deletes this folder after each test, so files a test deletes or appends to never
     * change stubs/documents.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected File serviceFolder;
    protected DocumentServiceStub service;
    protected ActivityController<PremsetMainActivity> controller;
    protected PremsetMainActivity activity;

    @Before
    public void startService() throws IOException {
        serviceFolder = temporaryFolder.newFolder("service");
        // The relative path resolves against the working directory; run from elsewhere, listFiles
        // returns null and the loop throws.
        for (File file : new File("stubs/documents").listFiles()) {
            Files.copy(file.toPath(), new File(serviceFolder, file.getName()).toPath());
        }
        // Port 0 lets the service take a free port, which getPort then reports.
        service = new DocumentServiceStub(serviceFolder, 0);
        // JDK HTTP connections that honour these properties send every request to this host and
        // port, so the app's URLs reach the local service unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(service.getPort()));
    }

    @After
    public void resetApp() throws Exception {
        service.stop();
        // the app's singletons outlive a test: the next one starts afresh
        clear(DatabaseHelper.class, "instance");
        clear(DatabaseManager.class, "instance");
        clear(UpdateManager.class, "instance");
        clear(PremsetUtils.class, "alertbox");
    }

    /**
     * Nulls a static field by reflection, private or not; the field must be declared by the class
     * given, or getDeclaredField throws.
     */
    protected static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Starts the launcher activity and waits for the database and the first update. */
    protected PremsetMainActivity start() {
        // setup() runs the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(PremsetMainActivity.class).setup();
        activity = controller.get();
        // Only when both hold can a test read the stored documents and the filled list.
        waitFor(() -> DatabaseManager.getInstance().isDatabaseReady()
                && !UpdateManager.getInstance().isUpdating(UpdateListener.UpdatedElement.MY_DOCUMENTS));
        return activity;
    }

    protected File pdf(String name) {
        return new File(PremsetUtils.getPdfFileDirectory(), name);
    }

    /** Waits until the app asks to view a PDF, and checks that it is the file given. */
    protected void assertOpened(File file) {
        // A one-element array lets the lambda keep the intent it pulled, since a lambda can only
        // capture effectively final locals.
        Intent[] opened = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call looks at a fresh
        // start.
        waitFor(() -> (opened[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, opened[0].getAction());
        assertEquals("application/pdf", opened[0].getType());
        assertEquals(Uri.fromFile(file), opened[0].getData());
    }

    protected void assertAlert(int title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    protected SectionFragment section(int position) {
        // FragmentPagerAdapter tags its fragments "android:switcher:" + pager id + ":" + position;
        // a page not yet created gives null.
        return (SectionFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    /** The web view of a section page. */
    protected WebView page(int position) {
        return (WebView) section(position).getView().findViewById(R.id.content);
    }

    protected static void idle() {
        // Runs now the tasks queued on the paused main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on their own threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // A condition still false after 20 seconds fails the test with "timed out".
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            idle();
            try {
                // The 5 ms pause gives background threads time to post their results before the
                // next idle.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws frames while time passes, so that dragged views (drawer, sliding panel) settle. */
    protected void settle() {
        View decor = activity.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1 by 1 when the decor view has no size yet, as
        // createBitmap rejects a zero width or height.
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(decor.getWidth(), 1),
                Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888));
        // 60 steps of 16 ms move the clock by 960 ms, drawing after each so animations that
        // advance on draw make progress.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }
}
