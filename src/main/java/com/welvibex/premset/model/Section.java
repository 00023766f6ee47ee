/*
 * Describes one content section by its title, a file name and the id of a string array holding its
 * content. The one-argument constructor resolves all three at runtime by reflection on the
 * generated R classes, following the naming pattern section_<name>_title, _file and _values.
 */
package com.welvibex.premset.model;

import android.util.Log;

import com.welvibex.premset.PremsetApplication;
import com.welvibex.premset.R;

public class Section {
    private static final String TAG = Section.class.getSimpleName();

    private String title;
    private String fileName;
    private int contentArrayId;

    /**
     * Takes the values directly, with no resource lookup.
     */
    public Section(String title, String fileName, int contentArrayId) {
        this.title = title;
        this.fileName = fileName;
        this.contentArrayId = contentArrayId;
    }

    public Section(String sectionName) {

        // For "benefits" the prefix is section_benefits_, so the fields read are
        // section_benefits_title, section_benefits_file and section_benefits_values.
        String prefix = "section_".concat(sectionName).concat("_");

        // getInt(null) reads each static id field; a missing field stops the later lookups,
        // leaving those fields null or 0.
        try {
            title = PremsetApplication.getInstance().getString(R.string.class.getDeclaredField(prefix + "title").getInt(null));
            fileName = PremsetApplication.getInstance().getString(R.string.class.getDeclaredField(prefix + "file").getInt(null));
            contentArrayId = R.array.class.getDeclaredField(prefix + "values").getInt(null);
        } catch (IllegalAccessException | IllegalArgumentException | NoSuchFieldException e) {
            // The failure is only logged, and the section is still built with its unresolved
            // fields left null or 0.
            Log.e(TAG, "Cannot find resources for name = [" + prefix + "].");
        }
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getContentArrayId() {
        return contentArrayId;
    }

    public void setContentArrayId(int contentArrayId) {
        this.contentArrayId = contentArrayId;
    }
}
