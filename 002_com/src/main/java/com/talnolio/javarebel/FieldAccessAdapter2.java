/*
 * Buffers a method and, when it starts with the StackPatternUtil marker, replays it through a
 * visitor from ClassReloadVisitor.wrapMethodVisitor. That call is given the field owner, the
 * marker value and the method's access, name and descriptor. Unmarked methods are replayed
 * straight into the target emitter.
 */
package com.talnolio.javarebel;

class FieldAccessAdapter2
  extends DelegatingMethodVisitor
{
  private final CodeBlock rawMethod;
  private final CodeEmitter targetVisitor;
  private final ClassDescriptor4 fieldOwner;
  private final int access;
  private final String fieldName;
  private final String fieldDesc;

  public FieldAccessAdapter2(CodeEmitter targetVisitor, ClassDescriptor4 fieldOwner, int access, String name, String fieldDesc, String signature, String[] exceptions)
  {
    super(new CodeBlock(access, name, fieldDesc, signature, exceptions));
    this.rawMethod = ((CodeBlock)this.delegate);
    this.targetVisitor = targetVisitor;
    this.fieldOwner = fieldOwner;
    this.access = access;
    this.fieldName = name;
    this.fieldDesc = fieldDesc;
  }

  @Override
  public void finishMethod()
  {
    super.finishMethod();
    CodeEmitter mw = this.targetVisitor;
    int addr = StackPatternUtil.findStackPattern(this.rawMethod);
    if (addr != -1) {
      mw = ClassReloadVisitor.wrapMethodVisitor(mw, this.fieldOwner, addr, this.access, this.fieldName, this.fieldDesc);
    }

    // findStackPattern has already taken the marker out, so neither path replays it.
    this.rawMethod.accept(mw);
  }
}
