/*
 * Renames the parameters and locals that a constructor's debug data reports, giving them generated
 * names x0, x1 and so on. It keeps only the receiver "this" and a leading this$0 of the outer
 * class type, which it reads from InnerClassVisitor. Parameters and locals keep separate counters,
 * so each sequence starts at x0.
 */
package com.talnolio.javarebel;

class CapturedVarRenamer extends DelegatingMethodVisitor {

  private final String className;
  private final String methodDescriptor;
  private final int argumentCount;

  private int nextLocal;
  private int visitCount;
  private int nextParam;
  private int paramVisitCount;

  final InnerClassVisitor outerVisitor;

  public CapturedVarRenamer(InnerClassVisitor outerVisitor, MethodVisitor mw, String className, String desc) {
    super(mw);
    this.outerVisitor = outerVisitor;
    this.className = className;
    this.methodDescriptor = desc;
    this.argumentCount = TypeDescriptor.getArgumentTypes(desc).length;
  }

  @Override
  public void visitParameter(String name, int access) {
    String fixedName = name;
    // The name is kept only for the first reported parameter, when the descriptor opens with the
    // outer type and the name is this$0. For "(LOuter;I)V" with parameters this$0 and n, the names
    // become this$0 and x0.
    if (visitCount != 0 || !methodDescriptor.startsWith("(L" + outerVisitor.outerClassName + ";") || !"this$0".equals(name)) {
      fixedName = "x" + nextLocal;
      nextLocal++;
    }
    visitCount++;
    super.visitParameter(fixedName, access);
  }

  @Override
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    String fixedName = name;
    // For "(LOuter;I)V", argumentCount is 2. "this" in slot 0 is kept, and this$0 in slot 1 is
    // kept and counted. The next local becomes x0, which brings the count to 2, so the locals
    // after it keep their names.
    if (index != 0 || !desc.equals("L" + className + ";") || !"this".equals(name)) {
      if (index < 2 && desc.equals("L" + outerVisitor.outerClassName + ";") && "this$0".equals(name)) {
        paramVisitCount++;
      } else {
        if (paramVisitCount < argumentCount) {
          fixedName = "x" + nextParam;
          nextParam++;
          paramVisitCount++;
        }
      }
    }
    super.visitLocalVariable(fixedName, desc, signature, start, end, index);
  }
}
