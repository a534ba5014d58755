/*
 * Holds the metadata directory, resolved once on first use of this holder.
 */
package com.talnolio.javarebel;

import java.io.File;

final class MetadataLocation {

  private MetadataLocation() {}

  static final File metadataDir = MetadataDirectory.getMetadataPath();
}
