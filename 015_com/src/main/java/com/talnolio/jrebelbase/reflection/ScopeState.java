/*
 * Holds the one ThreadCounter that all of ReloadScope's static methods share.
 */
package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.ThreadCounter;

class ScopeState {

  private ScopeState() {
  }

  final static ThreadCounter tracker = new ThreadCounter();
}
