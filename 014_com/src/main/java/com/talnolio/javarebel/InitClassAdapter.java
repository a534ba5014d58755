/*
 * Rewrites each constructor of a class into a public static init method, emitted on a delegate
 * visitor, and supplies helper methods that reach members reflectively. visitMethod wraps each
 * constructor's new method in InitMethodAdapter and, until onInitBlocks delivers the per-field
 * instruction lists, also in InitCallTracker with this as the callback. Field data comes from the
 * caller or, when none is given, from visitField. visitEnd uses the delivered lists to add a
 * no-argument init when the class lacks one, plus one init method per field. helperMethodFor and
 * rewriteBootstrapArgs add synthetic static methods that call through ReflectionCalls; the latter
 * does this for lambda targets that are neither public nor package-private.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class InitClassAdapter extends ClassVisitor implements InitCallback {

  final String internalName;
  final String originalName;
  String superName;
  private final ClassInfo fieldInfos;
  /**
   * Maps owner + name + desc to a helper name x0, x1 and so on; the map's size gives the next
   * number.
   */
  private Map<String, String> helperNames = new DefaultHashMap<String, String>();
  private List<MemberEntries> methodList;
  /**
   * Set by onInitBlocks; once set, constructors visited afterwards are no longer wrapped in
   * InitCallTracker.
   */
  private boolean hasMethodList = false;
  private boolean hasNoArgConstructor = false;
  private int maxStack;
  private int maxLocals;
  private final ClassVisitor delegate;
  private final boolean collectsFields;
  private final Class<?> loaderClass;

  /**
   * Numbers the _jr$dyn$ lambda helpers, going up by one per rewritten handle.
   */
  private int helperCounter = 0;

  public InitClassAdapter(ClassVisitor delegate, String originalName, String internalName,
                          ClassInfo fieldInfos, Class<?> loaderClass) {
    super(Opcodes.ASM5);
    this.delegate = delegate;
    // Both names are turned from dotted form into internal slash form, and originalName also has
    // the reload marker removed.
    this.internalName = internalName.replace('.', '/');
    this.originalName = ReloadRegistry.stripMarker(originalName.replace('.', '/'));
    // A null fieldInfos means fields are gathered from visitField into a fresh ClassInfo.
    this.collectsFields = fieldInfos == null;
    this.fieldInfos = this.collectsFields ? new ClassInfo(null) : fieldInfos;
    this.loaderClass = loaderClass;
  }

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.superName = superName;
    super.visit(version, access, name, signature, superName, interfaces);
  }

  @Override
  public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
    if (collectsFields) fieldInfos.addField(name, desc, access, value);
    return super.visitField(access, name, desc, signature, value);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    if (name.equals("<init>")) {
      // The OR keeps the flag set once any constructor with descriptor ()V has been seen.
      this.hasNoArgConstructor = hasNoArgConstructor | desc.equals("()V");
      String newDesc = ClassDefiner2.initDescriptor(this.originalName, desc);
      MethodVisitor init = delegate.visitMethod(
          Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "init", newDesc, null, exceptions);
      MethodVisitor x = new InitMethodAdapter(init, newDesc, this);
      // Once onInitBlocks has supplied the field list, constructors are no longer wrapped in a call
      // tracker.
      return hasMethodList ? x : new InitCallTracker(x, originalName, fieldInfos, null, this);
    }
    // Non-constructors return null, so their bodies are not passed to the delegate here.
    return null;
  }

  /**
   * Returns the name of a private static helper for one owner, name and desc, creating it on the
   * first request and reusing it afterwards. The helper pushes the owner class, member name,
   * argument class array (or null when there are no arguments), return class, receiver and boxed
   * arguments. It then calls emitReflectInvoke and converts the result according to originalDesc.
   * When desc equals originalDesc the receiver is null; otherwise local 0 is the receiver.
   */
  public String helperMethodFor(String owner, final String name, String originalDesc, String desc) {
    String key = owner + name + desc;
    boolean sameDesc = originalDesc.equals(desc);
    TypeDescriptor rtype = TypeDescriptor.getReturnType(originalDesc);
    String hname = this.helperNames.get(key);
    if (hname == null) {
      hname = "x" + this.helperNames.size();
      this.helperNames.put(key, hname);
      MethodVisitor x0 = delegate.visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC,
          hname, desc, null, null);
      MethodVisitor x = x0;
      x.visitCode();
      x.visitLdcInsn(TypeDescriptor.getObjectType(owner));
      x.visitLdcInsn(name);
      TypeDescriptor[] types = TypeDescriptor.getArgumentTypes(originalDesc);
      if (types.length == 0) x.visitInsn(Opcodes.ACONST_NULL);
      else BytecodeRewriter.pushClassArray(x, types);
      BytecodeEmitter.pushClassConstantOf(x, rtype);
      if (sameDesc) x.visitInsn(Opcodes.ACONST_NULL);
      else x.visitVarInsn(Opcodes.ALOAD, 0);
      if (types.length == 0)
        x.visitInsn(Opcodes.ACONST_NULL);
      else BytecodeRewriter.boxArguments(x, TypeDescriptor.getArgumentTypes(originalDesc),
          sameDesc);

      ReflectionCalls.emitReflectInvoke(x);
      BytecodeEmitter.emitReturnOfDescriptor(x, originalDesc);
      x.visitMaxs(1, 1);
      x.visitEnd();
    }
    return hname;
  }


  boolean isStaticField(String name, String desc) {
    FieldInfo field = fieldInfos.findField(name, desc);
    // A name and descriptor that match no known field give false.
    return field != null && AccessFlags.isPrivate(field.access);
  }

  @Override
  public void onInitBlocks(List<MemberEntries> list, int maxStack, int maxLocals) {
    this.methodList = list;
    this.maxStack = maxStack;
    this.maxLocals = maxLocals;
    this.hasMethodList = true;
  }

  @Override
  public void visitEnd() {
    // Nothing extra is emitted unless onInitBlocks has run with a non-null list.
    if (this.hasMethodList && this.methodList != null) {
      if (!this.hasNoArgConstructor) {
        String newDesc = ClassDefiner2.initDescriptor(this.originalName, "()V");
        MethodVisitor m = delegate
            .visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "init", newDesc, null, null);
        MethodVisitor x = new InitMethodAdapter(m, newDesc, this);
        x.visitCode();
        x.visitVarInsn(Opcodes.ALOAD, 0);

        x.visitMethodInsn(Opcodes.INVOKESPECIAL, this.superName, "<init>", "()V", false);
        // The owner class constant stays at the bottom of the stack for the whole loop; each field
        // DUPs it, and the final POP removes it.
        BytecodeEmitter.pushClassConstantOf(x, TypeDescriptor.getObjectType(originalName));
        for (MemberEntries fme : this.methodList) {
          Label end = new Label();
          x.visitInsn(Opcodes.DUP); // stt
          BytecodeEmitter.pushThis(x);
          BytecodeEmitter.pushString(x, this.originalName);
          BytecodeRewriter.pushInt(x, fme.getMember().index);
          BytecodeRewriter.pushClassConstant(x, TypeDescriptor.getType(fme.getMember().getDescriptor()));
          // A field's deferred instructions run only when emitIsFieldInitNeeded returns nonzero;
          // after they run, the state element for that index is set with true.
          FieldStateCalls.emitIsFieldInitNeeded(x);
          x.visitJumpInsn(Opcodes.IFEQ, end);
          for (DeferredInsn instruction : fme.getEntries()) {
            instruction.emit(x);
          }
          x.visitVarInsn(Opcodes.ALOAD, 0); // stt this
          MtaFieldEmitter.storeSttElement(x, this.originalName, fme.getMember().index, true);
          x.visitLabel(end);
        }
        x.visitInsn(Opcodes.POP); // stt
        x.visitInsn(Opcodes.RETURN);
        x.visitMaxs(this.maxStack, this.maxLocals);
        x.visitEnd();
      }

      // One public static method is emitted per member, named init plus the field name; it takes
      // the owner and replays that member's deferred instructions.
      for (MemberEntries fme : this.methodList) {
        MethodVisitor m = delegate.visitMethod(
            Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC,
            "init" + fme.getMember().getName(),
            "(L" + this.originalName + ";)V", null, null);
        MethodVisitor x = new InitMethodAdapter(m, "(II)V", this);
        x.visitCode();

        for (DeferredInsn instruction : fme.getEntries()) {
          instruction.emit(x);
        }

        x.visitInsn(Opcodes.RETURN);
        x.visitMaxs(3, 1);
        x.visitEnd();
      }
    }
    super.visitEnd();
  }

  /**
   * Only LambdaMetafactory.metafactory calls are changed. The implementation handle's owner must
   * be another class that loads through loaderClass's loader and has no public or package-private
   * method with that name and descriptor. bootstrapMethodArguments[1] is then replaced, in the
   * caller's own array, by a handle to a static _jr$dyn$ method on this class, and that method is
   * emitted to call the target through ReflectionCalls.
   */
  public Object[] rewriteBootstrapArgs(String name, String desc, Handle bootstrapMethodHandle,
                                       Object[] bootstrapMethodArguments) {
    final String imName = bootstrapMethodHandle.getOwner();
    final String imMName = bootstrapMethodHandle.getName();
    switch (bootstrapMethodHandle.getTag()) {
      case Opcodes.H_INVOKEVIRTUAL:
      case Opcodes.H_INVOKESTATIC:
      case Opcodes.H_INVOKESPECIAL:
      case Opcodes.H_NEWINVOKESPECIAL:
      case Opcodes.H_INVOKEINTERFACE:
        if (imName.equals("java/lang/invoke/LambdaMetafactory") && imMName.equals("metafactory")) {
          final TypeDescriptor samDesc = (TypeDescriptor) bootstrapMethodArguments[0];
          final Handle implMethod = (Handle) bootstrapMethodArguments[1];

          // Targets in this class are left untouched.
          if (implMethod.getOwner().equals(internalName)) return bootstrapMethodArguments;

          final Class<?> owner = ClassDefiner
              .tryLoad(loaderClass.getClassLoader(),
                  implMethod.getOwner().replace('/', '.'));

          if (owner != null) {
            for (Method m : owner.getDeclaredMethods()) {
              if (m.getName().equals(implMethod.getName()) &&
                  implMethod.getDesc().equals(TypeDescriptor.getMethodDescriptor(m))) {

                if (AccessFlags.isPublic(m.getModifiers()) ||
                    AccessFlags.isPackagePrivate(m.getModifiers()))
                  return bootstrapMethodArguments;

                // A match that is not accessible ends the search and falls through to the rewrite,
                // as does finding no match at all.
                break;
              }
            }
          } else {
            return bootstrapMethodArguments;
          }

          final boolean isNewInvokeSpecial = implMethod.getTag() == Opcodes.H_NEWINVOKESPECIAL;
          final boolean isStaticHandle = implMethod.getTag() == Opcodes.H_INVOKESTATIC;
          final TypeDescriptor ownType = isStaticHandle || isNewInvokeSpecial ?
              null : TypeDescriptor.getArgumentTypes(desc)[0];

          final TypeDescriptor dynamicHandleDesc = isStaticHandle ? TypeDescriptor.getMethodType(samDesc
              .getDescriptor())
              : isNewInvokeSpecial ? TypeDescriptor.getMethodType(samDesc.getDescriptor()
                  .replace(")V", ")L" + implMethod.getOwner()
                      + ";"))
              : TypeDescriptor.getMethodType(samDesc.getDescriptor()
                  .replace("(", "(" + ownType.getDescriptor()));

          final Handle dynamicHandle = new Handle(Opcodes.H_INVOKESTATIC, this.internalName,
              "_jr$dyn$" + this.helperCounter, dynamicHandleDesc.getDescriptor());
          this.helperCounter++;
          bootstrapMethodArguments[1] = dynamicHandle;

          MethodVisitor mv = delegate
              .visitMethod(Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC | Opcodes.ACC_PUBLIC,
                  dynamicHandle.getName(), dynamicHandle.getDesc(), null,
                  null);
          mv.visitCode();

          mv.visitLdcInsn(TypeDescriptor.getObjectType(implMethod.getOwner()));
          // Constructors go through emitReflectNewInstance, which is given no method name, return
          // class or receiver.
          if (!isNewInvokeSpecial) {
            mv.visitLdcInsn(implMethod.getName());
          }

          final TypeDescriptor implDesc = TypeDescriptor.getMethodType(implMethod.getDesc());
          final TypeDescriptor[] argTypes = implDesc.getArgumentTypes();
          if (argTypes.length == 0) mv.visitInsn(Opcodes.ACONST_NULL);
          else BytecodeRewriter.pushClassArray(mv, argTypes);

          if (!isNewInvokeSpecial) {
            BytecodeEmitter.pushClassConstantOf(mv, implDesc.getReturnType());

            // A static target gets a null receiver; otherwise local 0 of the helper is the
            // receiver.
            if (isStaticHandle) mv.visitInsn(Opcodes.ACONST_NULL);
            else mv.visitVarInsn(Opcodes.ALOAD, 0);
          }
          if (argTypes.length == 0)
            mv.visitInsn(Opcodes.ACONST_NULL);
          else BytecodeRewriter.boxArguments(mv, samDesc.getArgumentTypes(),
              isStaticHandle || isNewInvokeSpecial);

          if (isNewInvokeSpecial) {
            ReflectionCalls.emitReflectNewInstance(mv);
          } else {
            ReflectionCalls.emitReflectInvoke(mv);
          }
          BytecodeEmitter.emitReturnOfType(mv, dynamicHandleDesc.getReturnType());

          mv.visitMaxs(8, argTypes.length * 2 + 1);
          mv.visitEnd();
        }
    }

    return bootstrapMethodArguments;
  }
}
