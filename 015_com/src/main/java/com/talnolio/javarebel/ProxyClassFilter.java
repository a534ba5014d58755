package com.talnolio.javarebel;

import java.util.regex.Pattern;

public class ProxyClassFilter extends AbstractClassFilter implements ClassFilter3 {
  
  /**
   * Matches $Proxy followed by digits, either bare or after a dot or slash, for example
   * com/foo/$Proxy12.
   */
  private static final Pattern PROXY_CLASS_PATTERN = Pattern.compile("^(|.*[./])\\$Proxy\\d+$");

  @Override
  public boolean matches2(ClassLoader loader, String className) {
    return PROXY_CLASS_PATTERN.matcher(className).matches();
  }
  
}
