/*
 * Concrete profile whose toString gives its display name and whose log-rolling choice is read from
 * RebelEnvironment on every call, not cached.
 */
package com.talnolio.javarebel.profile;

import com.talnolio.javarebel.RebelEnvironment;

public class JRebelProfile extends BaseProfile {

    public String toString() {
        return "JRebel";
    }

    /**
     * Follows the rebel.log.roll setting of RebelEnvironment.
     */
    public boolean isLogRollingEnabled() {
        return RebelEnvironment.isLogRoll();
    }
}
