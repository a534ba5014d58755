/*
 * Collects debugger usage values from a preferences snapshot into a string map for statistics
 * reporting. Most keys are copied through the shared preferences helper. The last-connected time
 * is parsed as a long and rewritten as a UTC time string.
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
  public static final String DEBUGGER_PROXY_USED = "debugger.proxy-used";

  /**
   * Returns a new HashMap on each call. For the used-today and proxy-used keys, the string "false"
   * is passed to the helper as an extra argument.
   */
  public static Map<String, String> getDebuggerStats(PreferencesSnapshot prefs) {
    Map<String, String> result = new HashMap<String, String>();

    PreferencesReaderUtil.fillMapIfPresent(result, prefs, DEBUGGER_USED_EVER);

    fillLastConnectedTimeUtc(result, prefs);

    PreferencesReaderUtil.fillMapIfPresent(result, prefs, DEBUGGER_LAST_CLIENT);

    PreferencesReaderUtil.fillMapIfPresent(result, prefs, DEBUGGER_USED_TODAY, Boolean.FALSE.toString());

    PreferencesReaderUtil.fillMapIfPresent(result, prefs, DEBUGGER_PROXY_USED, Boolean.FALSE.toString());

    return result;
  }

  /**
   * A missing key adds nothing. A value that is not a whole number, such as "abc", is logged as a
   * warning and also left out, so the map holds either a converted time or no entry at all.
   */
  private static void fillLastConnectedTimeUtc(Map<String, String> result, PreferencesSnapshot prefs) {
    String lastConnectedTime = prefs.get(DEBUGGER_LAST_CONNECTED_TIME);
    if (lastConnectedTime != null) {
      try {
        result.put(DEBUGGER_LAST_CONNECTED_TIME, StatisticsMessage.toUtcTimeString(Long.parseLong(lastConnectedTime)));
      } catch (NumberFormatException e) {
        LoggerFactory.getLogger(DebuggerUtil.class).warn("invalid timestamp {}", lastConnectedTime);
      }
    }
  }

  /**
   * Arrays.asList gives a fixed-size list, so add or remove on the result throws.
   */
  public static List<String> getRemovableProperties() {
    return Arrays.asList(DEBUGGER_USED_TODAY, DEBUGGER_PROXY_USED);
  }

}
