/*
 * Buffers a method and, when its leading marker indexes a field of the owner, discards the body
 * and emits a generated accessor in its place: a flag accessor for static fields, a record
 * accessor otherwise. Without the marker, or when no field matches, the buffered body is replayed
 * unchanged.
 */
package com.talnolio.javarebel;

class FieldWriteAdapter
  extends DelegatingMethodVisitor
{
  private final boolean isStatic;
  private final MethodVisitor targetVisitor;
  private final ClassDescriptor4 owner;
  /**
   * Field initializers run after the superclass constructor returns, so delegate already holds the
   * CodeBlock passed to super.
   */
  private final CodeBlock rawMethod = (CodeBlock)this.delegate;

  public FieldWriteAdapter(MethodVisitor mw, ClassDescriptor4 owner, boolean isStatic, int access, String name, String desc, String signature, String[] exceptions) {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.targetVisitor = mw;
    this.isStatic = isStatic;
    this.owner = owner;
  }

  @Override
  public void finishMethod()
  {
    super.finishMethod();
    int addr = StackPatternUtil.findStackPattern(this.rawMethod);
    if (addr != -1) {
      MemberInfo2 member = this.owner.getOwnerInfo().getField(addr);
      if (member != null) {
        CodeBlock injectBlock = new CodeBlock();
        if (this.isStatic) {
          boolean needForward = FieldAccessRewriter.isRedirectable(this.owner, member);
          AccessorEmitter.emitFieldAccessorFlag(injectBlock, this.owner.getClassName(), member, needForward);
        } else {
          AccessorEmitter.emitRecordAccessor(injectBlock, this.owner.getClassName(), member);
        }
        injectBlock.accept(this.targetVisitor);
        return;
      }
    }
    this.rawMethod.accept(this.targetVisitor);
  }
}
