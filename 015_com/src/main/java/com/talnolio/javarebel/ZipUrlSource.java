/*
 * Same as the zip file source, but it reads the archive through a URL. Existence is judged by
 * whether the URL resource can be resolved, and the constructor does not check the URL.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ZipUrlSource implements RebelSource2 {

  private final URL zipUrl;

  public ZipUrlSource(URL zipUrl) {
    this.zipUrl = zipUrl;
  }

  @Override
  public void unpackTo(File targetRoot) throws IOException {
    AppSources.unzip(zipUrl, targetRoot);
  }

  @Override
  public String getPath() {
    return zipUrl.getPath();
  }

  @Override
  public String computeHash() {
    try {
      // A new stream is opened for each hash; any failure is logged and yields null.
      try (InputStream fi = zipUrl.openStream()) {
        return HashUtil.hash(fi);
      }
    } catch (Exception e) {
      AppSources.LOG.error("Computing hash for zip url {} failed with {} . Returning null", zipUrl, e);
      return null;
    }
  }

  @Override
  public boolean exists() {
    return ClassPathUtils.urlResourceExists(zipUrl);
  }
}
