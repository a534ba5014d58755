package com.talnolio.javarebel;

/**
 * Interface to provide lookup support.
 */
public interface ValueLookup {

  public Object lookup(String key);

}
