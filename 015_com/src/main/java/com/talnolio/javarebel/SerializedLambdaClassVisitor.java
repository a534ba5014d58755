/*
 * Passes every method of the visited class, together with its name, to
 * SerializedLambdaMethodAdapter, which post-processes the return values of the getters listed in
 * the two sets below.
 */
package com.talnolio.javarebel;

import java.util.Set;

public class SerializedLambdaClassVisitor extends ClassAdapter {

  /**
   * Getters returning class names; their results go through emitStripVersionedType.
   */
  final Set<String> classGetters = new OrderedSet<>(java.util.Arrays.asList(new String[]{"getCapturingClass", "getFunctionalInterfaceClass", "getImplClass"}));
  /**
   * Getters returning descriptors or signatures; their results go through emitStripVersionedDesc.
   */
  final Set<String> signatureGetters = new OrderedSet<>(java.util.Arrays.asList(new String[]{"getFunctionalInterfaceMethodSignature", "getImplMethodSignature", "getInstantiatedMethodType"}));

  public SerializedLambdaClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return new SerializedLambdaMethodAdapter(this, Opcodes.ASM5, mv, name);
  }
}
