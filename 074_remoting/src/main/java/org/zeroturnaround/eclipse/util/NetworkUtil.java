package org.zeroturnaround.eclipse.util;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.LinkedHashSet;
import java.util.Set;

public final class NetworkUtil {

  private NetworkUtil() {
  }

  /**
   * The URLs in the text, split by the given pattern, in order and without duplicates; null for a
   * null text, an empty set for a blank one.
   */
  public static Set<URL> parseURLs(String text, String separatorPattern) throws MalformedURLException {
    if (text == null) {
      return null;
    }
    Set<URL> urls = new LinkedHashSet<URL>();
    for (String part : text.trim().split(separatorPattern)) {
      if (part.length() > 0) {
        urls.add(new URL(part));
      }
    }
    return urls;
  }

  /** A URL whose host is this machine's loopback address or name. */
  public static boolean isLocalhost(URL url) {
    try {
      InetAddress address = InetAddress.getByName(url.getHost());
      return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
    } catch (UnknownHostException e) {
      return false;
    }
  }
}
