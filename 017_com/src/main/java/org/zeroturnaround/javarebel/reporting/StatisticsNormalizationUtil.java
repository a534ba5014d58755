/*
 * Reduces reported IDE names and Java version strings to coarse values for statistics. IDE names
 * are lowercased and mapped through a fixed alias table, while Java versions are cut down to their
 * major number with regular expressions.
 */
package org.zeroturnaround.javarebel.reporting;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StatisticsNormalizationUtil {
  /**
   * Keys are all lowercase because lookups use the lowercased input, so "IntelliJ13" maps to
   * "intellij".
   */
  private static final Map ideNameNormalizationMap = new HashMap();
  static {
    ideNameNormalizationMap.put("intellij10", "intellij");
    ideNameNormalizationMap.put("intellij12", "intellij");
    ideNameNormalizationMap.put("intellij13", "intellij");
    ideNameNormalizationMap.put("intellij14", "intellij");
    ideNameNormalizationMap.put("idea", "intellij");
  }

  public static String normalizeIdeName(String ideType) {
    if (ideType == null) {
      return null;
    }

    String ideTypeLowerCase = ideType.toLowerCase();
    String normalized = (String) ideNameNormalizationMap.get(ideTypeLowerCase);
    // Names without an alias pass through lowercased, e.g. "Eclipse" becomes "eclipse".
    return normalized != null ? normalized : ideTypeLowerCase;
  }

  public static String normalizeJavaMajor(String javaVersion) {
    if (javaVersion == null) {
      // Returns the text "null", not a null reference as normalizeIdeName does.
      return "null";
    }

    if (javaVersion.startsWith("1.")) {

      // for versions like 1.6.0_50, 1.6.0-u1234, return 6
      Matcher classicMatcher = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)[^0-9]*.*").matcher(javaVersion);
      // For "1.8.0_151" group 2 is "8".
      if (classicMatcher.matches() && !isNullOrEmpty(classicMatcher.group(2))) {
        return classicMatcher.group(2);
      }
    }

    // for versions like 9, 9-ea, 9.0, 9.0.0, 9-build.1234, return 9
    Matcher modernMatcher = Pattern.compile("([0-9]+)[^0-9]*.*").matcher(javaVersion);
    // For "11.0.2" group 1 is "11". Input that does not start with a digit, such as "ea", fails
    // here and comes back unchanged.
    if (modernMatcher.matches() && !isNullOrEmpty(modernMatcher.group(1))) {
      return modernMatcher.group(1);
    }
    return javaVersion;
  }

  private static boolean isNullOrEmpty(final String s) {
    return s == null || s.length() == 0;
  }
}
