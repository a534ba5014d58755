/*
 * Declares checks that decide whether a class matches by name, type pair or prefix.
 */
package com.talnolio.javarebel;

public interface ClassMatcher {

  public boolean matchesName(String name);

  public boolean matchesPair(String superName, String interfaceName);

  public boolean matchesPrefix(String superClassOrInterface, String packageName);

}
