/*
 * Records each lambda creation site in the class metadata while forwarding every instruction
 * unchanged to the delegate. The last line number seen is kept, so each invokedynamic bootstrapped
 * by LambdaMetafactory's metafactory or altMetafactory is logged with its owner, method name,
 * line, call name, descriptor and parsed bootstrap arguments.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.methodhandle.BootstrapArgs;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;

public class LambdaTrackingVisitor extends ReturnOpcodeAdapter {
  private final String owner;
  private final String methodName;
  private final ClassInfo2 classInfo;
  /**
   * Stays -1 until the first line number entry, so a lambda created before any line info is
   * recorded with line -1.
   */
  private int line = -1;

  public LambdaTrackingVisitor(MethodVisitor dlg, String owner, String name, ClassInfo2 classInfo) {
    super(dlg);
    this.owner = owner;
    this.methodName = name;
    this.classInfo = classInfo;
  }

  @Override
  public void visitLineNumber(int line, Label start) {
    super.visitLineNumber(line, start);
    this.line = line;
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String descriptor, Handle bsm, Object... bsmArgs) {
    if (bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory")) {
      if (bsm.getName().equals("altMetafactory") || bsm.getName().equals("metafactory")) {
        int i = 0;
        // The first three bootstrap arguments are read positionally as the SAM type, the
        // implementation handle and the instantiated type.
        final TypeDescriptor samMethodType = (TypeDescriptor) bsmArgs[i++];
        final Handle implMethod = (Handle) bsmArgs[i++];
        final TypeDescriptor instantiatedType = (TypeDescriptor) bsmArgs[i++];
        BootstrapArgs args = LambdaSupport.parseBootstrap(bsm, bsmArgs);  
        classInfo.getLambdas().addLambda(owner, methodName, line, name, descriptor, samMethodType, implMethod, implMethod, instantiatedType, args.markerInterfaces, args.bridges);
      }
    }


    super.visitInvokeDynamicInsn(name, descriptor, bsm, bsmArgs);
  }
}
