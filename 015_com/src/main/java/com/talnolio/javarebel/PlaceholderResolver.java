/*
 * Expands ${name} placeholders in configuration strings by looking each name up through
 * PluginConfig. It also records in the metadata preferences when certain path settings are used.
 * Loading the class first verifies the metadata directory through its static initializer.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

public class PlaceholderResolver {

  private static final Logger2 log = Logger2.getLogger("Core");

  private static final String workspacePathProperty = "rebel.workspace.path";
  private static final String projectPathProperty = "rebel.project.path";

  static {
    RebelSettings.verifyMetadataDir();
  }

  /**
   * Scans from left to right, copying literal text and replacing each placeholder. For example,
   * '${rebel.project.path}/classes' with that setting equal to '/p' becomes '/p/classes'. A
   * missing '}' or an unknown name fails, and every runtime failure is rethrown as
   * IllegalArgumentException, with the whole input as its message and the original exception as
   * its cause.
   */
  public static String resolvePlaceholders(String s) {
    if (s == null) {
      return s;
    }
    try {
      StringBuilder sb = new StringBuilder();
      int curr = 0;
      while (true) {
        int start = s.indexOf("${", curr);
        if (start == -1) {
          sb.append(s.substring(curr));
          break;
        }
        sb.append(s.substring(curr, start));
        start += "${".length();
        // The first '}' after the opening ends the name, so '${a${b}}' looks up 'a${b' and keeps
        // the trailing '}' as literal text.
        int end = s.indexOf("}", start);
        if (end == -1) {
          throw new IllegalArgumentException("${ must be followed by }");
        }
        String systemProp = s.substring(start, end);
        String value = resolveProperty(systemProp);
        if (value == null) {
          throw new IllegalArgumentException("System property '" + systemProp + "' not found");
        }
        sb.append(value);
        curr = end + "}".length();
      }
      return sb.toString();
    } catch (RuntimeException e) {
      throw new IllegalArgumentException(s, e);
    }
  }

  private static String resolveProperty(String systemProp) {
    String value = PluginConfig.getSetting(systemProp);
    if (log.isDebugEnabled()) {
      log.debug("System property '" +systemProp+ "' resolved to '" +value+ "'.");
    }

    // Usage is recorded only for names that resolved to a value.
    if (value != null) {
      if (workspacePathProperty.equals(systemProp)) {
        recordPathUsage("ide.rebel-xml.uses-workspace-path");
      } else if (projectPathProperty.equals(systemProp)) {
        recordPathUsage("ide.rebel-xml.uses-project-path");
      } else if (systemProp.startsWith("rebel.projectpath.")
          && !PluginConfig.getConfigSource().getProjectPathVars().containsKey(systemProp)) {
        // counted only when the value does not come from the loaded settings
        recordPathUsage("rebel-xml.global-path-var-resolved");
      }
    }
    
    return value;
  }

  private static void recordPathUsage(String feature) {
    PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir()).putLong(feature, System.currentTimeMillis());
  }

  private static final String placeholderStart = "${";
  private static final String placeholderEnd = "}";
}
