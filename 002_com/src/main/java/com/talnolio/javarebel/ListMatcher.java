/*
 * Pairs elements of an old list with elements of a new list in two passes, using descriptions that
 * subclasses supply through describe. Both input lists are changed in place: each paired element
 * is removed, so afterwards they hold only the unpaired leftovers, and the pairs are in the result
 * list. The first pass pairs unique name, kind and signature matches and measures how ordinals
 * shifted. The second pass scores the remaining pairs of the same kind and takes them greedily by
 * score.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class ListMatcher<T> {

  /**
   * Pairs elements in the old and new list that are likely corresponding
   * after modification. The lists of pairs and unpaired elements
   * is returned separately.
   * 
   * First we count deltas of ordinal numbers for elements that have exactly
   * one possible match in other list. This tells us which direction the most
   * of the elements have moved.
   * On the second phase, the remaining candidate pairs are scored by how much of
   * their descriptions match, and the best scored pairs are assigned first.
   * Matched pairs are removed from further consideration.
   * Note that this is a heuristic: for certain cases it might produce wrong results
   * while there is a better solution.
   */
  protected void matchAndPair(List<T> desiredOld, List<T> desiredNew, List<MatchPair2<T>> result) {
    Collection<T> sourceModel = desiredOld;
    Collection<T> targetModel = desiredNew;
    // Keyed by identity, so each element gets its own description even when elements are equal,
    // and describe runs once per element.
    Map<T, MemberInfo3> cache = new IdentityHashMap<>();
    for (T element : sourceModel) {
      cache.put(element, describe(element));
    }
    for (T element : targetModel) {
      cache.put(element, describe(element));
    }
    // This must run first: it removes the uniquely matched elements from both lists, so the
    // scoring pass sees only what is left.
    int sortOffset = findDominantOffset(desiredOld, desiredNew, result, cache);
    pairBestScores(desiredOld, desiredNew, result, sortOffset, cache);
  }

  protected abstract MemberInfo3 describe(T item);

  /**
   * For each old element that is not skipped and has exactly one counterpart, records the pair and
   * shift = old ordinal - new ordinal. The most frequent nonzero shift wins if it occurred at
   * least twice, and a tie goes to the shift that reached the count first. Otherwise the sign of
   * the majority direction is returned. Shifts 2, 2, -1 return 2; shifts 3 and -1 return 0.
   */
  private int findDominantOffset(List<T> sourceModel, List<T> targetModel, List<MatchPair2<T>> pairs, Map<T, MemberInfo3> cache) {
    if (sourceModel.isEmpty() || targetModel.isEmpty()) return 0;
    Map<Integer, Integer> distances = new CountingMap(this);
    int positive = 0;
    int negative = 0;
    int bestShift = 0;
    int bestHits = 0;
    for (Iterator<T> iter = sourceModel.iterator(); iter.hasNext();) {
      T elem = iter.next();
      MemberInfo3 elemR = cache.get(elem);
      if (elemR.isSkipped()) continue;
      T pair = findUniqueMatch(elemR, targetModel, cache);
      if (pair != null) {
        MemberInfo3 pairR = cache.get(pair);
        iter.remove();
        pairs.add(new MatchPair2<>(elem, pair));
        int shift = elemR.getOrdinal() - pairR.getOrdinal();
        Integer hits = distances.get(shift) + 1;
        distances.put(shift, hits);
        if (shift < 0) negative++;
        else if (shift > 0) positive++;
        if (shift != 0 && hits > bestHits) {
          bestHits = hits;
          bestShift = shift;
        }
      }
    }
    if (bestShift != 0 && bestHits > 1) return bestShift;
    return positive < negative ? -1
        : (positive == negative ? 0
            : 1);
  }

  /**
   * Returns null when no candidate, or more than one, shares name, kind and signature. A unique
   * match is removed from targetModel so no later old element can claim it.
   */
  private T findUniqueMatch(MemberInfo3 elemR, List<T> targetModel, Map<T, MemberInfo3> cache) {
    T pair = null;
    for (T candidateElem : targetModel) {
      MemberInfo3 candidateR = cache.get(candidateElem);
      if (elemR.getName().equals(candidateR.getName()) && elemR.getKind().equals(candidateR.getKind())
              && StringUtils.equals((CharSequence) elemR.getSignature(), (CharSequence) candidateR.getSignature())) {
        if (pair != null) return null;
        else pair = candidateElem;
      }
    }
    if (pair != null) targetModel.remove(pair);
    return pair;
  }

  /**
   * Scores every old-new combination, sorts by descending score and takes pairs greedily, skipping
   * any pair with an element already used. Collections.sort is stable, so equal scores keep
   * old-list order, then new-list order.
   */
  private void pairBestScores(List<T> sourceModel, List<T> targetModel, List<MatchPair2<T>> result, int sortOffset,
                              Map<T, MemberInfo3> cache) {
    if (sourceModel.isEmpty() || targetModel.isEmpty()) return;
    List<ScoredPair<T>> matches = new ArrayList<>(sourceModel.size() * targetModel.size());
    for (T from : sourceModel) {
      final MemberInfo3 fromR = cache.get(from);
      if (fromR.isSkipped()) continue;
      for (T to : targetModel) {
        ScoredPair<T> pair = scorePair(from, to, sortOffset, cache);
        if (pair != null) {
          matches.add(pair);
        }
      }
    }
    Collections.sort(matches);
    Set<T> usedElements = new HashSet<>(sourceModel.size() + targetModel.size());
    for (ScoredPair<T> current : matches) {
      if (!usedElements.contains(current.first) && !usedElements.contains(current.second)) {
        result.add(current);
        usedElements.add(current.first);
        usedElements.add(current.second);
        sourceModel.remove(current.first);
        targetModel.remove(current.second);
      }
    }
  }

  /**
   * Each weight is larger than all smaller ones combined (262144 > 131072 + 65536 + 32768), so a
   * descriptor match always outranks any pair without one. Pairs under 65536 are dropped: a shared
   * first exception alone (32768) is not enough, but with equal parameter counts the score reaches
   * 98304.
   */
  private ScoredPair<T> scorePair(T from, T to, int sortOffset, Map<T, MemberInfo3> cache) {
    int score = 0;

    MemberInfo3 fromR = cache.get(from);
    MemberInfo3 toR = cache.get(to);
    if (!fromR.getKind().equals(toR.getKind())) return null;
    if (fromR.getDescriptor().equals(toR.getDescriptor())) {
      score += 256 * 1024;
    }
    if (fromR.getSignature() != null && fromR.getSignature().equals(toR.getSignature())) {
      score += 128 * 1024;
    }
    if (fromR.getParameters() != null && toR.getParameters() != null
            && fromR.getParameters().size() == toR.getParameters().size()) {
      score += 64 * 1024;
    }
    if (fromR.getExceptions() != null && toR.getExceptions() != null
            && fromR.getExceptions().size() > 0 && toR.getExceptions().size() > 0
            && fromR.getExceptions().get(0).equals(toR.getExceptions().get(0))) {
      score += 32 * 1024;
    }
    if (score < 64 * 1024) {
      return null;
    }
    return new ScoredPair<>(from, to, score);
  }

  /**
   * Compares the numeric suffixes after the last $ when both parse, so Foo$10 sorts after Foo$9;
   * otherwise it falls back to plain string order.
   */
  protected static int compareNames(String s1, String s2) {
    try {
      int no1 = Integer.parseInt(StringUtils.substringAfterLast(s1, "$"));
      int no2 = Integer.parseInt(StringUtils.substringAfterLast(s2, "$"));
      return no1 - no2;
    } catch (NumberFormatException e) {
      return s1.compareTo(s2);
    }
  }
}
