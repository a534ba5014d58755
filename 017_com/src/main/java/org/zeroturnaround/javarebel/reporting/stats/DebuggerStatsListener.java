/*
 * Records debugger-attach events from the statistics collector into the shared Preferences.
 * itemAdded filters for DEBUGGER_ATTACHED_KEY and hands the value to handleAttach. handleAttach
 * resolves a client name (the lowercased value, or an IDE name from parseCode when the value
 * starts with "0x"). It then writes usage flags, the current time and that name. getType returns
 * the key these stats are reported under.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector$ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;

public class DebuggerStatsListener implements StatisticsCollector$ItemAddedListener {

  private static final String IDETYPE_UNKNOWN = "0x0";
  private static final String IDETYPE_NETBEANS = "0x1";
  private static final String IDETYPE_ECLIPSE = "0x2";
  private static final String IDETYPE_JDEVELOPER = "0x3";
  private static final String IDETYPE_IDEA = "0x4";
  private static final String IDETYPE_TEST = "0xF";

  private static final String DEBUGGER_USED_EVER = "debugger.used-ever";
  private static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
  private static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
  private static final String DEBUGGER_USED_TODAY = "debugger.used-today";

  public static final String DEBUGGER_ATTACHED_KEY = "debugger_attached";
  public static final String DEBUGGER_STATS_KEY = "debugger";
  private final Preferences preferences;

  public DebuggerStatsListener(final Preferences preferences) {
    this.preferences = preferences;
  }

  /**
   * Keys other than DEBUGGER_ATTACHED_KEY are ignored.
   */
  public void itemAdded(String key, String value) {
    if (key.equals(DEBUGGER_ATTACHED_KEY)) {
      handleAttach(value);
    }
  }

  private void handleAttach(final String value) {
    // Plain names are lowercased, so "Eclipse" and "ECLIPSE" are stored alike; the "0x" check runs
    // on the original string.
    String clientName = value.toLowerCase();
    if (value.startsWith("0x")) {
      clientName = parseCode(value);
    }

    preferences.put(DEBUGGER_USED_EVER, "true");
    preferences.put(DEBUGGER_USED_TODAY, "true");
    // Epoch milliseconds written as a decimal string, because every preference value here is a
    // string.
    preferences.put(DEBUGGER_LAST_CONNECTED_TIME, Long.toString(System.currentTimeMillis()));
    preferences.put(DEBUGGER_LAST_CLIENT, clientName);
  }

  private String parseCode(final String value) {
    String ide =  null;

    // Prefixes are tested in this order, so "0x2" yields "eclipse"; any value without a listed
    // prefix, including IDETYPE_UNKNOWN, becomes "unknown".
    if (value.startsWith(IDETYPE_NETBEANS)) ide = "netbeans";
    else if (value.startsWith(IDETYPE_ECLIPSE)) ide = "eclipse";
    else if (value.startsWith(IDETYPE_JDEVELOPER)) ide = "jdeveloper";
    else if (value.startsWith(IDETYPE_IDEA)) ide = "intellij";
    else if (value.startsWith(IDETYPE_TEST)) ide = "test";
    else ide = "unknown";

    return ide;
  }

  public String getType() {
    return DEBUGGER_STATS_KEY;
  }
}
