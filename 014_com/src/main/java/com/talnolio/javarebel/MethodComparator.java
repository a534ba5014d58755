package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.Comparator;

/**
 * The comparator for the proxy methods.
 *
 * Orders the methods by their string form
 * to make class generation consistent.
 */
final class MethodComparator implements Comparator {

  public int compareMethods( Method m1, Method m2 ) {
    String s1 = m1.toString();
    String s2 = m2.toString();

    // Method.toString includes return type, declaring class, name and parameter types, so
    // overloads get a stable order.
    return s1.compareTo( s2 );
  }

  public int compare( Object o1, Object o2 ) {
    return compareMethods( (Method)o1, (Method)o2 );
  }
}
