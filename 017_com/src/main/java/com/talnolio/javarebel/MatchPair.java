package com.talnolio.javarebel;

/**
 * Pairs an old inner class with the new class that takes its name.
 */
class MatchPair {
  final InnerClassInfo original;
  final InnerClassInfo renamed;

  public MatchPair(InnerClassInfo original, InnerClassInfo renamed) {
    this.original = original;
    this.renamed = renamed;
  }
}
