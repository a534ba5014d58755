/*
 * Records a method body while passing it on to target, then hands the recorded body to callback as
 * its signature when the method ends.
 */
package com.talnolio.javarebel;

public class ClassBytesCollector extends MethodBodyRecorder {
  private final ResolvedMethod callback;

  public ClassBytesCollector(MethodVisitor target, ResolvedMethod callback) {
    super(target, new StringBuilder(), null);
    this.callback = callback;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    callback.setSignature(getRecordedBody());
  }
}
