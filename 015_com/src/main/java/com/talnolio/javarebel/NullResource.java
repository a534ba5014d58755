/*
 * Empty Resource with null URL and bytes and timestamp zero; ResourceLookup caches one to mark a
 * miss.
 */
package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

class NullResource implements Resource {

  public URL toURL() {
    return null;
  }

  public long lastModified() {
    return 0;
  }

  public byte[] getBytes() {
    return null;
  }

}
