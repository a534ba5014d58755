package org.zeroturnaround.jrebel.ide.common.utils;

/**
 * English plurals of counted nouns.
 */
public final class Pluraliser {

  private Pluraliser() {
  }

  /** The word as is for one, with an "s" added for any other count. */
  public static String pluralise(String word, int count) {
    return count == 1 ? word : word + "s";
  }
}
