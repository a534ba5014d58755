/*
 * Base filter whose name-only match always answers false; subclasses supply matches2.
 */
package com.talnolio.javarebel;

public abstract class AbstractClassFilter implements ClassFilter3 {

  @Override
  public boolean matchesName(String className) {
    return false;
  }
}
