package com.talnolio.javarebel;

/**
 * Supplies the visitor for ResourceBundle itself; registered only when bundle reloading is on.
 */
final class ResourceBundleProcessor implements ClassVisitorFactory {

  public afV createVisitor(afV parent) {
    return new ResourceBundleClassVisitor(parent);
  }

}
