/*
 * Rewrites a copied constructor body into a static __init__ method. At its start, the body stores
 * a new HashMap into the instance's __REBEL_FIELDS__ field. It counts NEW against INVOKESPECIAL
 * <init> to find the this or super constructor call and redirects that single call. The rest of
 * the body goes through the wrapped RebelMethodVisitor. Redirected code and the map setup are
 * written to methodWriter or initTracker, so they bypass that visitor.
 */
package com.talnolio.javarebel;

public class ConstructorRewriter2 extends MethodAdapter implements Opcodes {

  /**
   * Starts at 0 and stops counting once negative. With super(new Foo()): NEW Foo gives 1,
   * Foo.<init> gives 0, and the super <init> gives -1, which marks it as the constructor call.
   */
  private int pendingNewCount;
  private final ClassInfoSource classResolver;

  private final MethodVisitor methodWriter;
  private final MethodVisitor initTracker;
  /**
   * Ensures that only one call is redirected, even though pendingNewCount stays negative
   * afterwards.
   */
  private boolean initEmitted = false;

  private final String ownerName;

  public ConstructorRewriter2(RebelMethodVisitor rebelVisitor, MethodVisitor methodWriter, ClassInfoSource classResolver,
                             int access, String ownerName, String name, String desc) {
    super(rebelVisitor);

    this.classResolver = classResolver;
    this.methodWriter = methodWriter;
    // Wraps methodWriter, so the pushes and unpacking it emits also bypass rebelVisitor.
    this.initTracker = new CodeEmitter(methodWriter, access, name, desc);
    this.ownerName = ownerName;
  }

  @Override
  public void visitTypeInsn(int opcode, String type) {
    if (this.pendingNewCount >= 0 && opcode == Opcodes.NEW) {
      this.pendingNewCount++;
    }

    super.visitTypeInsn(opcode, type);
  }

  @Override
  public void visitCode() {
    super.visitCode();

    // Written directly to methodWriter at the start of the body, before the this/super call is
    // reached, with ownerName as the field owner.
    methodWriter.visitVarInsn(Opcodes.ALOAD, 0);    // this
    methodWriter.visitTypeInsn(Opcodes.NEW, "java/util/HashMap");
    methodWriter.visitInsn(Opcodes.DUP);
    methodWriter.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/util/HashMap", "<init>", "()V");
    methodWriter.visitFieldInsn(Opcodes.PUTFIELD, ownerName, "__REBEL_FIELDS__", "Ljava/util/Map;");
  }

  /**
   * Counts NEW instructions against constructor invocations in the copied constructor body.
   * The first invokespecial of &lt;init&gt; that brings the counter below zero is the this/super
   * constructor call. It is redirected to the owner's static __init__, to the superclass'
   * rewritten __init__, or to a constructor of the owner taking an extra trailing argument (passed as null).
   */
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    if (this.pendingNewCount >= 0 && opcode == Opcodes.INVOKESPECIAL && name.equals("<init>")) {
      this.pendingNewCount--;
    }

    if (!this.initEmitted && this.pendingNewCount < 0) {
      this.initEmitted = true;

      // A this(...) call goes to the owner's proxy __init__ with the owner prepended to the
      // arguments, and the original invokespecial is not emitted.
      if (owner.equals(ownerName)) {
        String proxyPath = classResolver.getClassInfo(owner).getProxyClassPath();
        TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(desc);
        TypeDescriptor[] newArgTypes = new TypeDescriptor[argTypes.length + 1];
        newArgTypes[0] = TypeDescriptor.getObjectType(owner);
        System.arraycopy(argTypes, 0, newArgTypes, 1, argTypes.length);
        String rewrittenDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArgTypes);
        methodWriter.visitMethodInsn(Opcodes.INVOKESTATIC, proxyPath, "__init__", rewrittenDesc);
        return;
      }

      Class loaded;
      try {
        loaded = this.classResolver.getClassLoader().loadClass(owner.replace('/', '.'));
      } catch (ClassNotFoundException ex) {
        throw new RebelWrapperException(ex);
      }

      // A managed superclass has its own rewritten static __init__, which takes the superclass
      // type as its first argument.
      if ((this.classResolver).isManagedClass(loaded)) {
        TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(desc);
        TypeDescriptor[] newArgTypes = new TypeDescriptor[argTypes.length + 1];
        newArgTypes[0] = TypeDescriptor.getObjectType(owner);
        System.arraycopy(argTypes, 0, newArgTypes, 1, argTypes.length);
        String initDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArgTypes);
        ClassBytecodeHelper.emitUnpackArguments(this.initTracker, initDesc);
        ClassBytecodeHelper.emitInvokeStatic(this.initTracker, this.classResolver, owner, "__init__", initDesc);
      } else {
        TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(desc);
        TypeDescriptor[] newArgTypes = new TypeDescriptor[argTypes.length + 1];
        System.arraycopy(argTypes, 0, newArgTypes, 0, argTypes.length);
        // The extra parameter type is resolved once and cached in the static field; a lookup
        // failure becomes NoClassDefFoundError.
        if (extraParamClass == null) {
          try {
            extraParamClass = Class.forName("com.talnolio.javarebel.cO");
          } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
          }
        }
        newArgTypes[newArgTypes.length - 1] = TypeDescriptor.getType(extraParamClass);
        String initDesc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getReturnType(desc), newArgTypes);
        // The pushed null fills the added trailing argument. The call keeps the original opcode
        // and name but targets ownerName with the widened descriptor.
        this.initTracker.push((TypeDescriptor)null);
        this.methodWriter.visitMethodInsn(opcode, this.ownerName, name, initDesc);
      }
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }

  /**
   * Shared by every instance and filled in lazily on first use.
   */
  static Class extraParamClass;
}
