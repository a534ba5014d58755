package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Custom data sent to Bugsnag along with error reports.
 */
public class Metadata extends JsonMap {

  public Metadata() {
  }

  /**
   * Copies the given metadata into a new instance.
   */
  @SuppressWarnings("unchecked")
  public Metadata(Metadata metadata) {
    // Nested maps are deep-copied so the copy's tabs share no map objects with the source; null
    // values are dropped.
    Iterator it = metadata.keys();
    while (it.hasNext()) {
      String key = (String) it.next();
      Object value = metadata.find(key);
      if (value != null) {
        if (value instanceof JsonMap) {
          value = MetadataUtils.deepCopy((JsonMap) value);
        }
        MetadataUtils.putSafely(this, key, value);
      }
    }
  }

  /**
   * Add a new tab or modify an existing tab with the key and
   * value given. If the value is null the key is removed from
   * the tab if present.
   */
  public void addMetadata(String tabName, String key, Object value) {
    // A null value removes the key, but the tab is still created if it was absent.
    if (value != null) {
      MetadataUtils.putSafely(getOrCreateTab(tabName), key, value);
    } else {
      getOrCreateTab(tabName).remove(key);
    }
  }

  /**
   * Add or modify a tab with the key-value pairs given. If the value
   * is not a Map it'll be added to a tab called 'Custom Data'.
   */
  @SuppressWarnings("unchecked")
  public void addMetadataMap(String tabName, Object map) {
    if (map instanceof Map<?, ?>) {
      JsonMap tab = getOrCreateTab(tabName);
      // Map keys are cast to String, so a non-String key throws ClassCastException.
      Map m = (Map) map;
      for (Map.Entry entry : (Set<Map.Entry>) m.entrySet()) {
        MetadataUtils.putSafely(tab, (String) entry.getKey(), entry.getValue());
      }
    } else {
      // For a non-map, tabName becomes the key inside the "Custom Data" tab; a null value removes
      // that key.
      addMetadata("Custom Data", tabName, map);
    }
  }

  /**
   * Clear an entire tab.
   */
  public void clearTab(String tabName) {
    this.remove(tabName);
  }

  /**
   * @return a copy of this metadata
   */
  public Metadata copy() {
    return new Metadata(this);
  }

  /**
   * Recursively removes any keys containing any of the redactedKeys.
   * The values associated with matching keys are replaced with "[FILTERED]".
   *
   * @return this instance after the redaction
   */
  public Metadata redactKeys(String[] redactedKeys) {
    MetadataUtils.redact(this, redactedKeys);
    return this;
  }

  /**
   * Recursively adds the metadata from the other metadata to this instance.
   *
   * @return this instance after the merge
   */
  public Metadata merge(JsonMap other) {
    MetadataUtils.mergeInto(this, other);
    return this;
  }

  private JsonMap getOrCreateTab(String tabName) {
    Object tab = this.find(tabName);
    // Any non-map value stored under tabName is replaced by an empty tab and lost.
    if (tab == null || !(tab instanceof JsonMap)) {
      tab = new JsonMap();
      MetadataUtils.putSafely(this, tabName, tab);
    }
    return (JsonMap) tab;
  }
}
