package com.talnolio.javarebel.profile;

import com.talnolio.javarebel.LogRolling;

public class JRebelProfile extends BaseProfile {

    /**
     * The profile's display name is this fixed string, not the class name.
     */
    public String toString() {
        return "JRebel";
    }

    /**
     * Reads LogRolling on every call, so a later change to that setting is seen here.
     */
    public boolean isLogRollingEnabled() {
        return LogRolling.isEnabled();
    }
}
