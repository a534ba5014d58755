package com.talnolio.javarebel;

public class ArgumentSlotClassVisitor extends DelegatingClassVisitor implements Opcodes {

  public ArgumentSlotClassVisitor(ClassVisitor cv) {
    super(cv);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
    // long and double arguments take two local slots each
    int argSlots = (TypeDescriptor.getArgumentsAndReturnSizes(desc) >> 2) - 1;
    // non-static methods also have "this" in a local slot
    if ((access & ACC_STATIC) == 0) {
      argSlots++;
    }
    // Static methods without parameters count zero and get the delegate back unwrapped; every
    // other method is tracked.
    return argSlots > 0 ? new ArgumentLocalsTracker(mv, argSlots) : mv;
  }

}
