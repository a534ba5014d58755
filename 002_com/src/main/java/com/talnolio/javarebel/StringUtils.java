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

  /**
   * A text value as received, without surrounding white space. Null stays null.
   */
  public static String cleanValue(String value) {
    return value == null ? null : value.trim();
  }

  public static boolean isEmpty(String value) {
    return value == null || value.length() == 0;
  }

  /**
   * True when the value holds a character other than white space.
   */
  public static boolean hasText(String value) {
    return value != null && value.trim().length() > 0;
  }

  public static String defaultIfNull(String value, String defaultValue) {
    return value == null ? defaultValue : value;
  }

  /**
   * The trimmed value, or null when that is empty.
   */
  public static String trimToNull(String value) {
    String trimmed = value == null ? null : value.trim();
    return isEmpty(trimmed) ? null : trimmed;
  }

  public static int countMatches(String value, String part) {
    if (isEmpty(value) || isEmpty(part)) {
      return 0;
    }
    int count = 0;
    for (int i = value.indexOf(part); i != -1; i = value.indexOf(part, i + part.length())) {
      count++;
    }
    return count;
  }

  /**
   * The part from start on; a negative start counts from the end. Null stays null.
   */
  public static String substring(String value, int start) {
    if (value == null) {
      return null;
    }
    if (start < 0) {
      start = Math.max(0, value.length() + start);
    }
    return start > value.length() ? "" : value.substring(start);
  }

  /**
   * The part before the first separator, or the whole value when there is none.
   */
  public static String substringBefore(String value, String separator) {
    if (isEmpty(value) || separator == null) {
      return value;
    }
    int index = value.indexOf(separator);
    return index == -1 ? value : value.substring(0, index);
  }

  /**
   * The part after the first separator, or "" when there is none.
   */
  public static String substringAfter(String value, String separator) {
    if (isEmpty(value)) {
      return value;
    }
    if (separator == null) {
      return "";
    }
    int index = value.indexOf(separator);
    return index == -1 ? "" : value.substring(index + separator.length());
  }

  /**
   * The part before the last separator, or the whole value when there is none.
   */
  public static String substringBeforeLast(String value, String separator) {
    if (isEmpty(value) || isEmpty(separator)) {
      return value;
    }
    int index = value.lastIndexOf(separator);
    return index == -1 ? value : value.substring(0, index);
  }

  /**
   * The part after the last separator, or "" when there is none.
   */
  public static String substringAfterLast(String value, String separator) {
    if (isEmpty(value)) {
      return value;
    }
    if (isEmpty(separator)) {
      return "";
    }
    int index = value.lastIndexOf(separator);
    return index == -1 || index == value.length() - separator.length() ? "" : value.substring(index + separator.length());
  }

  /**
   * Null-safe comparison of the two character sequences by their text.
   */
  public static boolean equals(CharSequence a, CharSequence b) {
    return a == null ? b == null : b != null && a.toString().equals(b.toString());
  }

  /**
   * The value written count times in a row; empty for a count of zero or less.
   */
  public static String repeat(String value, int count) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < count; i++) {
      sb.append(value);
    }
    return sb.toString();
  }

  /**
   * The value less the prefix, when it starts with it.
   */
  public static String stripPrefix(String value, String prefix) {
    if (value == null || prefix == null || !value.startsWith(prefix)) {
      return value;
    }
    return value.substring(prefix.length());
  }

  /**
   * The value less the suffix, when it ends with it.
   */
  public static String removeSuffix(String value, String suffix) {
    return org.apache.commons.lang3.StringUtils.removeEnd(value, suffix);
  }

  /**
   * The value without leading and trailing whitespace; null stays null.
   */
  public static String trim(String value) {
    return org.apache.commons.lang3.StringUtils.trim(value);
  }

  /**
   * The value with the prefix replaced by the replacement, when it starts with the prefix.
   */
  public static String replacePrefix(String value, String prefix, String replacement) {
    if (value == null || prefix == null || !value.startsWith(prefix)) {
      return value;
    }
    return replacement + value.substring(prefix.length());
  }

  /**
   * The value less any of the given characters at its start and end.
   */
  public static String strip(String value, String chars) {
    if (isEmpty(value) || chars == null) {
      return value;
    }
    int start = 0;
    int end = value.length();
    while (start < end && chars.indexOf(value.charAt(start)) != -1) {
      start++;
    }
    while (end > start && chars.indexOf(value.charAt(end - 1)) != -1) {
      end--;
    }
    return value.substring(start, end);
  }

  /**
   * The value with each '/' and '\\' replaced by the given separator; null stays null.
   */
  public static String normalizeSeparators(String value, String separator) {
    if (value == null) {
      return null;
    }
    return value.replace("\\", separator).replace("/", separator);
  }
  /**
   * Whether the value ends with the suffix; false when either is null.
   */
  public static boolean endsWith(String value, String suffix) {
    return value != null && suffix != null && value.endsWith(suffix);
  }

  /**
   * The value with the suffix appended unless it already ends with it.
   */
  public static String ensureSuffix(String value, String suffix) {
    return value.endsWith(suffix) ? value : value + suffix;
  }

  /**
   * The value with each character found in searchChars replaced by the character at the same
   * index of replaceChars, or removed where replaceChars is shorter; null stays null.
   */
  public static String replaceChars(String value, String searchChars, String replaceChars) {
    if (value == null || searchChars == null || searchChars.length() == 0) {
      return value;
    }
    String replacements = replaceChars == null ? "" : replaceChars;
    StringBuilder out = new StringBuilder(value.length());
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      int index = searchChars.indexOf(c);
      if (index < 0) {
        out.append(c);
      } else if (index < replacements.length()) {
        out.append(replacements.charAt(index));
      }
    }
    return out.toString();
  }

  /**
   * Splits at each separator character; adjacent separators count as one and no empty parts are
   * returned. Null gives null.
   */
  public static String[] split(String value, char separator) {
    return org.apache.commons.lang3.StringUtils.split(value, separator);
  }

  /**
   * Splits at any of the separator characters; adjacent separators count as one and no empty
   * parts are returned. Null gives null.
   */
  public static String[] split(String value, String separatorChars) {
    return org.apache.commons.lang3.StringUtils.split(value, separatorChars);
  }

  /**
   * Replaces every occurrence of search with replacement. Null or empty arguments leave the value
   * as it is.
   */
  public static String replace(String value, String search, String replacement) {
    return org.apache.commons.lang3.StringUtils.replace(value, search, replacement);
  }
}
