/*
 * Named key-value lookup tied to a root ResourceContext, with enumerable keys.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;

public interface ResourceIndex {

  public String getName();

  public ResourceContext getRoot();
  
  public String getValue(String key);
  
  public Enumeration getKeys();
}
