/*
 * Emits a method body that starts at the given label, loads this and every argument, and calls
 * __init__ on the owner's converted name. It then returns the call's result with the original
 * method's return type.
 */
package com.talnolio.javarebel;

/**
 * Writes a method body that calls the generated __init__ method.
 */
class InitDelegateWriter implements MethodConsumer {

  private final int access;
  private final String methodName;
  private final String descriptor;
  private final Label target;
  private final ReloadableClassAdapter owner;

  InitDelegateWriter(ReloadableClassAdapter owner,
                     int access, String name, String descriptor, Label target) {
    this.owner = owner;
    this.access = access;
    this.methodName = name;
    this.descriptor = descriptor;
    this.target = target;
  }

  public void accept(MethodVisitor m) {
    CodeEmitter mw = new CodeEmitter(m, access, methodName, descriptor);
    String initOwner = DescriptorUtils.toOwnerName(owner.className);

    m.visitLabel(target);

    mw.loadThis();

    mw.loadArgs();

    // The __init__ descriptor keeps the original return type and inserts the owner type before the
    // original arguments. For example, a method taking an int and returning void yields one taking
    // the owner and an int, returning void.
    DescriptorUtil[] args = DescriptorUtil.getArgumentTypes(descriptor);
    DescriptorUtil[] initArgs = new DescriptorUtil[args.length + 1];

    System.arraycopy(args, 0, initArgs, 1, args.length);
    initArgs[0] = DescriptorUtil.getObjectType(owner.className);

    // 185 is the invokeinterface opcode
    mw.visitMethodInsn(185, initOwner, "__init__",
            DescriptorUtil.getMethodDescriptor(DescriptorUtil.getReturnType(descriptor), initArgs));
    mw.returnValue();
  }

}
