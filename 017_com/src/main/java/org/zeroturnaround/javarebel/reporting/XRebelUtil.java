/*
 * Gathers XRebel promotion and agent entries from preferences into a map for reporting. Each of
 * the four keys is passed to PreferencesReaderUtil.fillMapIfPresent, which writes into the shared
 * result map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.Preferences;

public class XRebelUtil {

  public static final String XREBEL_PROMOTION_SHOWN_KEY = "promotion.xrebel-notification.shown";
  public static final String XREBEL_PROMOTION_CLICKED_KEY = "promotion.xrebel-notification.clicked";

  public static final String AGENT_KEY = "agents.xrebel";
  public static final String AGENT_TRACE_KEY = "agents.xrebel.trace";

  public static Map getXRebelStats(Preferences preferences) {
    // A new map is built on every call, so the caller owns it.
    Map result = new HashMap();

    PreferencesReaderUtil.fillMapIfPresent(result, preferences, XREBEL_PROMOTION_CLICKED_KEY);
    PreferencesReaderUtil.fillMapIfPresent(result, preferences, XREBEL_PROMOTION_SHOWN_KEY);
    PreferencesReaderUtil.fillMapIfPresent(result, preferences, AGENT_KEY);
    PreferencesReaderUtil.fillMapIfPresent(result, preferences, AGENT_TRACE_KEY);

    return result;
  }
}
