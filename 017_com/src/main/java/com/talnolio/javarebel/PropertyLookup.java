/*
 * Name-to-value source for PropertyReader, which treats a null result as unset.
 */
package com.talnolio.javarebel;

public interface PropertyLookup {

  String lookup(String name);

}
