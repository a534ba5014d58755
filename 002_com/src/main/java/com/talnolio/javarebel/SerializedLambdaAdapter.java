/*
 * Gives every method a SerializedLambdaGetterRewriter and holds the two name sets it checks.
 * Methods named in the first set have their returned reference passed to emitStripVersionedType,
 * those in the second set to emitStripVersionedDesc, and all others are copied unchanged.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SerializedLambdaAdapter extends DelegatingClassVisitor {

  final Set<String> arraysMethods = new HashSet<String>(Arrays.asList("getCapturingClass", "getFunctionalInterfaceClass", "getImplClass"));
  final Set<String> signatureMethods = new HashSet<String>(Arrays.asList("getFunctionalInterfaceMethodSignature", "getImplMethodSignature", "getInstantiatedMethodType"));

  public SerializedLambdaAdapter(ClassVisitor visitor) {
    super(visitor);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    return new SerializedLambdaGetterRewriter(this, mv, name);
  }
}
