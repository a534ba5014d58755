/*
 * Names two license server kinds with fixed integer codes, and maps a code back to its constant
 * through a table filled once when the enum loads.
 */
package com.talnolio.licensing;

import java.util.HashMap;
import java.util.Map;

public enum LicenseServerType {

    LS_FLOATING(0),
    LS_MANAGED(1)
    ;

    private int value;

    private LicenseServerType(int value) {
        this.value    = value;
    }

    public final int getValue() {return value;}

    private static final Map<Integer, LicenseServerType> BY_VALUE = new HashMap<Integer, LicenseServerType>();

    static {
        for (LicenseServerType c : values()) BY_VALUE.put(c.value, c);
    }

    /**
     * Returns null for a code that has no constant, and also for a null code.
     */
    public static LicenseServerType fromValue(Integer value) {
        return BY_VALUE.get(value);
    }

}
