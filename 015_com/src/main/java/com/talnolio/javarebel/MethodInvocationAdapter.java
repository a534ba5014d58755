/*
 * Buffers an ordinary method in a CodeBlock. When the body starts with a SIPUSH/POP marker whose
 * value is found in the class's field table, it wraps the body with redirect code: a prologue from
 * emitMethodRedirect is inserted before it and a block from emitRedirect is appended after it.
 * Both emitters get the same two labels, which tie the prologue to the appended block. The
 * redirect kind passed to them is chosen once in the constructor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

class MethodInvocationAdapter extends MethodAdapter {

  private final String  className;
  private final FieldTable classMembers;
  private final String  methodDesc;
  private final String  methodName;
  private final CodeBlock  mp = (CodeBlock) mv;
  private final MethodVisitor cv;
  private final RedirectMethodKind type;
  private final int classVersion;

  public MethodInvocationAdapter(MethodVisitor cv, String className, ClassDescriptor fieldMap, int classVersion,
      int access, String name, String desc, String signature, String[] exceptions) {
    super(new CodeBlock(access, name, desc, signature, exceptions));
    this.cv = cv;
    this.className = className;
    this.classMembers = fieldMap.getFieldTable();
    this.methodDesc = desc;
    this.methodName = name;
    this.classVersion = classVersion;
    // class file version 52 = Java 8
    boolean isDefaultMethod = Modifier.isInterface(fieldMap.getModifiers())
                              && !AccessFlags.isPrivate(access) && !AccessFlags.isStatic(access)
                              && (classVersion & 0xFFFF) >= 52;
    // Static is tested first, so a static interface method is STATICMETHOD. For example, a public
    // instance method of an interface in a version 51 class is neither default nor private, so it
    // becomes INSTANCEMETHOD.
    this.type = AccessFlags.isStatic(access) ? RedirectMethodKind.STATICMETHOD
        : isDefaultMethod ? RedirectMethodKind.DEFAULTINSTANCEMETHOD
            : AccessFlags.isPrivate(access) && Modifier.isInterface(fieldMap.getModifiers()) ? RedirectMethodKind.PRIVATEINTERFACEMETHOD
                : AccessFlags.isPrivate(access) ? RedirectMethodKind.PRIVATEMETHOD : RedirectMethodKind.INSTANCEMETHOD;
  }

  @Override
  public void visitEnd() {
    super.visitEnd();

    int methodInfoId = StackConstantUtil.extractPoppedIntConstant(mp);
    if (methodInfoId != -1) {
      FieldInfo callInfo = classMembers.get(methodInfoId);
      if (callInfo != null) {
        Label notGenerated = new Label();
        Label endLabel = new Label();
        CodeBlock cm = new CodeBlock();
        MethodRedirectEmitter.emitMethodRedirect(cm, type, className, methodDesc, notGenerated,
            endLabel);
        mp.instructions.insert(cm.instructions);
        CodeBlock cGen = new CodeBlock();
        MethodRedirectEmitter.emitRedirect(cGen, type, className, methodName,
            methodDesc, callInfo.flags, notGenerated, endLabel, classVersion);
        mp.instructions.add(cGen.instructions);
      }
    }
    mp.accept(cv);
  }
}
