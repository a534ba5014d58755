/*
 * Pairs a resource's raw bytes with its ModuleSuffix metadata; the array is stored and returned as
 * the same reference, without copying.
 */
package com.talnolio.javarebel;

public class ResourceData {
  
  private final byte[] bytes;
  private final ModuleSuffix metadata;
  
  public ResourceData(byte[] bytes, ModuleSuffix metadata) {
    this.metadata = metadata;
    this.bytes = bytes;
  }
  
  public ModuleSuffix  getMetadata() {
    return metadata;
  }
  
  public byte[] getBytes() {
    return bytes;
  }

}
