package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;

/**
 * String helpers of the agent.
 */
public class StringUtils {

  /**
   * Joins the string forms of the elements with the separator between them; an empty collection
   * gives "".
   */
  public static String join(Collection<?> items, String separator) {
    StringBuilder sb = new StringBuilder();
    for (Iterator<?> it = items.iterator(); it.hasNext();) {
      sb.append(it.next());
      if (it.hasNext()) {
        sb.append(separator);
      }
    }
    return sb.toString();
  }

  /**
   * Lower case in a fixed locale, so comparisons with lower-case literals do not depend on the
   * default locale. Null stays null.
   */
  public static String normalize(String value) {
    return value == null ? null : value.toLowerCase(Locale.ENGLISH);
  }
}
