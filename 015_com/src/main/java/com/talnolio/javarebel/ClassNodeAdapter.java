/*
 * Lets InnerClassReconciler handle a ClassDescriptor2 as a ReconcileAdapter. Every overridden
 * accessor forwards straight to the wrapped node, so names, access and changed state are always
 * those of the node itself. InnerClassReconciler.createAdapter makes one adapter per descriptor.
 */
package com.talnolio.javarebel;

import java.util.List;

class ClassNodeAdapter extends ReconcileAdapter {

  final ClassDescriptor2 node;
  final InnerClassReconciler owner;

  ClassNodeAdapter(InnerClassReconciler owner, ClassDescriptor2 node) {
    this.owner = owner;
    this.node = node;
  }
  
  @Override
  public String getOriginalName() {
    return node.getOriginalName();
  }

  @Override
  public String getName() {
    return node.getName();
  }

  @Override
  public String getPackageName() {
    return node.getPackageName();
  }


  @Override
  public String getSuperName() {
    return node.getSuperName();
  }

  @Override
  public String getOuterName() {
    return node.getOuterName();
  }

  @Override
  public List<String> getInnerClassNames() {
    return node.getInnerClassNames();
  }

  @Override
  public List<String> getInterfaces() {
    return node.getInterfaces();
  }

  @Override
  public int getAccess() {
    return node.getAccess();
  }

  @Override
  public boolean isChanged() {
    return node.isChanged();
  }

}
