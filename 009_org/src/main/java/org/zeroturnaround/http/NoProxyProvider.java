/*
 * Reports no proxy at all: getProxyFor returns null for every URL.
 */
package org.zeroturnaround.http;

import java.net.URL;

public class NoProxyProvider implements ProxyProvider {

  @Override
  public ProxySettings getProxyFor(URL url) {
    return null;
  }

}
