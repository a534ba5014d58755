package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.preferences.PreferencesFactory;

/**
 * Utility for processing Ant-like property placeholders,
 * in strings of the form "${place.holder}".
 */
public class PropertyPlaceholders {
  private static final Logger2 LOG = Logger2.getLogger("Core");

  private static final String WORKSPACE_PATH_PROPERTY = "rebel.workspace.path";
  private static final String PROJECT_PATH_PROPERTY = "rebel.project.path";

  private static final String PLACEHOLDER_PREFIX = "${";
  private static final String PLACEHOLDER_SUFFIX = "}";

  static {
    // Runs before the first expansion, when the class is initialized.
    PluginConfig.checkMetadataWritable();
  }

  /**
   * Expand a String with placeholders of the form ${system.property.name},
   * just like in Ant. If the argument is <code>null</code>, it's returned
   * as is.
   *
   * @param str  string to expand
   * @return expanded string
   * @throws IllegalArgumentException if placeholder is not properly closed
   */
  public static String expandPlaceholders(String str) {
    if (str == null) {
      return str;
    }

    try {
      StringBuilder buf = new StringBuilder();
      int last = 0;

      // Replacement text is never rescanned, since 'last' moves past the placeholder in the input.
      // For "${a}/x" with a set to "/home" the result is "/home/x". In "${a${b}}" the key is
      // "a${b" and the trailing "}" is copied as text.
      while (true) {
        int start = str.indexOf(PLACEHOLDER_PREFIX, last);

        if (start == -1) {
          buf.append(str.substring(last));
          break;
        }

        buf.append(str.substring(last, start));

        // Found start of placeholder - now find end
        int end = start + PLACEHOLDER_PREFIX.length();

        end = str.indexOf(PLACEHOLDER_SUFFIX, end);

        if (end == -1) {
          // We found ${ but no }
          throw new IllegalArgumentException(PLACEHOLDER_PREFIX + " must be followed by " + PLACEHOLDER_SUFFIX);
        }

        String key = str.substring(start + PLACEHOLDER_PREFIX.length(), end);
        String value = resolveProperty(key);

        if (value == null) {
          throw new IllegalArgumentException("System property '" + key + "' not found");
        }

        buf.append(value);
        last = end + PLACEHOLDER_SUFFIX.length();
      }

      return buf.toString();
    } catch (RuntimeException e) {
      throw new IllegalArgumentException(str, e);
    }
  }

  /**
   * Looks the key up through PluginConfig settings. The value is logged at info level even when
   * null.
   */
  private static String resolveProperty(String property) {
    String value = PluginConfig.getSetting(property);

    if(LOG.isInfoEnabled()) {
      LOG.info("System property '" + property + "' resolved to '" + value + "'.");
    }

    // Usage is recorded only for keys that resolve to a value.
    if(value != null) {
      if(WORKSPACE_PATH_PROPERTY.equals(property)) {
        recordPropertyUse("ide.rebel-xml.uses-workspace-path");
      } else if(PROJECT_PATH_PROPERTY.equals(property)) {
        recordPropertyUse("ide.rebel-xml.uses-project-path");
      } else if(property.startsWith("rebel.projectpath.") &&
                !PluginConfig.getConfigSource().getProjectPathVars().containsKey(property)) {

        // Recorded only for rebel.projectpath.* keys that are not among the project path variables
        // of the current config source.
        recordPropertyUse("rebel-xml.global-path-var-resolved");
      }
    }

    return value;
  }

  private static void recordPropertyUse(String prop) {
    // Stores the time of last use in milliseconds since the epoch.
    PreferencesFactory.getInstance(MetadataDirectory.getMetadataDir()).putLong(prop, System.currentTimeMillis());
  }
}
