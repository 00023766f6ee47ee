/*
 * Value object pairing a document type id with a display label. Equality and hashing both use the
 * id and the label together, so two instances with the same id but different labels are unequal.
 */
package com.welvibex.premset.model;

/**
 * Contains document type id and label.
 */
public class DocType {

    private Integer id;
    private String label;

    public DocType(Integer id, String label) {
        this.id = id;
        this.label = label;
    }

    /**
     * Leaves the label null, so toString returns null and equals matches only another instance
     * with the same id and a null label.
     */
    public DocType(Integer id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // A null field adds 0, so id 2 with a null label gives 31*1+2 = 33, then 31*33+0 = 1023.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null) {
            if (obj instanceof DocType) {
                DocType dt = (DocType) obj;
                result = (id != null ? id.equals(dt.getId()) : dt.getId() == null) &&
                        (label != null ? label.equals(dt.getLabel()) : dt.getLabel() == null);
            }
            else {
                // A non-DocType object cannot be this instance, so identity comparison here gives
                // false.
                result = super.equals(obj);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // The text form is the label alone and is null when no label was set.
        return label;
    }
}
