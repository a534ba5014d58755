/*
 * Listens for statistics items and, when a debugger-attach item arrives, records debugger usage in
 * preferences. itemAdded filters on the attach key, and handleAttach turns the value into a client
 * name and writes the usage flags, the last-connect time and the client. parseCode maps hex-style
 * codes to IDE names by prefix. getType reports the key under which the collector groups this
 * listener.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Time;

public class DebuggerStatsListener implements StatisticsCollector.ItemAddedListener {
  private static final String IDETYPE_UNKNOWN = "0x0";
  private static final String IDETYPE_NETBEANS = "0x1";
  private static final String IDETYPE_ECLIPSE = "0x2";
  private static final String IDETYPE_JDEVELOPER = "0x3";
  private static final String IDETYPE_IDEA = "0x4";
  private static final String IDETYPE_VSCODE = "0x5";
  private static final String IDETYPE_DEBUGGER_PROXY = "0xD";
  private static final String IDETYPE_TEST = "0xF";

  private static final String DEBUGGER_USED_EVER = "debugger.used-ever";
  private static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
  private static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
  private static final String DEBUGGER_USED_TODAY = "debugger.used-today";
  private static final String DEBUGGER_PROXY_USED = "debugger.proxy-used";

  public static final String DEBUGGER_ATTACHED_KEY = "debugger_attached";
  public static final String DEBUGGER_STATS_KEY = "debugger";

  private final Preferences preferences;

  public DebuggerStatsListener(Preferences preferences) {
    this.preferences = preferences;
  }

  @Override
  public void itemAdded(String key, String value) {
    if (key.equals(DEBUGGER_ATTACHED_KEY)) {
      handleAttach(value);
    }
  }

  private void handleAttach(String value) {
    // Plain names are stored lowercased, so "IntelliJ" becomes "intellij"; a value starting with
    // "0x" is replaced by its mapped name instead.
    String client = value.toLowerCase();

    if (value.startsWith("0x")) {
      client = parseCode(value);
    }

    preferences.put(DEBUGGER_USED_EVER, "true");
    preferences.put(DEBUGGER_USED_TODAY, "true");
    preferences.put(DEBUGGER_LAST_CONNECTED_TIME, Long.toString(Time.currentTimeMillis()));
    preferences.put(DEBUGGER_LAST_CLIENT, client);

    // The proxy code has no entry in parseCode, so "0xD" is stored as client "unknown" and only
    // this flag marks it.
    if (value.startsWith(IDETYPE_DEBUGGER_PROXY)) {
      preferences.put(DEBUGGER_PROXY_USED, "true");
    }
  }

  /**
   * Matching is by prefix in the order below, so "0x4" and any longer value starting with it, such
   * as "0x41", give "intellij"; codes that match nothing give "unknown".
   */
  private String parseCode(String code) {
    if (code.startsWith(IDETYPE_NETBEANS)) {
      return "netbeans";
    } else if (code.startsWith(IDETYPE_ECLIPSE)) {
      return "eclipse";
    } else if (code.startsWith(IDETYPE_JDEVELOPER)) {
      return "jdeveloper";
    } else if (code.startsWith(IDETYPE_IDEA)) {
      return "intellij";
    } else if (code.startsWith(IDETYPE_VSCODE)) {
      return "vscode";
    } else if (code.startsWith(IDETYPE_TEST)) {
      return "test";
    } else {
      return "unknown";
    }
  }

  @Override
  public String getType() {
    return DEBUGGER_STATS_KEY;
  }
}
