/*
 * Reload source backed by a URL whose stream is unzipped into the destination; IOException is
 * rethrown unchecked, and the path is the URL's.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class UrlSource extends ReloadSource {
  
  private final URL url;
  
  public UrlSource(URL url) {
    this.url = url;
  }
  
  @Override
  public void copyTo(File dest) {
    try {
      AppSourceUtil.unzipStream(url, dest);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
  
  @Override
  public String getPath2() {
    return url.getPath();
  }
}
