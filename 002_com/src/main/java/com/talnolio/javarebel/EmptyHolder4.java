/*
 * Package-private class with only a no-argument constructor and no fields or behavior.
 */
package com.talnolio.javarebel;

class EmptyHolder4 {

  EmptyHolder4() {
  }
}
