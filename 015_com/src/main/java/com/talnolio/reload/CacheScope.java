/*
 * Lists the three scopes a cached class definition can have, each tied to its own suffix used in
 * encoded cache keys. A static map, filled from values() once the constants exist, turns a suffix
 * back into its scope.
 */
package com.talnolio.reload;

import com.talnolio.javarebel.DefaultHashMap;

import java.util.Map;

public enum CacheScope {

    SYSTEM(".s"),
    UPDATABLE(".u"),
    UPDATABLE2(".u2");

    private static final Map<String, CacheScope> bySuffix = new DefaultHashMap<String, CacheScope>();

    static {
        for (CacheScope scope : values()) {
            bySuffix.put(scope.suffix, scope);
        }
    }

    /**
     * Not updatable gives SYSTEM whatever the second flag is; updatable gives UPDATABLE when
     * eligible and UPDATABLE2 otherwise.
     */
    public static CacheScope fromFlags(boolean updatable, boolean eligibleForModification) {
        return !updatable ? SYSTEM : (eligibleForModification ? UPDATABLE : UPDATABLE2);
    }

    final String suffix;

    private CacheScope(String suffix) {
        this.suffix = suffix;
    }

    String getSuffix() {
        return suffix;
    }

    static CacheScope fromSuffix(String suffix) {
        return bySuffix.get(suffix);
    }

}
