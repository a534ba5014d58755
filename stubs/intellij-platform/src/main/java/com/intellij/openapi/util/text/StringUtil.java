// Stand-in for the IntelliJ platform class com.intellij.openapi.util.text.StringUtil in its newer form
// (naturalCompare) that replaces the openapi 7.0.3 one: compiled against, and called at run time under the example
// host (PluginHost); in the IDE the real one stands. Only the members that the plug-in parts and the 7.0.3 classes
// they hand on to (ParametersList) call.
package com.intellij.openapi.util.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

  public static boolean isNotEmpty(String s) {
    return s != null && s.length() > 0;
  }

  /** The text with each occurrence of from replaced by to; with ignoreCase, occurrences in any case. */
  public static String replace(String text, String from, String to, boolean ignoreCase) {
    return ignoreCase ? Pattern.compile(Pattern.quote(from), Pattern.CASE_INSENSITIVE).matcher(text).replaceAll(Matcher.quoteReplacement(to))
        : text.replace(from, to);
  }

  /** Compares so that runs of digits are compared by value: "a2" before "a10". Null sorts first. */
  public static int naturalCompare(String a, String b) {
    if (a == null || b == null) {
      return a == b ? 0 : a == null ? -1 : 1;
    }
    int i = 0;
    int j = 0;
    while (i < a.length() && j < b.length()) {
      char ca = a.charAt(i);
      char cb = b.charAt(j);
      if (Character.isDigit(ca) && Character.isDigit(cb)) {
        int si = i;
        int sj = j;
        while (i < a.length() && Character.isDigit(a.charAt(i))) {
          i++;
        }
        while (j < b.length() && Character.isDigit(b.charAt(j))) {
          j++;
        }
        String na = a.substring(si, i).replaceFirst("^0+(?=.)", "");
        String nb = b.substring(sj, j).replaceFirst("^0+(?=.)", "");
        int diff = na.length() != nb.length() ? na.length() - nb.length() : na.compareTo(nb);
        if (diff != 0) {
          return diff;
        }
      } else {
        int diff = Character.compare(Character.toLowerCase(ca), Character.toLowerCase(cb));
        if (diff != 0) {
          return diff;
        }
        i++;
        j++;
      }
    }
    return (a.length() - i) - (b.length() - j);
  }
}
