package com.talnolio.javarebel;

/**
 * Node for priority queue.
 */
class PriorityEntry extends MatchPair implements Comparable {

  final int rank;

  public PriorityEntry(ClassDependency v1, ClassDependency v2, int rank) {
    super(v1, v2);
    this.rank = rank;
  }

  /**
   * Compares ranks, higher rank first.
   */
  public int compareRank(PriorityEntry other) {
    // Reversed order puts the higher rank first, e.g. rank 5 sorts before rank 3.
    return rank < other.rank ? 1 : (rank == other.rank ? 0 : -1);
  }

  /**
   * Compares ranks.
   */
  public int compareTo(Object o) {
    PriorityEntry other = (PriorityEntry) o;
    return compareRank(other);
  }
}
