/*
 * Supplies a view pager with one page per section: the page count and titles come from the shared
 * SectionsProvider, while each page is a new SectionFragment built from its position alone.
 */
package com.welvibex.premset.fragments.utils;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.welvibex.premset.fragments.SectionFragment;

/**
 * A {@link android.support.v4.app.FragmentPagerAdapter} that returns a fragment
 * corresponding to one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    private static final String TAG = SectionsPagerAdapter.class
            .getSimpleName();
    private static final SectionsProvider sectionsProvider = SectionsProvider
            .getInstance();

    public SectionsPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return SectionFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return sectionsProvider.getSectionsCount();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // The position indexes the provider's section array directly, so it must lie in 0 to
        // getCount() minus one.
        return sectionsProvider.getSection(position).getTitle();
    }
}
