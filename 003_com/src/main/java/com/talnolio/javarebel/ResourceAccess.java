package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

/**
 * Provides access to resources.
 */
public interface ResourceAccess {

  /**
   * Returns timestamp of last modification for the resource.
   */
  public long getLastModified(String name);

  /**
   * Returns size of resource.
   */
  public long getSize(String name);

  /**
   * Checks if resource with given name exists.
   */
  public boolean exists(String name);

  /**
   * Returns URL for resource with given name.
   */
  public URL getUrl(String name);

  /**
   * Resolves physical resource name against logical name.
   */
  public String getResourceName(String name);

  /**
   * Reads resource content in byte array.
   */
  public byte[] readBytes(String name) throws ResourceNotFoundException;

  /**
   * Opens a stream against the resource content.
   */
  public InputStream openStream(String name) throws ResourceNotFoundException;

}
