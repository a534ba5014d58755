/*
 * Serves as a two-part key whose equality holds only when both parts are the very same objects
 * held by another pair.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * A key of two parts, compared by identity.
 */
final class IdentityPair {

  private final FirstKeyPart first;

  private final SecondKeyPart second;

  IdentityPair(FirstKeyPart first, SecondKeyPart second) {
    this.first = first;
    this.second = second;
  }

  /**
   * Combines the two parts' hashes. Pairs that are equal hold the same two objects, so they always
   * get the same value.
   */
  public int hashCode() {
    return first.hashCode() * 7 + second.hashCode();
  }

  public boolean equals(Object obj) {
    if (obj instanceof IdentityPair) {
      IdentityPair other = (IdentityPair) obj;
      return other.first == first && other.second == second;
    }
    return false;
  }

  public String toString() {
    return "BK[" + MiscUtil.identityToString(first) + "," + MiscUtil.identityToString(second) + "]";
  }
}
