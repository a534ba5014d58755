package com.talnolio.javarebel;

public final class CloneableCopy extends CloneableBase {

    /**
     * Returns a copy of this object.
     */
    public final Object clone() throws CloneNotSupportedException {

        // Any CloneNotSupportedException from CloneableBase passes through unchanged.
        return (CloneableCopy) super.clone();
    }
}
