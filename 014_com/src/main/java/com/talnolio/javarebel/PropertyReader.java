/*
 * Reads string properties from a RebelProperties source that is created once when the class loads.
 * It parses them into int, long or boolean, using defaults supplied by the caller. Parsing never
 * throws: a missing or malformed number yields the default.
 */
package com.talnolio.javarebel;

public class PropertyReader {
    private static final PropertySource propertySource = createPropertySource();

    private static PropertySource createPropertySource() {
        return new RebelProperties();
    }

    public static String getProperty(String key) {
        return propertySource.getValue(key);
    }

    public static String getPropertyOrDefault(String key, String defaultValue) {
        String value = getProperty(key);
        return (value == null) ? defaultValue : value;
    }

    public static int getIntProperty(String key, int defaultValue) {
        String value = getProperty(key);
        if (value == null)
            return defaultValue;
        try {
            // The value is not trimmed. For example, " 42" makes parseInt fail, and the default is
            // returned.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long getLongProperty(String key, long defaultValue) {
        String value = getProperty(key);
        if (value == null)
            return defaultValue;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBooleanProperty(String key) {
        return parseBoolean(getProperty(key));
    }

    public static boolean getBooleanPropertyOrDefault(String key, boolean defaultValue) {
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        // Reads the property a second time. A value that is present but not "true", such as "no",
        // returns false, not the default.
        return getBooleanProperty(key);
    }

    /**
     * Only a trimmed, case-insensitive "true" counts as true. " TRUE " gives true, while "yes",
     * "1" or null give false.
     */
    private static boolean parseBoolean(String input) {
        if (input != null) {
            input = input.trim();
        }
        return "true".equalsIgnoreCase(input);
    }
}
