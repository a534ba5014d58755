/*
 * Records which JVM languages have been seen. Each item under the "loaded" key carries a
 * preference key, which is logged and stored as "true" the first time this instance sees it. The
 * static helpers expose the six language keys, both for removal and for copying their values out
 * of a preferences snapshot.
 */
package org.zeroturnaround.javarebel.reporting.stats;

import com.talnolio.jrebel.bundled.org.slf4j.Logger;
import com.talnolio.jrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.javarebel.preferences.PreferencesSnapshot;
import org.zeroturnaround.javarebel.reporting.PreferencesReaderUtil;

public class JVMLanguageStatsListener implements StatisticsCollector.ItemAddedListener {

    private static final Logger log = LoggerFactory.getLogger("Metrics");

    public static final String TYPE = "jvm-language-metrics";
    public static final String RELOAD_KEY = "loaded";

    private static final String KOTLIN  = "languages.kotlin";
    private static final String SCALA   = "languages.scala";
    private static final String JAVA    = "languages.java";
    private static final String GROOVY  = "languages.groovy";
    private static final String JRUBY   = "languages.jruby";
    private static final String CLOJURE = "languages.clojure";

    /**
     * Holds the values this instance has already seen. The set only grows and is per instance, so
     * a new listener writes each language again.
     */
    private Set<String> localCache = new HashSet<String>();

    private Preferences prefs;

    public JVMLanguageStatsListener(Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public void itemAdded(String key, String value) {
        // Set.add returns false for a repeat, so a duplicate notification neither logs nor writes.
        // The value itself becomes the preference key, so getJvmLangStats reads it back only if it
        // is one of the six languages.* keys.
        if (RELOAD_KEY.equals(key) && localCache.add(value)) {
            log.info("JVM language: " + value + " detected.");
            prefs.put(value, "true");
        }
    }

    @Override
    public String getType() {
        return TYPE;
    }

    public static List<String> getRemovableProperties() {
        return Arrays.asList(KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);
    }

    public static Map<String, String> getJvmLangStats(PreferencesSnapshot prefs) {
        Map<String, String> jvmLangStats = new HashMap<String, String>();
        // Builds a fresh map on every call from the snapshot, passing only the six language keys
        // to the reader helper.
        PreferencesReaderUtil.fillMapIfAnyPresent(jvmLangStats, prefs, KOTLIN, JAVA, GROOVY, CLOJURE, SCALA, JRUBY);
        return jvmLangStats;
    }
}
