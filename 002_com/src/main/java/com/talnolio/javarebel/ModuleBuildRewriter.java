/*
 * Prepends code to a module descriptor build method that runs only when the builder's name field
 * equals java.base. It copies the current packages and exports sets into new HashSets held in
 * locals 2 and 3. For each name in ModuleClassAdapter2.EXPORTED_PACKAGES it adds the name to
 * packages, and adds to exports an export built by newExports with an empty target set. It then
 * stores both sets back into the builder's fields before the original body runs.
 */
package com.talnolio.javarebel;

/**
 * At the start of build, before the descriptor is made, extends java.base's packages and exports with EXPORTED_PACKAGES.
 */
class ModuleBuildRewriter extends ReturnOpcodeAdapter implements Opcodes {

  final ModuleClassAdapter2 owner;

  ModuleBuildRewriter(ModuleClassAdapter2 owner, MethodVisitor ba) {
    super(ba);
    this.owner = owner;
  }

  @Override
  protected void onMethodStart() {
    Label label = new Label();

    visitVarInsn(ALOAD, 0);
    // owner.moduleName serves as the internal name of the class being rewritten, so every field
    // and method reference here points at that class.
    visitFieldInsn(GETFIELD, owner.moduleName, "name", "Ljava/lang/String;");
    visitLdcInsn("java.base");
    visitMethodInsn(INVOKEVIRTUAL, "java/lang/String", "equals", "(Ljava/lang/Object;)Z", false);
    visitJumpInsn(IFEQ, label);

    visitTypeInsn(NEW, "java/util/HashSet");
    visitInsn(DUP);
    visitMethodInsn(INVOKESPECIAL, "java/util/HashSet", "<init>", "()V", false);
    visitVarInsn(ASTORE, 2);

    visitTypeInsn(NEW, "java/util/HashSet");
    visitInsn(DUP);
    visitMethodInsn(INVOKESPECIAL, "java/util/HashSet", "<init>", "()V", false);
    visitVarInsn(ASTORE, 3);

    visitVarInsn(ALOAD, 2);
    visitVarInsn(ALOAD, 0);
    visitFieldInsn(GETFIELD, owner.moduleName, "packages", "Ljava/util/Set;");
    visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "addAll", "(Ljava/util/Collection;)Z", true);
    visitInsn(POP);

    visitVarInsn(ALOAD, 3);
    visitVarInsn(ALOAD, 0);
    visitFieldInsn(GETFIELD, owner.moduleName, "exports", "Ljava/util/Set;");
    visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "addAll", "(Ljava/util/Collection;)Z", true);
    visitInsn(POP);

    // This loop runs at transform time and emits one pair of add calls per package. HashSet
    // ignores a package name that is already present.
    for (String pkg : ModuleClassAdapter2.EXPORTED_PACKAGES) {
      // packages.add(pkg)
      visitVarInsn(ALOAD, 2);
      visitLdcInsn(pkg);
      visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "add", "(Ljava/lang/Object;)Z", true);
      visitInsn(POP);

      // exports.add(newExports(Set.of(), pkg))
      visitVarInsn(ALOAD, 3);
      visitMethodInsn(INVOKESTATIC, "java/util/Set", "of", "()Ljava/util/Set;", true);
      visitLdcInsn(pkg);
      visitMethodInsn(INVOKESTATIC, owner.moduleName, "newExports", "(Ljava/util/Set;Ljava/lang/String;)Ljava/lang/module/ModuleDescriptor$Exports;", false);
      visitMethodInsn(INVOKEINTERFACE, "java/util/Set", "add", "(Ljava/lang/Object;)Z", true);
      visitInsn(POP);
    }

    // module.packages = packages
    visitVarInsn(ALOAD, 0);
    visitVarInsn(ALOAD, 2);
    visitFieldInsn(PUTFIELD, owner.moduleName, "packages", "Ljava/util/Set;");

    // module.exports = exports
    visitVarInsn(ALOAD, 0);
    visitVarInsn(ALOAD, 3);
    visitFieldInsn(PUTFIELD, owner.moduleName, "exports", "Ljava/util/Set;");
    visitLabel(label);
  }

  @Override
  public void visitMaxs(int maxStack, int maxLocals) {
    // The local slot count is set to 4 to cover the two sets held in slots 2 and 3; the stack size
    // is passed on as received.
    super.visitMaxs(maxStack, 4);
  }
}
