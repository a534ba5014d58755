/*
 * Emits a method body that fetches a per-class accessor object and forwards `this` and every
 * original argument to that accessor's `__init__`, returning whatever it returns. The emitted call
 * order puts the accessor below `this` and the arguments on the operand stack, matching the
 * receiver-then-parameters order that `__init__` expects.
 */
package com.talnolio.javarebel;

final class AccessorInjector implements BytecodeEmitter2 {
  private final int access;
  private final String className;
  private final String desc;
  private final ReloadingClassVisitor2 owner;

  AccessorInjector(ReloadingClassVisitor2 owner, int access, String className, String desc) {
    this.owner = owner;
    this.access = access;
    this.className = className;
    this.desc = desc;
  }

  public void emit(MethodVisitor code) {
    CodeBuilder m = new CodeBuilder(code, access, desc);
    m.visitCode();
    final String clazzName = owner.className;
    // The accessor type name is the owner's name plus "$$I", so an owner "a/Foo" gives "a/Foo$$I".
    final String accName = clazzName + "$" + "$I";
    // This call pushes no receiver, so it runs before `loadThis` and leaves the accessor at the
    // bottom of the arguments.
    m.visitMethodInsn(184, owner.className, "__rebel_accessor__", "()L" + accName + ";");
    m.loadThis();
    m.loadArgs();

    JavaType[] originalTypes = JavaType.getArgumentTypes(desc);
    // One extra leading slot is made for the owner type, so a desc of (I)V becomes (La/Foo;I)V for
    // `__init__`.
    JavaType[] newTypes = new JavaType[originalTypes.length + 1];
    System.arraycopy(originalTypes, 0, newTypes, 1, originalTypes.length);
    newTypes[0] = JavaType.getObjectType(clazzName);
    m.visitMethodInsn(185, accName, "__init__", JavaType.getMethodDescriptor(JavaType.getReturnType(desc), newTypes));
    m.returnValue();
  }
}
