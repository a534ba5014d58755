package com.talnolio.javarebel;

import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

/**
 * Marker Resource stored in caches to denote the absence of a resource.
 */
class NullResource
  implements Resource {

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
