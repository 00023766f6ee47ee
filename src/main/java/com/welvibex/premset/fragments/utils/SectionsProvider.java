/*
 * Holds a fixed, ordered list of five sections built once on first use, and serves them by index
 * together with the content strings of each section. The order of this list is the page order
 * shown by the pager.
 */
package com.welvibex.premset.fragments.utils;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.model.Section;

public class SectionsProvider {
    private static final String TAG = SectionsProvider.class.getSimpleName();
    private static SectionsProvider instance = null;

    private Section sections[];

    private SectionsProvider() {
        // Each name is expanded by Section into resource names such as section_premset_title, and
        // array order sets the tab positions.
        sections = new Section[]{
                new Section("premset"),
                new Section("innovation"),
                new Section("benefits"),
                new Section("technical"),
                new Section("schneider")
        };
    }

    /**
     * Creates the single instance on the first call and returns that same one afterwards.
     */
    public static SectionsProvider getInstance() {
        if (instance == null) {
            instance = new SectionsProvider();
        }
        return instance;
    }

    public int getSectionsCount() {
        return sections.length;
    }

    public Section getSection(int index) {
        return sections[index];
    }

    public Object[] getContentForTab(int sectionIndex) {
        // Reads the section's string array resource through the application instance, so an index
        // outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        return PremsetApplication.getInstance().getResources().getStringArray(sections[sectionIndex].getContentArrayId());
    }
}
