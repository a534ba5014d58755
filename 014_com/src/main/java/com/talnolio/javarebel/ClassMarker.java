/*
 * Empty package-private class with only a no-argument constructor.
 */
package com.talnolio.javarebel;

class ClassMarker {

  ClassMarker() {}

}
