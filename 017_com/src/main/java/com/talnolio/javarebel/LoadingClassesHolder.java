/*
 * Gives each thread its own HashMap, created on first get.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

final class LoadingClassesHolder extends ThreadLocal {
  protected Object initialValue() {
    return new HashMap();
  }
}
