/*
 * Immutable lookup result holding the proxied flag, the member's modifier bits and the class where
 * it was found.
 */
package com.talnolio.javarebel;

public class ResolvedMember3 {

  public final boolean proxied;
  public final int modifiers;
  public final Class owner;

  public ResolvedMember3(boolean proxied, int modifiers, Class owner) {
    this.proxied = proxied;
    this.modifiers = modifiers;
    this.owner = owner;
  }
  
}
