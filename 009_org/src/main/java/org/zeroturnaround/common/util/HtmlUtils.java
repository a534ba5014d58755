/*
 * Static helpers that pull href values out of anchor tags and that wrap text in HTML tags and
 * inline styles by plain concatenation. Because each helper returns a string, calls nest, so
 * smallFat wraps a 10px span inside a bold span.
 */
package org.zeroturnaround.common.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class HtmlUtils {
  private HtmlUtils() {
  }

  /**
   * Group 1 captures the href value, quoted or not, up to whitespace, a quote or >, and matching
   * ignores case.
   */
  private static final Pattern PATTERN_HTML_AHREF = Pattern.compile("\\<\\s*a\\s*(?:[\\S]*\\s)*?\\s*?href\\s*=\\s*\\\"?([^\\s>\"]+)\\\"?\\s*?\\>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);

  /**
   * Returns hrefs in document order, or an empty array when there are none.
   */
  public static String[] extractAllLinks(String text) {
    Matcher m = PATTERN_HTML_AHREF.matcher(text);
    List<String> result = new ArrayList<String>();
    while (m.find()) {
      result.add(m.group(1));
    }
    return result.toArray(new String[result.size()]);
  }

  public static String html(String str) {
    return "<html>" + str + "</html>";
  }

  public static String jRebel() {
    return html("JRebel");
  }

  /** The product name between two texts, as one HTML document. */
  public static String fullJRebelHtml(String before, String after) {
    return html(before + "JRebel" + after);
  }

  public static String h1 (String str) {
    return "<h1 style=\"margin:0;\">" + str + "</h1>";
  }

  public static String h2 (String str) {
    return "<h2 style=\"margin:0;\">" + str + "</h2>";
  }

  public static String h3 (String str) {
    // Not a heading element: a bold 11px span inside a zero-margin span.
    return "<span style=\"margin:0;\">" + fat(largeText(str)) + "</span>";
  }

  public static String color2HtmlHex(final Color color) {
    // getRGB packs alpha into the top byte, so for opaque red ffff0000 loses its first two digits
    // and gives #ff0000.
    return "#" + Integer.toHexString(color.getRGB()).substring(2);
  }

  public static String color(String str, final Color color) {
    return "<span style=\"color:" + color2HtmlHex(color) + ";\">" + str + "</span>";
  }

  public static String color(String str, final String color) {
    return "<span style=\"color:" + color + ";\">" + str + "</span>";
  }

  public static String largeText(String str) {
    return textSize(str, 11);
  }

  public static String textSize(String str, int size) {
    return "<span style=\"font-size:" + size + "px;\">" + str + "</span>";
  }

  public static String smallFat(String str) {
    return fat(textSize(str, 10));
  }

  public static String fat(String str) {
    return "<span style=\"font-weight:bold;\">" + str + "</span>";
  }

  public static String whiteSpace(int count) {
    // A count of zero or less gives an empty string.
    return StringUtils.repeat("&nbsp;", count);
  }

  public static String link(String link, String label) {
    return String.format("<a href=\"%s\">%s</a>", link, label);
  }
}
