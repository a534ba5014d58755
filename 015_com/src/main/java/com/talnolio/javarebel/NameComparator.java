/*
 * Raw comparator that orders ClassDescriptor2 objects by InnerClassReconciler.compareClassNames on
 * their original names; InnerClassReconciler uses it to sort old and new inner classes before
 * pairing them, and arguments of any other type throw ClassCastException.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class NameComparator implements Comparator {

  final InnerClassReconciler owner;

  NameComparator(InnerClassReconciler owner) {
    this.owner = owner;
  }
  
  public int compareNames(ClassDescriptor2 n1, ClassDescriptor2 n2) {
    return InnerClassReconciler.compareClassNames(n1.getOriginalName(), n2.getOriginalName());
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compareNames((ClassDescriptor2)o1, (ClassDescriptor2)o2);
  }

}
