/*
 * Builds the debugger section of a statistics report from a preferences snapshot, copying debugger
 * usage keys into a string map under their own names. The last-connected time is parsed as a
 * number and converted with StatisticsMessage.toUtcTimeString before it is copied.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.model.impl.StatisticsMessage;

public class DebuggerUtil {

    public static final String DEBUGGER_USED_EVER = "debugger.used-ever";
    public static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
    public static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
    public static final String DEBUGGER_USED_TODAY = "debugger.used-today";

    public static Map<String,String> getDebuggerStats(PreferencesSnapshot snapshot) {
        Map<String,String> result = new HashMap<>();

        PreferencesReaderUtil.fillMapIfPresent(result, snapshot, DEBUGGER_USED_EVER);

        fillLastConnectedTimeUtc(result, snapshot);

        PreferencesReaderUtil.fillMapIfPresent(result, snapshot, DEBUGGER_LAST_CLIENT);

        // Used-today is the only key given a fallback, "false".
        PreferencesReaderUtil.fillMapIfPresent(result, snapshot, DEBUGGER_USED_TODAY, Boolean.FALSE.toString());

        return result;
    }

    private static void fillLastConnectedTimeUtc(Map<String, String> result, PreferencesSnapshot snapshot) {
        String debuggerLastConnectedTime = snapshot.get(DEBUGGER_LAST_CONNECTED_TIME);
        if (debuggerLastConnectedTime != null) {
            try {
                long timestamp = Long.parseLong(debuggerLastConnectedTime);
                result.put(DEBUGGER_LAST_CONNECTED_TIME, StatisticsMessage.toUtcTimeString(timestamp));
            } catch (NumberFormatException e) {
                // An unparsable timestamp is logged and skipped, so the key is simply absent
                // instead of the whole report failing.
                LoggerFactory.getLogger(DebuggerUtil.class).warn("invalid timestamp {}", debuggerLastConnectedTime);
            }
        }
    }

    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove entries.
     */
    public static List<String> getRemovableProperties() {
        return Arrays.asList(DEBUGGER_USED_TODAY);
    }
}
