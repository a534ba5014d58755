/*
 * Buffers a method body and, only when its leading StackPatternUtil marker has the value 0,
 * inserts a reload check from ReloadCheckAdapter at the head. It then replays the body to the
 * target visitor.
 */
package com.talnolio.javarebel;

final class MethodReloadAdapter
  extends DelegatingMethodVisitor
{
  private final String methodName;
  private final String methodDesc;
  private final int methodAccess;
  private final CodeBlock rawMethod;
  private final MethodVisitor targetVisitor;
  private final String ownerName;
  private final boolean needsReload;

  public MethodReloadAdapter(MethodVisitor mw, int access, String name, String desc, String signature, String[] exceptions, String ownerName, boolean needsReload)
  {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.rawMethod = ((CodeBlock)this.delegate);
    this.targetVisitor = mw;
    this.methodName = name;
    this.methodAccess = access;
    this.methodDesc = desc;
    this.ownerName = ownerName;
    this.needsReload = needsReload;
  }

  @Override
  public void finishMethod()
  {
    super.finishMethod();
    // A marker with any other value is still removed by findStackPattern, and the method is
    // replayed without a check.
    if (StackPatternUtil.findStackPattern(this.rawMethod) == 0) {
      CodeBlock injectBlock = new CodeBlock();
      // The check gets its jump form only for public instance methods, and only when the
      // needsReload flag given to the constructor is set.
      boolean jump = (this.needsReload) && (!AccessFlags.isStatic(this.methodAccess)) && (AccessFlags.isPublic(this.methodAccess));

      int stackAmount = ReloadCheckAdapter.emitReloadCheck(injectBlock, this.ownerName, this.methodAccess, this.methodName, this.methodDesc, 0, jump);

      this.rawMethod.instructions.insert(injectBlock.instructions);
      // Raises maxStack to at least the depth the check reports needing, so the inserted code
      // fits; for example, maxStack 1 and a check needing 3 gives 3.
      this.rawMethod.maxStack = Math.max(this.rawMethod.maxStack, stackAmount);
    }
    this.rawMethod.accept(this.targetVisitor);
  }
}
