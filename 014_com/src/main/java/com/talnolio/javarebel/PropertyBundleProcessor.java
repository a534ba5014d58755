package com.talnolio.javarebel;

/**
 * Supplies the visitor for PropertyResourceBundle; registered only when bundle reloading is on.
 */
final class PropertyBundleProcessor implements ClassVisitorFactory {

  public afV createVisitor(afV parent) {
    return new PropertiesBundleClassVisitor(parent);
  }

}
