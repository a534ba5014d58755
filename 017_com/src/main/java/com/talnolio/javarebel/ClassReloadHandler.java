/*
 * Receives the old and new ClassDescriptor3 of a class change, plus a flag.
 */
package com.talnolio.javarebel;

public interface ClassReloadHandler extends LoaderContext {

  void onClassChange(ClassDescriptor3 oldInfo, ClassDescriptor3 newInfo, boolean initial);
}
