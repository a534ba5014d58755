/*
 * Matches generated proxy classes by name: a simple name of $Proxy followed by digits, with or
 * without a package.
 */
package com.talnolio.javarebel;

import java.util.regex.Pattern;

public class ProxyClassFilter extends AbstractClassFilter implements ClassFilter3, NameFilter {
  
  /**
   * For example, com/x/$Proxy12, a.b.$Proxy1 and $Proxy3 match, while $ProxyA, $Proxy12Foo and
   * Foo$Proxy1 do not.
   */
  private static final Pattern PROXY_CLASS_PATTERN = Pattern.compile("^(|.*[./])\\$Proxy\\d+$");

  @Override
  public boolean matches2(ClassLoader loader, String className) {
    return PROXY_CLASS_PATTERN.matcher(className).matches();
  }
  
  /**
   * The same match for the name-based lookups of PluginRegistry; the name uses slashes.
   */
  @Override
  public boolean isExcludedName(String bytecodeName) {
    return PROXY_CLASS_PATTERN.matcher(bytecodeName).matches();
  }

  @Override
  public boolean isExcludedClass(Class<?> clazz) {
    return isExcludedName(clazz.getName().replace('.', '/'));
  }

  @Override
  public boolean isExcludedPackage(String pakkage) {
    return false;
  }
}
