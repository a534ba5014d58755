/*
 * Excludes names whose last segment is $Proxy followed by digits.
 */
package com.talnolio.javarebel;

import java.util.regex.Pattern;

/**
 * Filters out (java) generated proxy classes.
 */
public class ProxyClassFilter extends AbstractNameFilter implements NameFilter {

  /**
   * For example, org/example/$Proxy12 and $Proxy3 match, while Foo$Proxy3 and $Proxy do not.
   */
  private static final Pattern PROXY_PATTERN = Pattern.compile("^(|.*[./])\\$Proxy\\d+$");

  @Override
  public boolean isExcludedName(String bytecodeName) {
    // A name without $ cannot match, so the regex is skipped.
    if (bytecodeName.indexOf('$') == -1)
      return false;

    return PROXY_PATTERN.matcher(bytecodeName).matches();
  }

}
