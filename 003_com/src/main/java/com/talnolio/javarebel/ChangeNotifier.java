/*
 * Sets the adapter's clinitAdded flag and then has the adapter emit its static initializer into
 * the given visitor.
 */
package com.talnolio.javarebel;

class ChangeNotifier implements MethodConsumer {

  private final ReloadableClassAdapter adapter;

  ChangeNotifier(ReloadableClassAdapter adapter) {
    this.adapter = adapter;
  }

  public void accept(MethodVisitor staticInit) {
    adapter.clinitAdded = true;
    adapter.emitStaticInit(staticInit);
  }

}
