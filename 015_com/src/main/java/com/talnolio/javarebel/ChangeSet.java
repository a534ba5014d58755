/*
 * Result of InnerClassReconciler.reconcile: the added and removed descriptors, stored as given
 * without copying.
 */
package com.talnolio.javarebel;

import java.util.List;

public class ChangeSet {

  public final List<ClassDescriptor2> added;
  public final List<ClassDescriptor2> removed;

  ChangeSet(List<ClassDescriptor2> added, List<ClassDescriptor2> removed) {
    this.added = added;
    this.removed = removed;
  }
}
