/*
 * Buffers a whole method in a CodeBlock and, once it ends, rewrites it only if it starts with the
 * marker that StackPatternUtil removes and reports. A marked method gets a static check inserted
 * at its head, instance checks after its own super or this call when the environment-check flag is
 * set, and a redirect block appended at its end, all given the same label. The result is then
 * replayed into the target emitter.
 */
package com.talnolio.javarebel;

class ConstructorRedirectAdapter2
  extends DelegatingMethodVisitor
{
  private final CodeBlock rawMethod;
  private final CodeEmitter targetVisitor;
  private final String ownerName;
  private final String methodName;
  private final String methodDesc;

  public ConstructorRedirectAdapter2(CodeEmitter targetVisitor, String owner, String methodDesc, int access, String name, String methodName, String signature, String[] exceptions)
  {
    super(new CodeBlock(access, name, methodName, signature, exceptions));
    this.rawMethod = ((CodeBlock)this.delegate);
    this.targetVisitor = targetVisitor;
    this.ownerName = owner;
    this.methodDesc = methodDesc;
    this.methodName = methodName;
  }

  @Override
  public void finishMethod()
  {
    super.finishMethod();
    // The marker's value becomes the stackPatternAddress handed to the redirect emitter. A value
    // of -1 means there was no marker, and the method is replayed as written.
    int stackPatternAddress = StackPatternUtil.findStackPattern(this.rawMethod);
    if (stackPatternAddress != -1) {
      Label firstLabel = new Label();
      if (RebelFlags.isEnvironmentCheck()) {
        insertNewGuards(firstLabel);
      }
      CodeBlock injectBlock = new CodeBlock();

      MethodCallEmitter.emitStaticRelCheck(injectBlock, this.ownerName, firstLabel);

      this.rawMethod.instructions.insert(injectBlock.instructions);

      CodeBlock callBlock = new CodeBlock();

      MethodCallEmitter.emitConstructorRedirect(callBlock, this.methodName, this.ownerName, this.methodDesc, stackPatternAddress, firstLabel);

      this.rawMethod.instructions.add(callBlock.instructions);
    }
    this.rawMethod.accept(this.targetVisitor);
  }

  private void insertNewGuards(Label firstLabel)
  {
    // Counts pending "new" instructions so that only the constructor call of this object itself is matched.
    int ctorCount = 0;
    for (int i = 0; i < this.rawMethod.instructions.size(); i++) {
      Instruction insn = this.rawMethod.instructions.get(i);
      // Trace for super(new A()): new A raises the count to 1, and A.<init> lowers it to 0 without
      // a check. The following super <init> then finds 0 and gets the instance check after it.
      if (insn.getOpcode() == Opcodes.NEW) {
        ctorCount++;
      }
      else if ((insn.getOpcode() == Opcodes.INVOKESPECIAL) && 
        (NameUtil.isInitName(((MethodInsn)insn).name))) {
        // A constructor call with no unmatched "new" before it is this object's own super or this
        // call, and an instance check follows it (this is initialized only after that call).
        if (ctorCount == 0) {
          CodeBlock injectBlock = new CodeBlock();

          MethodCallEmitter.emitInstanceRelCheck(injectBlock, this.ownerName, firstLabel);

          this.rawMethod.instructions.insert(insn, injectBlock.instructions);
        } else {
          ctorCount--;
        }
      }
    }
  }
}
