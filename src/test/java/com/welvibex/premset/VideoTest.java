/*
 * Robolectric tests for full-screen video on the pager's pages. showVideo makes a section's chrome
 * client enter custom-view mode and checks that the target view has replaced the main content.
 * assertVideoClosed checks the reverse. swipe drags the pager and reports whether it scrolled, so
 * a false result means paging is blocked. The tests close the video by Back, by a tab change and
 * by a footer button, and check that paging resumes afterwards.
 */
package com.welvibex.premset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;

/** A page's video full screen stops paging; Back, a tab change or a footer button closes it. */
public class VideoTest extends PremsetAppBase {

    private View showVideo(int position) {
        // The custom view is an empty View and the hide callback does nothing, since only the
        // layout switch is checked.
        section(position).veWebChromeClient.onShowCustomView(new View(activity), () -> { });
        View root = section(position).getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.target_view).getVisibility());
        // Not VISIBLE rather than GONE, so either GONE or INVISIBLE passes.
        assertNotEquals(View.VISIBLE, root.findViewById(R.id.main_content).getVisibility());
        return root;
    }

    private static void assertVideoClosed(View root) {
        assertEquals(View.GONE, root.findViewById(R.id.target_view).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.main_content).getVisibility());
    }

    /** Drags the pager to the left; true if it moved. */
    private boolean swipe() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        int scrollX = pager.getScrollX();
        long t = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Starting at 80% of the width leaves room for five 20 px steps, 100 px in all; for a 480
        // px pager that is x = 384 down to 284.
        float x = pager.getWidth() * 0.8f;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x - i * 20, y, 0));
        }
        // Scroll is compared while the drag is still held, before the cancel ends it and settle()
        // lets the pager come to rest.
        boolean moved = pager.getScrollX() != scrollX;
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_CANCEL, x - 100, y, 0));
        settle();
        return moved;
    }

    @Test
    public void fullScreenVideoStopsPagingUntilBack() {
        start();
        View root = showVideo(0);
        // While the video fills the page, the drag must not move the pager.
        assertFalse(swipe());
        // Back must close the video, not the activity.
        activity.onBackPressed();
        assertVideoClosed(root);
        assertFalse(activity.isFinishing());

        // paging is back, and leaving a page stops its videos
        assertTrue(swipe());
        // Dragging away from page 0 must send closeVideo() to that page's WebView.
        assertEquals("javascript:closeVideo()", shadowOf(page(0)).getLastLoadedUrl());
    }

    @Test
    public void tabChangeOrFooterButtonClosesVideo() {
        start();
        View root = showVideo(0);
        // A tab change closes the video and moves the pager to that tab.
        activity.onChangeTab(2);
        assertVideoClosed(root);
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());

        // The second video opens on page 2, which is now current, before the footer button closes
        // it.
        root = showVideo(2);
        activity.findViewById(R.id.footer_btn_my_documents).performClick();
        assertVideoClosed(root);
    }
}
