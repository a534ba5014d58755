/*
 * Gathers the three XRebel-related preference keys from a snapshot into one map.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;

public class XRebelUtil {

  public static final String AGENT_KEY = "agents.xrebel";
  public static final String AGENT_TRACE_KEY = "agents.xrebel.trace";
  public static final String TRIED_XR_LICENSE_FOR_JR = "activate-xrebel";

  public static Map<String, String> getXRebelStats(PreferencesSnapshot prefs) {
    // LinkedHashMap keeps insertion order, so any entries follow the order of the calls below:
    // agent key, then trace key, then license key.
    Map<String, String> result = new LinkedHashMap<>();
    PreferencesReaderUtil.fillMapIfPresent(result, prefs, AGENT_KEY);
    PreferencesReaderUtil.fillMapIfPresent(result, prefs, AGENT_TRACE_KEY);
    PreferencesReaderUtil.fillMapIfPresent(result, prefs, TRIED_XR_LICENSE_FOR_JR);
    return result;
  }
}
