package com.talnolio.javarebel;

/**
 * Removes versioned names in lambda info data.
 */
class LambdaDescriptorRemapper extends NameRemapper {

  /**
   * Descriptors are compared after the marker is removed, so versioned and plain names match.
   */
  @Override
  public String map(String desc) {
    return ReloadRegistry.stripMarker(desc);
  }
}
