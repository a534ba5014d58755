package com.talnolio.jrebelbase.reflection;

import com.talnolio.javarebel.ScopeTracker;

/**
 * Holds the one shared tracker. The private constructor keeps the class from being instantiated.
 */
class ScopeState {

  private ScopeState() {
  }

  final static ScopeTracker tracker = new ScopeTracker();
}
