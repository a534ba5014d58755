/*
 * Rewrites Unsafe-like classes while they are being visited. visit records the class name and
 * turns off all method rewriting when the superclass equals
 * ClassSetHolder.EXCLUDED_SUPER_INTERNAL. Constructors get SetUnsafeOnReturnAdapter unless
 * visitField has already seen a jdk.internal.misc.Unsafe field in sun/misc/Unsafe. Methods
 * accepted by UnsafeMethodHook.isUnsafeSignature, apart from the defineClass descriptor, keep
 * their own body and also get a synthetic renamed copy. That copy resolves the real target object
 * through UnsafeFacade and then calls the unrenamed method. Fields must be visited before methods
 * for the constructor check to work.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.UnsafeFacade;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

public class UnsafeRewritingVisitor extends DelegatingClassVisitor {
  /**
   * Used to spot a Class parameter at argument index 2, which moves the value arguments one slot
   * later.
   */
  private static final TypeDescriptor classType = TypeDescriptor.getType(Class.class);
  /**
   * A method named defineClass or defineClass0 with exactly this descriptor is never given an
   * Unsafe copy, even when the signature check would accept it.
   */
  private static final String defineClassDescriptor =
      "(Ljava/lang/String;[BIILjava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;";

  /**
   * Starts true and can only turn false. It is read in visitMethod, so it affects only
   * constructors visited after the field.
   */
  private boolean unsafeAccessEnabled = true;
  private String owner;
  private boolean skipMethodRewrite;

  public UnsafeRewritingVisitor(ClassVisitor writer) {
    super(writer);
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    owner = name;
    // When true, visitMethod returns every method unchanged, constructors included.
    skipMethodRewrite = ClassSetHolder.EXCLUDED_SUPER_INTERNAL.equals(superName);

    super.visit(version, access, name, signature,
        superName, interfaces);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    // Both the field type and the class name must match; a jdk.internal.misc.Unsafe field in any
    // other class changes nothing.
    if ("Ljdk/internal/misc/Unsafe;".equals(desc) && owner.equals("sun/misc/Unsafe")) {
      // sun.misc.Unsafe delegating to jdk.internal.misc.Unsafe: do not record its instances
      this.unsafeAccessEnabled = false;
    }
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(final int access, final String name, final String desc,
                                 final String signature, final String[] exceptions) {
    MethodVisitor emitter = super.visitMethod(access, name, desc, signature, exceptions);

    // This check comes first, so an excluded class skips both the constructor adapter and the
    // Unsafe copies.
    if (skipMethodRewrite) {
      return emitter;
    }

    // Constructors are wrapped and are never considered for a renamed copy.
    if (name.equals("<init>") && unsafeAccessEnabled) {
      // Record the unsafe object
      return new SetUnsafeOnReturnAdapter(this, emitter);
    } else if (!(("defineClass".equals(name) || "defineClass0".equals(name)) && defineClassDescriptor.equals(desc))) {
      // The method itself is still returned unchanged. rewriteUnsafeMethod only emits an extra
      // renamed method beside it.
      if (UnsafeMethodHook.isUnsafeSignature(name, desc)) {
        rewriteUnsafeMethod(access, name, desc, signature, exceptions);
      }
    }

    return emitter;
  }

  // clears ACC_NATIVE and sets ACC_SYNTHETIC on the renamed copy
  private MethodVisitor visitRenamedMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Drops ACC_NATIVE so the copy can have a body, and adds ACC_SYNTHETIC; for example public
    // native (0x0101) becomes 0x1001.
    return super.visitMethod(access & ~Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC,
        NativeMessDetector.jnimMethodName(name),
        desc, signature, exceptions);
  }

  // Adds a synthetic copy of the Unsafe method that resolves the target object
  // and then calls the original method with invokespecial
  private void rewriteUnsafeMethod(int access, String name, String desc,
                                   String signature, String[] exceptions) {
    // The copy assumes an instance method: slot 0 is this, slot 1 the object, slots 2 and 3 the
    // long offset.
    TypeDescriptor[] paramTypes = TypeDescriptor.getArgumentTypes(desc);

    // provide new method for Unsafe
    MethodVisitor mv = visitRenamedMethod(access, name, desc, signature, exceptions);
    // The stack is kept as [this, object] so that every path reaches the final call with the same
    // shape.
    mv.visitCode();

    // get the Unsafe instance
    mv.visitVarInsn(Opcodes.ALOAD, 0);

    // push object to manipulate on the stack
    mv.visitVarInsn(Opcodes.ALOAD, 1);

    // reference-typed put, compare-and-set, exchange and get-and-set methods
    if (name.startsWith("putObject") || name.startsWith("putReference") ||
      "compareAndSwapObject".equals(name) || "compareAndSetObject".equals(name) ||
      name.startsWith("weakCompareAndSetObject") || "compareAndSetReference".equals(name) ||
      name.startsWith("weakCompareAndSetReference") || name.startsWith("compareAndExchangeObject") ||
      name.startsWith("compareAndExchangeReference") || name.startsWith("getAndSetObject") ||
      name.startsWith("getAndSetReference")) {
      // sun/misc/Unsafe reads with getObjectVolatile; other owners switch to getReferenceVolatile
      // when EnvironmentUtil.hasJava17 is true.
      String get = "getObjectVolatile";
      if (!owner.equals("sun/misc/Unsafe")) {
        if (EnvironmentUtil.hasJava17()) {
          get = "getReferenceVolatile";
        }
      }
      // For putObject(Object, long, Object) the shift is 0 and the value sits at slot 4. With a
      // Class at index 2 (slot 4), the value moves to slot 5.
      int getArgShift = paramTypes.length > 2 && classType.equals(paramTypes[2]) ? 1 : 0;
      int currentPut = getArgShift != 0 ? 5 : 4;
      int currentNewPut = currentPut + 1;
      // Counts the reference values after the object and offset (and Class):
      // compareAndSwapObject(Object, long, Object, Object) gives 4-2=2, with expected at slot 4
      // and new value at slot 5; putObject gives 1.
      int valueCount = paramTypes.length - (getArgShift != 0 ? 3 : 2);

      Label skipLabel = new Label();
      Label exitLabel = new Label();

      // Get, retransform and put back for reloaded arrays
      BeforeReloadEmitter.emitBeforeReload(mv);
      // A non-zero result from the before-reload check jumps straight to the call and leaves every
      // argument as given.
      mv.visitJumpInsn(Opcodes.IFNE, exitLabel);

      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // A null object also skips all translation.
      mv.visitJumpInsn(Opcodes.IFNULL, exitLabel);

      // check array type
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // class
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, "getClass", "()Ljava/lang/Class;", false);
      // array
      mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.CLASS_NAME, "isArray", "()Z", false);
      // A non-array object takes the field path at skipLabel.
      mv.visitJumpInsn(Opcodes.IFEQ, skipLabel);

      // cast to Object[]
      mv.visitTypeInsn(Opcodes.CHECKCAST, "["+ClassSetHolder.OBJECT_DESC);
      // get
      ArrayForwarding.emitArrayOriginal(mv);
      // The checkcast and emitArrayOriginal act on the object already on the stack, so their
      // result replaces it; the array they return is stored in slot 1 and used from here on.
      mv.visitVarInsn(Opcodes.ASTORE, 1);

      // set
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // The first of these two loads is the object for the final call; the second starts the
      // getArrayValueForUnsafe arguments (array, current element, value).
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // $0
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      // $1
      mv.visitVarInsn(Opcodes.ALOAD, 1);
      // $2
      mv.visitVarInsn(Opcodes.LLOAD, 2);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, get, "(Ljava/lang/Object;J)Ljava/lang/Object;", false);
      mv.visitVarInsn(Opcodes.ALOAD, currentPut);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "getArrayValueForUnsafe",
          "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
      mv.visitVarInsn(Opcodes.ASTORE, currentPut);

      // For two-value methods the new value is translated too, with the already translated
      // expected value in place of the current element.
      if (valueCount > 1) {
        // set
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        // $1
        mv.visitVarInsn(Opcodes.ALOAD, currentPut);
        // $2
        mv.visitVarInsn(Opcodes.ALOAD, currentNewPut);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "getArrayValueForUnsafe",
            "(Ljava/lang/Object;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
        mv.visitVarInsn(Opcodes.ASTORE, currentNewPut);
      }
      // Both branches leave [this, target] on the stack, so the final call sees one shape
      // whichever way it came.
      mv.visitJumpInsn(Opcodes.GOTO, exitLabel);

      mv.visitLabel(skipLabel);

      mv.visitVarInsn(Opcodes.LLOAD, 2);
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "getTargetForUnsafe",
          "(Ljava/lang/Object;J)Ljava/lang/Object;", false);
      // The resolved target both stays on the stack for the final call and goes to slot 1 for the
      // reads below.
      mv.visitInsn(Opcodes.DUP);
      mv.visitVarInsn(Opcodes.ASTORE, 1);

      mv.visitVarInsn(Opcodes.ALOAD, 1);
      mv.visitVarInsn(Opcodes.LLOAD, 2);
      // expected and new value
      if (valueCount == 2) {
        // $0
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // $1
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        // $2
        mv.visitVarInsn(Opcodes.LLOAD, 2);
        // getObject or getReference
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, get, "(Ljava/lang/Object;J)Ljava/lang/Object;", false);
      } else {
        // A single-value method has no expected value, so null is passed as the current value.
        mv.visitInsn(Opcodes.ACONST_NULL);
      }

      mv.visitVarInsn(Opcodes.ALOAD, currentPut);
      // newValue
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "getValueForUnsafe",
          "(Ljava/lang/Object;JLjava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
      mv.visitVarInsn(Opcodes.ASTORE, currentPut);

      // Mirrors the array branch: the new value is passed with the translated expected value, and
      // the result goes back to its slot.
      if (valueCount == 2) {
        // set
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        // $1
        mv.visitVarInsn(Opcodes.LLOAD, 2);
        // $2
        mv.visitVarInsn(Opcodes.ALOAD, currentPut);
        // $3
        mv.visitVarInsn(Opcodes.ALOAD, currentNewPut);
        mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "getValueForUnsafe",
            "(Ljava/lang/Object;JLjava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
        mv.visitVarInsn(Opcodes.ASTORE, currentNewPut);
      }

      mv.visitLabel(exitLabel);

    } else {
      // push offset
      mv.visitVarInsn(Opcodes.LLOAD, 2);
      // Methods that put no reference value only need the object swapped for its resolved target.
      mv.visitMethodInsn(Opcodes.INVOKESTATIC, TypeDescriptor.getInternalName(UnsafeFacade.class), "getTargetForUnsafe",
          "(Ljava/lang/Object;J)Ljava/lang/Object;", false);
    }

    // fill in target method arguments, skipping the object argument
    for (int localVarOffset = 2, i = 1; i < paramTypes.length; i++) {
      // Starts at slot 2 and skips parameter 0, the object already resolved. A long or double
      // takes two slots, so putInt(Object, long, int) loads LLOAD 2 and then ILOAD 4.
      mv.visitVarInsn(paramTypes[i].getOpcode(Opcodes.ILOAD), localVarOffset);
      localVarOffset += paramTypes[i].getSize();
    }

    // invokespecial calls the unrenamed method in this class directly, bypassing overriding, with
    // the substituted target and values.
    mv.visitMethodInsn(Opcodes.INVOKESPECIAL, owner, name, desc, false);

    TypeDescriptor returnType = TypeDescriptor.getReturnType(desc);
    // getOpcode(IRETURN) picks the return instruction for the return type, such as ARETURN for a
    // reference or RETURN for void.
    mv.visitInsn(returnType.getOpcode(Opcodes.IRETURN));

    // The zeros rely on the underlying writer working out the maximum stack and local sizes
    // itself.
    mv.visitMaxs(0, 0);
    mv.visitEnd();
  }

}
