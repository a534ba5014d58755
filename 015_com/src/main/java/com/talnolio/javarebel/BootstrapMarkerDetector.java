/*
 * Sets found[0] when the class's source debug string equals BOOT_NAME; the shared array carries
 * the answer back to the caller.
 */
package com.talnolio.javarebel;

class BootstrapMarkerDetector extends ApiClassVisitor {
  final boolean[] found;

  BootstrapMarkerDetector(ClassVisitor cv, boolean[] result) {
    super(cv);
    this.found = result;
  }


  @Override
  public void visitSource(String source, String debug) {
    found[0] = BytecodeTransformer.BOOT_NAME.equals(debug);
  }
}
