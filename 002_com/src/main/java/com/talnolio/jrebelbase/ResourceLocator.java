package com.talnolio.jrebelbase;

import java.net.URL;

public interface ResourceLocator {

  /**
   * Resolves a resource name to a URL.
   */
  public URL jrGetURL(String name);
}
