/*
 * Thread-local holder that gives each thread its own HashMap, empty when first read.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

final class ThreadLocalHashMap2 extends ThreadLocal {
   protected Object initialValue() {
      return new HashMap();
   }
}
