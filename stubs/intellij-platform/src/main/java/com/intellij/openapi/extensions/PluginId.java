// Stand-in for the IntelliJ platform class com.intellij.openapi.extensions.PluginId in its newer form (findId()) that
// replaces the extensions 7.0.3 one; the IDE provides the real one. Ids are interned by their string.
package com.intellij.openapi.extensions;

import java.util.HashMap;
import java.util.Map;

public class PluginId {

  private static final Map<String, PluginId> ourRegisteredIds = new HashMap<String, PluginId>();

  private final String myIdString;

  private PluginId(String idString) {
    myIdString = idString;
  }

  public static synchronized PluginId getId(String idString) {
    PluginId pluginId = ourRegisteredIds.get(idString);
    if (pluginId == null) {
      pluginId = new PluginId(idString);
      ourRegisteredIds.put(idString, pluginId);
    }
    return pluginId;
  }

  /** Null when no plug-in id with this string was made. */
  public static synchronized PluginId findId(String idString) {
    return ourRegisteredIds.get(idString);
  }

  public String getIdString() {
    return myIdString;
  }

  public String toString() {
    return getIdString();
  }
}
