/*
 * Replaces invokespecial calls to other classes' non-constructor methods with invokestatic calls
 * to helpers in the visited class. Each new target is registered in the shared ClassInfoSource
 * map, where the helper will later be generated.
 */
package com.talnolio.javarebel;

class SuperCallInterceptor extends ReturnOpcodeAdapter {

  final ClassInfoSource generator;

  SuperCallInterceptor(ClassInfoSource generator, MethodVisitor outerVisitor) {
    super(outerVisitor);

    this.generator = generator;
  }

  @Override
  public void visitMethodInsn(int opcode, String superName, String name, String desc, boolean itf) {
    // Constructor calls, calls to the visited class itself and all other opcodes pass through
    // unchanged.
    if (opcode != Opcodes.INVOKESPECIAL || superName.equals(generator.classInfo.getClassName()) || "<init>".equals(name)) {
      super.visitMethodInsn(opcode, superName, name, desc, itf);
      return;
    }

    ClassInfoSource.log.info("Intercept accessor super call in {} for {}.{}", generator.classInfo.getClassName(), superName, name);

    final String key = superName + name + desc;
    AccessorDescriptor accessor = generator.accessors.get(key);
    if (accessor == null) {
      accessor = new AccessorDescriptor(generator, opcode, superName, name, desc, itf);
      generator.accessors.put(key, accessor);
    }

    super.visitMethodInsn(Opcodes.INVOKESTATIC, generator.classInfo.getClassName(), accessor.accessorName(), accessor.accessorDescriptor(), generator.classInfo.isInterfaceType());
  }
}
