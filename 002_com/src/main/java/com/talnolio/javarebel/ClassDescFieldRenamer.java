/*
 * Method visitor that changes only the method name of matching calls. The opcode, descriptor and
 * interface flag are kept, so the target class must declare the prefixed method with the same
 * descriptor.
 */
package com.talnolio.javarebel;

// redirects Class.descriptorString calls to the _jr$descriptorString method
class ClassDescFieldRenamer extends ReturnOpcodeAdapter {

  final ClassDescAdapter adapter;

  ClassDescFieldRenamer(ClassDescAdapter adapter, MethodVisitor mv) {
    super(mv);
    this.adapter = adapter;
  }

  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
    // Calls to descriptorString on any other owner keep their name.
    if (ClassSetHolder.CLASS_NAME.equals(owner)) {
      if ("descriptorString".equals(name)) {
        name = "_jr$" + name;
      }
    }
    super.visitMethodInsn(opcode, owner, name, desc, itf);
  }
}
