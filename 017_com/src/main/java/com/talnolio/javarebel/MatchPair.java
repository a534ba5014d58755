/*
 * Pairs an old inner class with the new class matched to it.
 */
package com.talnolio.javarebel;

class MatchPair {
  final ClassDependency original;
  final ClassDependency renamed;

  public MatchPair(ClassDependency original, ClassDependency renamed) {
    this.original = original;
    this.renamed = renamed;
  }
}
