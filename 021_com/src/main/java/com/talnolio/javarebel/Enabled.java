package com.talnolio.javarebel;

/**
 * A component that may be enabled or disabled.
 */
public interface Enabled {

    /**
     * Returns true if this component is enabled
     */
    public boolean isEnabled();
}
