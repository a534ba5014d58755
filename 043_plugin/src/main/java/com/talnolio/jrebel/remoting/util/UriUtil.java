package com.talnolio.jrebel.remoting.util;

import java.net.URI;
import java.net.URISyntaxException;

import org.jetbrains.annotations.Nullable;

public final class UriUtil {

  private UriUtil() {
  }

  /**
   * The server root of the URI (scheme, host and port with the path "/"), or null when the URI has
   * no scheme or host.
   */
  @Nullable
  public static URI reduceToRootPath(@Nullable URI uri) {
    if (uri == null || uri.getScheme() == null || uri.getHost() == null) {
      return null;
    }
    try {
      return new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/", null, null);
    } catch (URISyntaxException e) {
      return null;
    }
  }
}
