/*
 * Records each JVM language named in a "loaded" statistics item as a preference set to "true", and
 * reads those preferences back into a map for reporting. itemAdded ignores every other key, and
 * localCache keeps a language from being logged and written more than once per listener instance.
 * getJvmLangStats and getRemovableProperties work only with the six languages.* constant keys.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class JVMLanguageStatsListener implements StatisticsCollector.ItemAddedListener {
  private static final Logger log = LoggerFactory.getLogger("Metrics");

  public static final String TYPE = "jvm-language-metrics";
  public static final String RELOAD_KEY = "loaded";

  private static final String KOTLIN = "languages.kotlin";
  private static final String SCALA = "languages.scala";
  private static final String JAVA = "languages.java";
  private static final String GROOVY = "languages.groovy";
  private static final String JRUBY = "languages.jruby";
  private static final String CLOJURE = "languages.clojure";

  private Set<String> localCache = new HashSet<String>();
  private Preferences prefs;

  public JVMLanguageStatsListener(Preferences prefs) {
    this.prefs = prefs;
  }

  public void itemAdded(String key, String value) {
    if (RELOAD_KEY.equals(key)) {
      // Set.add returns false for a value already seen, so repeats are dropped before logging. The
      // cache belongs to this instance, so a new listener logs and writes again.
      if (localCache.add(value)) {
        log.info("JVM language: " + value + " detected.");
        // The item value itself becomes the preference key. It is read back only if it equals one
        // of the languages.* constants.
        prefs.put(value, "true");
      }
    }
  }

  public String getType() {
    return TYPE;
  }

  public static List<String> getRemovableProperties() {
    return Arrays.asList(KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);
  }

  public static Map<String, String> getJvmLangStats(Preferences preferences){
    Map<String, String> map = new HashMap<String, String>();
    PreferencesReaderUtil.fillMapIfAnyPresent(map, preferences, KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY );
    return map;
  }
}
