/*
 * Class visitor that carries the DependencyLoadingVisitor state and wraps each method visitor in
 * OwnerMethodAdapter, which exposes field and method instruction owners to that state.
 */
package com.talnolio.javarebel;

class DependencyClassAdapter extends ApiClassAdapter {

  final DependencyLoadingVisitor state;
  final String className;

  DependencyClassAdapter(ClassBuilder cv, NameMapper delegate, DependencyLoadingVisitor state, String className) {
    super(cv, delegate);
    this.state = state;
    this.className = className;
  }

  @Override
  protected MethodBuilder createMethodVisitor(MethodBuilder visitor) {
    return new OwnerMethodAdapter(this, api, visitor, nameMapper);
  }
}
