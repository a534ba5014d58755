/*
 * An AppSource read from a URL: copyTo streams the URL's content to FileCopier and wraps I/O
 * failures as RuntimeException, while computeHash hashes a fresh stream and returns null on any
 * failure.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class UrlSource implements AppSource {
  private final URL url;

  public UrlSource(URL url) {
    this.url = url;
  }

  @Override
  public void copyTo(File destDir) {
    InputStream in = null;
    try {
      in = url.openStream();
      FileCopier.copy(in, destDir);
    } catch (IOException e) {
      throw new RuntimeException(e);
    } finally {
      StreamUtil.closeQuietly(in);
    }
  }

  @Override
  public String getRootPath() {
    // Only the path part of the URL is returned; RemotingApplication compares it as a string
    // prefix of the cache directory.
    return url.getPath();
  }

  @Override
  public String computeHash() {
    InputStream in = null;
    try {
      in = url.openStream();
      return HashUtil.hash(in);
    } catch (Exception e) {
      AppSourceUtil.logger.error("Computing hash for zip url {} failed with {} . Returning null", url, e);
      return null;
    } finally {
      StreamUtil.closeQuietly(in);
    }
  }
}
