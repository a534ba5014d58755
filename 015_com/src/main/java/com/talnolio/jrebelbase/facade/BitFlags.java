/*
 * Interface for a set of boolean flags that are read and changed by index.
 */
package com.talnolio.jrebelbase.facade;

public interface BitFlags {

    boolean hasAny();

    boolean hasAll(int index);

    boolean get(int index);

    void set(int index, boolean value);
}
