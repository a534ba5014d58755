package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * Virtual resource source. Can return virtual resources. Provides additional
 * methods specific for virtual sources.
 */
public interface VirtualSource extends PathIndex {
  
  /**
   * Lookups by resource name. ServletContextSource2 answers null or false for names it does not
   * hold, instead of throwing.
   */
  VirtualResource getResource2(String name);

  boolean exists(String name);

  URL findURL(String name);

  byte[] readBytes2(String name);

  String getRealPath3(String name);

  String getLocalPath(String resource);

  /**
   * Returns sources that this class comes from.
   *
   * @return sources
   */
  RebelSource[] getSources();

}
