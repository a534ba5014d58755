/*
 * Application source read from a URL to an archive. Extraction unzips the stream, the hash is an
 * MD5 of the fully read bytes, and readiness asks whether the URL resolves.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

class ZipUrlSource implements AppSource {

  private final URL url;

  public ZipUrlSource(URL url) {
    this.url = url;
  }

  @Override
  public void extract(File target) throws IOException {
    AppSourceUtil.unzipStream(url, target);

  }

  @Override
  public String getPath2() {
    // Only the URL's path part is returned, and RemotingApp compares it against the cache folder
    // path.
    return url.getPath();
  }

  @Override
  public String computeHash() {
    try (InputStream in = url.openStream()) {
      return HexDigestUtil.md5Hex(HexDigestUtil.getBytesAndClose(in));
    } catch (Exception t) {
      AppSourceUtil.logger.error("Computing hash for zip url {} failed with {}. Returning null", url, t);
      return null;
    }
  }

  @Override
  public boolean isReady() {
    return ClassPathUtil.urlResourceExists(url);
  }

}
