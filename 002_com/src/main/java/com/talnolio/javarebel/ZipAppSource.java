package com.talnolio.javarebel;

import java.io.File;

/**
 * App source that considers the app root as a zip file.
 *
 */
class ZipAppSource extends VirtualAppSource {
  final Object path;


  ZipAppSource(VirtualSource ras, Object path) {
    super(ras);
    this.path = path;
  }

  /**
   * Returns the hash of the zip file.
   */
  @Override
  public String computeHash() {
    try {
      // path must be a String naming the archive. A wrong type or unreadable file is logged and
      // gives null.
      return HexDigestUtil.md5OfFile(new File((String) path));
    } catch (Exception e) {
      AppSourceUtil.logger.error("Computing hash for zip file {} failed with {} . Returning null", path, e);
    }

    return null;
  }
}
