/*
 * Servlet-context source that reads content through the context like its parent but hashes the
 * bytes of the docroot file instead of an extracted copy.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;

final class WebAppDocRootSource extends ServletContextAppSource {

  final Object docRoot;

  WebAppDocRootSource(RebelSourceGroup source, Object docRoot) {
    super(source);
    this.docRoot = docRoot;
  }

  @Override
  public String computeHash() {
    FileInputStream fis = null;
    try {
      // docRoot is cast to String, which forDocRoot checks before constructing this; a missing
      // file or a directory path makes the stream fail, which is logged and gives null.
      fis = new FileInputStream(new File((String) docRoot));
      return HashUtil.hashStream(fis);
    } catch(Exception ex) {
      AppSourceUtil.logger.error("Computing hash for zip file {} failed with {} . Returning null", docRoot, ex);
      return null;
    } finally {
      StreamUtil.close(fis);
    }
  }
}
