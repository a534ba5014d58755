/*
 * Records debugger attachments in preferences. When the collector delivers an item under the
 * attach key, the client code is turned into a name and four entries are written: a used-ever
 * flag, a used-today flag, the connect time and the last client. Codes starting with "0x" are
 * mapped by prefix to fixed names, and any other value is stored lower-cased.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import org.zeroturnaround.javarebel.StatisticsCollector$ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.Time;

public class DebuggerStatsListener implements StatisticsCollector$ItemAddedListener {

  private static final String IDETYPE_UNKNOWN = "0x0";
  private static final String IDETYPE_NETBEANS = "0x1";
  private static final String IDETYPE_ECLIPSE = "0x2";
  private static final String IDETYPE_JDEVELOPER = "0x3";
  private static final String IDETYPE_IDEA = "0x4";
  private static final String IDETYPE_VSCODE = "0x5";
  private static final String IDETYPE_TEST = "0xF";
  private static final String DEBUGGER_USED_EVER = "debugger.used-ever";
  private static final String DEBUGGER_LAST_CONNECTED_TIME = "debugger.last-connected-time";
  private static final String DEBUGGER_LAST_CLIENT = "debugger.last-client";
  private static final String DEBUGGER_USED_TODAY = "debugger.used-today";
  public static final String DEBUGGER_ATTACHED_KEY = "debugger_attached";
  public static final String DEBUGGER_STATS_KEY = "debugger";

  private final Preferences preferences;

  public DebuggerStatsListener(Preferences prefs) {
    this.preferences = prefs;
  }

  @Override
  public void itemAdded(String key, String value) {
    if (key.equals(DEBUGGER_ATTACHED_KEY)) {
      this.handleAttach(value);
    }
  }

  private void handleAttach(String clientCode) {
    String clientName = clientCode.toLowerCase();
    // The prefix test is case-sensitive and runs on the original string, so "0X2" is not parsed
    // and is stored lower-cased as "0x2".
    if (clientCode.startsWith("0x")) {
      clientName = parseCode(clientCode);
    }
    // Every attach overwrites the time and the client, so only the latest connection is kept. Both
    // flags are set to "true" each time, and nothing in this class resets them.
    preferences.put(DEBUGGER_USED_EVER, "true");
    preferences.put(DEBUGGER_USED_TODAY, "true");
    preferences.put(DEBUGGER_LAST_CONNECTED_TIME, Long.toString(Time.currentTimeMillis()));
    preferences.put(DEBUGGER_LAST_CLIENT, clientName);
  }

  /**
   * Prefixes are tried in order with startsWith, so a longer code such as "0x1F" matches the 0x1
   * branch rather than "0xF". A code that matches no prefix, including "0x0", yields "unknown".
   */
  private String parseCode(String clientCode) {
    if (clientCode.startsWith(IDETYPE_NETBEANS)) {
      return "netbeans";
    } else if (clientCode.startsWith(IDETYPE_ECLIPSE)) {
      return "eclipse";
    } else if (clientCode.startsWith(IDETYPE_JDEVELOPER)) {
      return "jdeveloper";
    } else if (clientCode.startsWith(IDETYPE_IDEA)) {
      return "intellij";
    } else if (clientCode.startsWith(IDETYPE_VSCODE)) {
      return "vscode";
    } else if (clientCode.startsWith(IDETYPE_TEST)) {
      return "test";
    }
    return "unknown";
  }

  @Override
  public String getType() {
    return DEBUGGER_STATS_KEY;
  }
}
