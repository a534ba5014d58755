/*
 * Builds a string map of debugger usage figures read from preferences for reporting.
 * getDebuggerStats copies up to four keys into a fresh map and turns the stored last-connected
 * time into a UTC string. getRemovableProperties returns a list holding only the used-today key.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class DebuggerUtil {
    public static final String DEBUGGER_USED_EVER = "debugger.used-ever";
    public static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
    public static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
    public static final String DEBUGGER_USED_TODAY = "debugger.used-today";

    public static Map<String, String> getDebuggerStats(Preferences preferences) {
        // All reads below go through the object returned by snapshot(), not the preferences that
        // were passed in.
        preferences = preferences.snapshot();
        Map<String, String> map = new HashMap<>();
        PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_USED_EVER);
        fillLastConnectedTimeUtc(map, preferences);
        PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_LAST_CLIENT);
        // Only the used-today key gets a fallback argument, the string "false".
        PreferencesReaderUtil.fillMapIfPresent(map, preferences, DEBUGGER_USED_TODAY, Boolean.FALSE.toString());
        return map;
    }

    /**
     * Puts the last-connected time only when the stored value parses as a long. A null value
     * leaves the map untouched, and a value like "12ab" logs a warning and is skipped, so the key
     * stays absent.
     */
    private static void fillLastConnectedTimeUtc(Map<String, String> map, Preferences preferences) {
        String val = preferences.get(DEBUGGER_LAST_CONNECTED_TIME);
        if (val != null) {
            try {
                long timestamp = Long.parseLong(val);
                map.put(DEBUGGER_LAST_CONNECTED_TIME, StatisticsMessage.toUtcTimeString(timestamp));
            } catch (NumberFormatException ignore) {
                LoggerFactory.getLogger(DebuggerUtil.class).warn("invalid timestamp {}", val);
                // a malformed value is skipped
            }
        }
    }

    public static List<String> getRemovableProperties() {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList(DEBUGGER_USED_TODAY);
    }
}
