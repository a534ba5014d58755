/*
 * Matches proxy class names made of $Proxy plus digits, either alone or right after the last dot
 * or slash.
 */
package com.talnolio.javarebel;

import java.util.regex.Pattern;

public class ProxyClassFilter extends AbstractClassFilter implements ClassFilter2 {

    /**
     * For example, com/sun/proxy/$Proxy12 and $Proxy3 match, while Foo$Proxy3 (no separator before
     * it) and a/$Proxy (no digits) do not.
     */
    private static final Pattern PROXY_PATTERN = Pattern.compile("^(|.*[./])\\$Proxy\\d+$");

    @Override
    public boolean matchesName(String name) {
      // The '$' test avoids running the regex for ordinary names.
      if (name.indexOf('$') == -1)
        return false;
      return PROXY_PATTERN.matcher(name).matches();
    }
}
