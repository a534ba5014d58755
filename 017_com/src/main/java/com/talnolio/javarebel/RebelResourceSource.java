/*
 * Lets a runtime ask one loader-backed source for its name, mapped class names and resources, and
 * reset it.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Enumeration;

/**
 * Rebel resource source.
 */
public interface RebelResourceSource extends ClassLoaderProvider {

  public String getSourceName();

  public String mapClassName(String cn);

  public URL findResource(String name);

  public Enumeration findResources(String name);

  public void reset();
}
