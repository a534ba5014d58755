package com.talnolio.javarebel;

/**
 * Orders by descending score, so the highest score sorts first.
 */
public class ScoredPair<T> extends MatchPair2<T> implements Comparable {

  public final int score;

  public ScoredPair(T first, T second, int score) {
    super(first, second);
    this.score = score;
  }

  public int compareScore(ScoredPair<T> o) {
    return score < o.score ? 1 : score == o.score ? 0 : -1;
  }

  @Override
  public int compareTo(Object o) {
    // Comparing with anything other than a ScoredPair throws ClassCastException.
    return compareScore((ScoredPair<T>) o);
  }
}
