/*
 * Keeps a fixed subset of runtime properties in preferences as one JSON string and reads them
 * back. store filters and serializes the properties, and load parses the same key into a map.
 */
package org.zeroturnaround.javarebel.reporting;

import com.talnolio.jrebel.bundled.org.json.simple.JSONObject;
import com.talnolio.jrebel.bundled.org.json.simple.JSONValue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.preferences.Preferences;

class StatsPersister {

  /**
   * Only these keys are kept by store, and any other entries in the given map are dropped.
   */
  private static final Set PROPS_TO_STORE = new HashSet(Arrays.asList(
      "log.agent.level",
      "native-agent",
      "jrebel-core",
      "jrebel-version",
      "jvm.version",
      "jvm.generation",
      "jvm.vendor",
      "jvm.bitness",
      "os.name",
      "os.arch"));

  private static final String KEY_STORED_PROPS = "stats.stored.props";

  private final Preferences preferences;

  @SuppressWarnings("unchecked")
  public void store(Map props) {
    JSONObject json = new JSONObject();
    for (Map.Entry entry : ((Set<Map.Entry>) props.entrySet())) {
      if (PROPS_TO_STORE.contains(entry.getKey())) {
        json.put(entry.getKey(), entry.getValue());
      }
    }
    // Replaces the whole previous snapshot, so a kept key missing from props is gone after this
    // call.
    preferences.put(KEY_STORED_PROPS, json.toJSONString());
  }

  public Map load() {
    String storedProps = preferences.get(KEY_STORED_PROPS);
    if (storedProps != null) {
      // The cast expects the stored text to be a JSON object.
      return (JSONObject) JSONValue.parse(storedProps);
    }
    // With nothing stored yet, callers get an immutable empty map.
    return Collections.EMPTY_MAP;
  }

  StatsPersister(Preferences preferences) {
    this.preferences = preferences;
  }
}
