/*
 * Enumerates where a license comes from, each constant carrying a numeric id and a code string,
 * and maps ids back to constants.
 */
package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Map;

public enum LicenseSource {
    NONE(0, "null"), SERVER(3, "LICENSE_SERVER"), FILE(4, "LICENSE_FILE");

    int id;
    String code;
    private static final Map<Integer, LicenseSource> MAP = new HashMap<Integer, LicenseSource>();
    static {
        for (LicenseSource key : values())
            MAP.put(key.id, key);
    }

    LicenseSource(int id, String code) {
        this.id = id;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }

    /**
     * Unknown ids, such as 1 or 2, give null.
     */
    public static LicenseSource findById(int id) {
        return MAP.get(id);
    }
}
