package com.talnolio.javarebel;

import java.io.File;

/**
 * Resolves the metadata directory once, on first access to
 * {@link MetadataDirectory#getMetadataDir()}.
 */
final class MetadataDirHolder {
  private MetadataDirHolder() { }

  /**
   * Class initialization runs once, so resolveMetadataDir executes only on first access.
   */
  static final File metadataDir = MetadataDirectory.resolveMetadataDir();

}
