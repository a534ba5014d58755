package com.talnolio.javarebel;

/**
 * Supplies the visitor for ResourceBundle.Control, registered only when that class exists.
 */
final class BundleControlProcessor implements ClassVisitorFactory {

  public ClassVisitor createVisitor(ClassVisitor parent) {
    return new NewBundleClassVisitor(parent);
  }

}
