/*
 * Checks moving between the five section pages on phone and tablet layouts: the drawer menu, the
 * tablet's tab group, section: links handled by PremsetWebViewClient and the logo, each read back
 * as the ViewPager's current item.
 */
package com.welvibex.premset;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.welvibex.premset.fragments.utils.PremsetWebViewClient;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** The five section pages, the phone's drawer, the tablet's tabs, the logo and section links. */
public class SectionsTest extends PremsetAppBase {

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.pager);
    }

    @Test
    public void phoneMenuPicksSectionAndLinksSwitch() {
        start();
        // The HTML last loaded into page 0 must hold its text with no %s placeholder left
        // unfilled.
        String html = shadowOf(page(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("The new architecture for medium voltage.") && !html.contains("%s"));

        activity.findViewById(R.id.menu_btn).performClick();
        settle();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView menu = (ListView) activity.findViewById(R.id.list_slidermenu);
        assertEquals("Benefits", menu.getAdapter().getItem(1));
        // Menu item 1, Benefits, shows pager page 2, so menu positions are one behind page
        // numbers.
        menu.performItemClick(menu.getChildAt(1), 1, 1);
        settle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertEquals(2, pager().getCurrentItem());
        html = shadowOf(page(2)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Safe, reliable, efficient."));

        // A section:4 link moves the pager to page 4.
        new PremsetWebViewClient(activity).shouldOverrideUrlLoading(page(2), "section:4");
        assertEquals(4, pager().getCurrentItem());
        activity.findViewById(R.id.logo).performClick();
        assertEquals(0, pager().getCurrentItem());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletTabsPickSections() {
        start();
        assertTrue(PremsetApplication.getInstance().isTabletSize());
        assertNull(activity.findViewById(R.id.menu_btn));
        RadioGroup tabs = (RadioGroup) activity.findViewById(R.id.premsetTabs);
        // Tab child 2 shows page 3: tabs are one behind page numbers, as menu items are.
        tabs.getChildAt(2).performClick();
        assertEquals(3, pager().getCurrentItem());

        // a link to the page shown, then a swipe on: the next tab is taken too
        new PremsetWebViewClient(activity).shouldOverrideUrlLoading(page(3), "section:3");
        pager().setCurrentItem(4);
        // Tab 0 then shows page 1.
        tabs.getChildAt(0).performClick();
        assertEquals(1, pager().getCurrentItem());
        activity.findViewById(R.id.logo).performClick();
        assertEquals(0, pager().getCurrentItem());
        // On page 0 no tab is checked, which RadioGroup reports as -1.
        assertEquals(-1, tabs.getCheckedRadioButtonId());
    }
}
