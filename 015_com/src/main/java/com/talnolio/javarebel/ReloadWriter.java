/*
 * Method visitor that, when the visit ends, passes the signature built by SignatureMethodVisitor
 * to the given FieldInfo through setValue and, if a second buffer was supplied, appends the
 * collected text to it. Each instance starts with its own empty StringBuilder.
 */
package com.talnolio.javarebel;

public class ReloadWriter extends SignatureMethodVisitor {

  private final FieldInfo listener;
  private final StringBuilder buffer2;

  private ReloadWriter(MethodVisitor next, FieldInfo listener, StringBuilder buffer2) {
    super(next, new StringBuilder(), null);
    this.buffer2 = buffer2;
    this.listener = listener;
  }

  public ReloadWriter(MethodVisitor next, FieldInfo listener) {
    this(next, listener, null);
  }

  @Override
  public void visitEnd() {
    super.visitEnd();
    if (listener != null) {
      listener.setValue(getSignature());
    }
    if (buffer2 != null) {
      buffer2.append(buffer);
    }
  }

}
