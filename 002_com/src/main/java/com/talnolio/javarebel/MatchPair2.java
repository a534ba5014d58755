/*
 * Immutable pairing of an old element with its matched new element.
 */
package com.talnolio.javarebel;

public class MatchPair2<T> {

  public final T first;
  public final T second;

  public MatchPair2(T first, T second) {
    super();
    this.first = first;
    this.second = second;
  }
}
