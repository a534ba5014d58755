package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * The class file of a class, as found by a class resource source.
 */
public interface ClassResource extends Resource {

  byte[] getBytes();

  long lastModified();

  URL toURL();
}
