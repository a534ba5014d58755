/*
 * Enumerates license kinds, each with a lower-case name and a numeric id from 128 to 136, with
 * lookup by id.
 */
package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum LicenseType {
    UNLICENSED("unlicensed", 128), EVALUATION("evaluation", 129), PERSONAL("personal", 130), BASE("base", 131), ENTERPRISE("enterprise", 132), FLOATING("floating", 133), DEDICATED("dedicated", 134), FULL(
            "perpetual", 135), MANAGED("managed", 136);

    String name;
    int id;
    private static final Map<Integer, LicenseType> MAP = new HashMap<Integer, LicenseType>();
    static {
        for (LicenseType key : values())
            MAP.put(key.id, key);
    }

    LicenseType(String name, int id) {
        this.name = name;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    /**
     * Capitalises the first letter with English rules, so FULL, whose name is "perpetual", gives
     * "Perpetual".
     */
    public String getDescription() {
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    /**
     * Returns null for ids outside 128 to 136.
     */
    public static LicenseType findById(int id) {
        return MAP.get(id);
    }
}
