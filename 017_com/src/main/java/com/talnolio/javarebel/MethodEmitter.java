/*
 * Builds the method visitors that an AbstractClassInstrumenter writes to its class visitor cv, one
 * kind per sort of method. Stubs get a complete body in emitStub. Created and delegated methods go
 * through wrapWithGuard with a callback, AbstractMethodStub or InvokeEmitter2, that supplies their
 * body; static delegates also get adapters that insert a local slot; constructors pass straight
 * through. The package hook is shared by emitStub and AbstractMethodStub. It diverts a
 * package-private override to a virtual selector call when this.__jr_get_package_top__() returns
 * the same reference as the class emitted for this internal name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

public class MethodEmitter extends MethodProxyStrategy {

  // -----------------------------------------------------------------------
  // Constructor
  // -----------------------------------------------------------------------
  final AbstractClassInstrumenter instrumenter;

  // Cached ObjectFieldStore class
  static Class objectFieldStoreClass;

  protected MethodEmitter(AbstractClassInstrumenter owner) {
    super(owner);
    instrumenter = owner;
  }

  // -----------------------------------------------------------------------
  // Member methods
  // -----------------------------------------------------------------------
  void emitStub(int access, String name, String desc) {
    // The order is fixed: super invocation first, then the optional package hook, which can return
    // early, then the regular invocation, so the hook's fall-through label comes before the
    // regular call.
    MethodVisitor wr = instrumenter.cv.visitMethod(access, name, desc, null, null);
    CodeEmitter emitter = new CodeEmitter(wr, access, name, desc);
    emitter.visitCode();
    instrumenter.emitSuperInvocation(emitter, access, name, desc);
    rewriteIfVirtual(emitter, access, name, desc);
    instrumenter.emitInvocation(emitter, access, name, desc);
    emitter.visitMaxs(0, 0);
    emitter.visitEnd();
  }

  /**
   * The redefinition capability from JvmCapabilities is passed as the guard flag, and the access
   * given to AbstractMethodStub decides whether the generated body ends in a throw.
   */
  MethodVisitor createMethod(int access, int localIndex, String name, String desc, String signature, String[] exceptions) {
    return wrapWithGuard(instrumenter.cv.visitMethod(localIndex, name, desc, signature, exceptions),
                         JvmCapabilities.isRedefinitionAllowed(),
                         new AbstractMethodStub(this, access, name, desc, localIndex),
                         null);
  }

  MethodVisitor delegateMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return newMethodWithFlag(access, name, desc, signature, exceptions, false);
  }

  MethodVisitor newMethodWithFlag(final int access, final String name, final String desc, String signature,
                                  String[] exceptions, final boolean isStatic) {
    // size is the sum of getSize over the parameters, so sizes 2 and 1 give 3; the static path
    // passes size + 1 and types.length + 1, one past that slot total and that parameter count, to
    // its adapters.
    TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(desc);
    int size = TypeUtil.sumParamSizes(types);

    MethodVisitor wrapper = wrapWithGuard(instrumenter.cv.visitMethod(access, name, desc, signature, exceptions),
                                          true,
                                          new InvokeEmitter2(this, access, name, desc, isStatic, size),
                                          null);

    // Only the static variant adds adapters: ReplacedInvokeAdapter over the guarded visitor, then
    // LocalSlotInsertAdapter with the ObjectFieldStore internal name as its one inserted entry;
    // that class is cached lazily in objectFieldStoreClass. delegateMethod always takes the
    // non-static path and gets the bare wrapper.
    if (isStatic) {
      ReplacedInvokeAdapter replaced = new ReplacedInvokeAdapter(wrapper, instrumenter.internalName, size + 1);
      return new LocalSlotInsertAdapter(replaced, size + 1, 1, types.length + 1, new Object[] { TypeDescriptor.getInternalName(objectFieldStoreClass != null ? objectFieldStoreClass : (objectFieldStoreClass = new ObjectFieldStore[0].getClass().getComponentType())) });
    }

    return wrapper;
  }

  /**
   * Passes straight to cv with no guard and no callback.
   */
  MethodVisitor createInit(int access, String name, String desc, String signature, String[] exceptions) {
    return instrumenter.cv.visitMethod(access, name, desc, signature, exceptions);
  }

  /**
   * Writes a method named __rebel_clinit with descriptor ()V whose body is only a return.
   */
  void emitClinitStub() {
    MethodDescriptor desc = new MethodDescriptor("__rebel_clinit", "()V");
    CodeEmitter emitter = new CodeEmitter(9, desc, null, null, instrumenter.cv);
    emitter.visitCode();
    emitter.returnValue();
    emitter.visitMaxs(0, 0);
    emitter.visitEnd();
  }

  /**
   * Acts only when the trigger-reload flag is on and the method is not static. For a
   * package-private method it looks up a non-static method with the same name and descriptor on
   * targetClass. If one exists, it emits the hook with that method's access as superAccess.
   */
  private void rewriteIfVirtual(MethodVisitor stub, int access, String name, String desc) {
    if (!FeatureFlags.isTriggerReload() || Modifier.isStatic(access)) {
      return; // Not relevant for static methods
    }

    if (BytecodeHelper2.isPackagePrivate(access)) {
      MethodInfo superMethod = ClassScanner.findNonStaticMethod(instrumenter.targetClass, name, desc);
      if (superMethod != null) {
        emitPackageHook(stub, superMethod.getAccess(), access, name, desc);
      }
    }
  }

  /**
   * The guard repeats rewriteIfVirtual's checks because emitPackageHookFor reaches this method
   * from AbstractMethodStub without them. It also skips when the super method is itself
   * package-private.
   */
  private void emitPackageHook(MethodVisitor stub, int superAccess, int pushed, String name, String desc) {
    if (!FeatureFlags.isTriggerReload() || Modifier.isStatic(pushed) || !BytecodeHelper2.isPackagePrivate(pushed) || BytecodeHelper2.isPackagePrivate(superAccess)) {
      return; // Only for non-static package-accessible methods whose super method is not
    }

    CodeEmitter emitter = new CodeEmitter(stub, pushed, name, desc);
    Label label1 = new Label();

    // Compare this.__jr_get_package_top__() with the reference pushed for the owner class
    emitter.loadThis();
    emitter.visitMethodInsn(182, instrumenter.internalName, "__jr_get_package_top__", "()Ljava/lang/Class;", false); // INVOKEVIRTUAL
    BytecodeHelper2.emitJrClassCall(emitter, instrumenter.internalName);
    emitter.visitJumpInsn(166, label1); // IF_ACMPNE

    // Equal: invoke on this and return the result
    emitter.loadThis();
    // The receiver and the argument array are the operands of the virtual selector call, and its
    // result is returned at once, so the rest of the method never runs on this branch.
    emitter.loadArgArray();
    BytecodeHelper2.emitVirtualSelectorCall(emitter, null, instrumenter.internalName, name, desc);
    emitter.returnValue();

    // Else: continue execution
    emitter.visitLabel(label1);
    // label1 is a jump target, so a frame is declared there with an empty stack and locals built
    // from the internal name, superAccess and the descriptor.
    Object[] locals = BytecodeHelper2.frameLocals(instrumenter.internalName, superAccess, desc, new String[0]);
    emitter.visitFrame(-1, locals.length, locals, 0, FrameArgs.EMPTY_ARGS);
  }

  /**
   * Static bridge that lets AbstractMethodStub reach the private emitPackageHook.
   */
  static void emitPackageHookFor(MethodEmitter inst, MethodVisitor stub, int superAccess, int pushed, String name, String desc) {
    inst.emitPackageHook(stub, superAccess, pushed, name, desc);
  }

}
