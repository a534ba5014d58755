/*
 * Records which JVM languages are reported and stores each as a preference flag, so the flags can
 * later be read for reporting and then cleared. The collector delivers items to itemAdded, and
 * only items under the "loaded" key count; each distinct value is logged and stored once per
 * listener instance. The two static methods work on any Preferences object and share the six
 * "languages.*" keys: getJvmLangStats reads them and notifyStatsSentSuccessfully removes them.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.StatisticsCollector$ItemAddedListener;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class JVMLanguageStatsListener implements StatisticsCollector$ItemAddedListener {

  private static final Logger log = LoggerFactory.getLogger("Metrics");

  public static final String TYPE = "jvm-language-metrics";
  public static final String RELOAD_KEY = "loaded";

  private static final String KOTLIN = "languages.kotlin";
  private static final String SCALA = "languages.scala";
  private static final String JAVA = "languages.java";
  private static final String GROOVY = "languages.groovy";
  private static final String JRUBY = "languages.jruby";
  private static final String CLOJURE = "languages.clojure";

  /**
   * Holds the values already stored by this instance; it lives only in memory, so a new instance
   * will store the same value again.
   */
  private Set<String> localCache = new HashSet<>();
  private Preferences prefs;

  public JVMLanguageStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  public void itemAdded(String key, String value) {
    if (RELOAD_KEY.equals(key)) {
      if (localCache.add(value)) {
        log.info("JVM language: " + value + " detected.");
        // The value itself becomes the preference key, so the static methods read it back only
        // when it matches one of the six language keys.
        prefs.put(value, "true");
      }
    }
  }

  public String getType() {
    return TYPE;
  }

  public static void notifyStatsSentSuccessfully(Preferences preferences) {
    PreferencesReaderUtil.clearKeys(preferences, new String[]{KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY});
  }

  public static Map<String, String> getJvmLangStats(Preferences preferences) {
    HashMap<String, String> map = new HashMap<>();
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, new String[]{KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY});
    return map;
  }
}
