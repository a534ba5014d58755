package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * The class file of a class, as found by a class resource source.
 */
public interface ClassResource {

  byte[] getBytes();

  long lastModified();

  URL toURL();
}
