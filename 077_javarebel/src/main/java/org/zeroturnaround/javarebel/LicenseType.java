package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * <p>
 * License types.
 * 
 */
public enum LicenseType {

    /**
     * Type value for unlicensed license type.
     */
    UNLICENSED("unlicensed", 0x0080),
    /**
     * Type value for evaluation license type.
     */
    EVALUATION("evaluation", 0x0081),
    /**
     * Type value for personal license type.
     */
    PERSONAL("personal", 0x0082),
    /**
     * Type value for base license type.
     */
    BASE("base", 0x0083),
    /**
     * Type value for enterprise license type.
     */
    ENTERPRISE("enterprise", 0x0084),
    /**
     * Type value for floating license type.
     */
    FLOATING("floating", 0x0085),
    /**
     * Type value for dedicated license type.
     */
    DEDICATED("dedicated", 0x0086),
    /**
     * Type value for "perpetual" (full) license type.
     */
    FULL("perpetual", 0x0087),
    /**
     * Type value for managed license type.
     */
    MANAGED("managed", 0x0088);

    /**
     * This is the display name, not Enum.name(); for FULL getName() returns "perpetual" while
     * name() returns "FULL".
     */
    String name;
    int id;

    LicenseType(String name, int id) {
        this.name = name;
        this.id = id;
    }

    /**
     * License type name.
     */
    public String getName() {
        return name;
    }

    /**
     * License type numeric ID.
     */
    public int getId() {
        return id;
    }

    /**
     * Type look-up table.
     */
    private static final Map<Integer, LicenseType> MAP = new HashMap<Integer, LicenseType>();

    static {
        for (LicenseType licenseType : values()) {
            // Ids must stay unique, since a duplicate would silently replace the earlier constant
            // here.
            MAP.put(licenseType.id, licenseType);
        }
    }

    public String getDescription() {
        // Locale.ENGLISH keeps the capitalization independent of the default locale; FULL gives
        // "Perpetual", not "Full". Every name is non-empty, so substring(0, 1) cannot fail.
        return name.substring(0, 1).toUpperCase(Locale.ENGLISH) + name.substring(1);
    }

    /**
     * Find appropriate license type by id.
     * @param id license type id (as returned by {@link #getId()}).
     * @return license type, or null if no type has that id
     */
    public static LicenseType findById(int id) {
        // Returns null for any id outside 0x0080 to 0x0088.
        return MAP.get(id);
    }
};
