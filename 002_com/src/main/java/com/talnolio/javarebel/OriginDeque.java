package com.talnolio.javarebel;

import java.util.ArrayDeque;

/**
 * The field origins an object had, oldest first; SharedOrigin appends each new origin and walks
 * them newest first with descendingIterator.
 */
public class OriginDeque<E> extends ArrayDeque<E> {
  private static final long serialVersionUID = 1L;
}
