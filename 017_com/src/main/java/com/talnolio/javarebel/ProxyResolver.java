/*
 * Chooses proxy settings for a URL, or returns null when none applies.
 */
package com.talnolio.javarebel;

import java.net.URL;

public abstract interface ProxyResolver
{
  public abstract ProxySettings2 findProxy(URL url);
}
