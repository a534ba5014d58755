package org.zeroturnaround.javarebel;

/**
 * Provides additional metadata about JRebel installation.
 *
 * @see Licensing
 */
public interface MetadataIntegration {

  /**
   * @return name of JRebel product.
   */
  String getProductName();

  /**
   * @return version of JRebel product.
   */
  String getProductVersion();

  /**
   * @return build timestamp of JRebel installation.
   */
  String getBuildTimestamp();

}
