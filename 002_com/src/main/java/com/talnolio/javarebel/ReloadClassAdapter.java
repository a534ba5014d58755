/*
 * Rebuilds a reloadable class as a set of static companion methods: each constructor becomes a
 * public static init method whose body goes through the forwarding and hooking visitors, and every
 * other method is dropped by returning null. Field and method accesses in those bodies call back
 * into getOrCreateCallStub and getOrCreateConstructorStub, which emit reflective synthetic stubs,
 * sharing one name map. Field initializers reported through onAnalyzed are emitted at visitEnd as
 * init<name> methods, plus a synthesized no-arg init when the class has no ()V constructor. Before
 * Java 15, lambda bootstrap handles to inaccessible methods are redirected to generated _jr$dyn$
 * adapters.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.talnolio.jrebelbase.facade.LambdaSupport;
import com.talnolio.reload.ReloadSupport;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;

/**
 * Core reload class adapter. Rewrites constructors of reloadable classes into static companion
 * methods and routes member access through generated reflective stubs.
 */
class ReloadClassAdapter extends ExtendedClassVisitor implements InitGroupListener {

  private final ClassVisitor classWriter;

  /** Slash-separated name of the class being reloaded. */
  final String internalName;

  /** Slash-separated internal name derived from the qualified class name. */
  final String sourceInternalName;

  /**
   * The table that member lookups use: the caller's table, or the registry this adapter fills
   * itself.
   */
  private final MemberTable existingMembers;

  /**
   * Non-null only when this adapter owns it; visitField records fields into it only in that case.
   */
  private final FieldRegistry memberRecorder;

  private final Class<?> targetClass;

  /** Maps call signatures to generated synthetic stub method names. */
  private Map<String, String> generatedNames = new HashMap<String, String>();

  /**
   * Set by onAnalyzed; read at visitEnd to emit the initializer code.
   */
  private List<MemberChange> fieldInitializers;

  /**
   * Once true, later constructors skip the initializer analysis chain, so only constructors
   * visited before onAnalyzed are analyzed.
   */
  private boolean hasFieldInitializers = false;

  private boolean hasDefaultConstructor = false;

  private int maxStackSize;

  private int maxLocals;

  /** True when this adapter created its own {@link #memberRecorder} rather than reusing the caller's table. */
  private final boolean ownsMemberRecorder;

  /** Counter for unique names in rewriteBootstrapArgs. */
  private int dynamicCallCounter = 0;

  /**
   * Guards visitSourceOnce so that the source name is written only on its first call.
   */
  private boolean wrapperEmitted = false;

  /**
   * @param classWriter         output writer for the rewritten class
   * @param qualifiedClassName  applied qualified name with markers intact
   * @param className           public (unchanged) class name
   * @param classChange         change to class under transformation (if any)
   * @param cache               field/method registry instance for the class
   */
  public ReloadClassAdapter(final ClassVisitor classWriter,
                            final String qualifiedClassName, final String className,
                            final ClassChange classChange,
                            final MemberTable cache,
                            final Class<?> targetClass) {
    // The type cache gets the class loader of the class change's module, or null when there is no
    // class change.
    super(null, new TypeCache(classChange != null ? classChange.getOwner().
                getLoader().getClassLoader() : null, false, false),
                className, className, classChange);
    this.classWriter = classWriter;
    // Dots become slashes, so "a.b.C" gives "a/b/C".
    internalName = className.replace('.', '/');
    sourceInternalName = ReloadSupport.stripMarker(
            qualifiedClassName.replace('.', '/'));
    // Without a caller table, a fresh FieldRegistry serves as both the recorder and the lookup
    // table.
    ownsMemberRecorder = cache == null;
    if (ownsMemberRecorder) {
      memberRecorder = new FieldRegistry(null);
      existingMembers = memberRecorder;
    } else {
      memberRecorder = null;

      existingMembers = cache;
    }
    this.targetClass = targetClass;
  }

  @Override
  public boolean shouldKeepField
          (final String name, final String descriptor,
           final String signature) {
    return true;
  }

  boolean isJava15OrLater() {
    // Checked on every call; stub generation, bootstrap rewriting and the _jr$iHid method depend
    // on it.
    return EnvironmentUtil.getJavaVersion() >= 15;
  }

  @Override public final ClassVisitor getWriter() {
    return classWriter;
  }

  @Override
  public FieldVisitor visitField
          (final int modifiers, final String name, final String descriptor,
           final String signature, final Object value) {
    if (ownsMemberRecorder) {
      memberRecorder.addField(name, descriptor, modifiers, value);
    }
    return super.visitField(modifiers, name, descriptor,
            signature, value);
  }

  @Override
  public MethodVisitor visitMethod
          (final int modifiers, final String name,
           final String descriptor, final String signature,
           final String[] exceptions) {
    // Only constructors produce output; any other method returns null, so its body is not copied.
    if (name.equals("<init>")) {
      // |= keeps the flag true once any no-arg constructor has been seen.
      hasDefaultConstructor |= descriptor.equals("()V");
      String initDesc = CompanionLoader.
              buildCompanionDescriptor
                      (sourceInternalName, descriptor);
      MethodVisitor initMv = classWriter.visitMethod(
              Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "init", initDesc,
              null, exceptions);
      // The forwarding visitor rewrites the body, and the hooking visitor wraps it on the way in.
      MethodVisitor methodVisitor
              = new HookingMethodVisitor(
              new ForwardingMethodVisitor(
                      initMv, descriptor, this), this);
      if (!hasFieldInitializers) {
        // Until onAnalyzed fires, the body first passes through the super-constructor analyzer and
        // the static init collector, which are linked both ways.
        StaticInitCollector siv
                = new StaticInitCollector(methodVisitor,
                sourceInternalName, existingMembers, this);
        SuperCtorCallAnalyzer cci
                = new SuperCtorCallAnalyzer(siv,
                sourceInternalName, descriptor);
        siv.setConstructorAnalyzer(cci);

        methodVisitor = cci;
      }
      return methodVisitor;
    }
    return null;
  }

  /**
   * Gets or creates a synthetic static stub that invokes the given method
   * reflectively.
   *
   * @param descriptor descriptor as seen by client (= call site descriptor).
   * This description may differ from companion method's description.
   *
   * @return generated method name
   */
  public String getOrCreateCallStub
          (final String owner, final String name,
           final String descriptor,
           final String newSignature,
           final boolean isSpecial) {
    // Owner, name, target signature and the special flag together identify a stub, so repeated
    // calls reuse one method.
    String key = owner + name + newSignature + isSpecial;
    boolean sameDescriptor
            = descriptor.equals(newSignature);
    TypeDescriptor methodType
            = TypeDescriptor.getReturnType
            (descriptor);

    String stubName = generatedNames.get(key);
    if (stubName == null) {
      // Call and constructor stubs share one map, so names count across both kinds: the first stub
      // is x0, and a constructor stub created next is c1.
      stubName =
              "x" + generatedNames.size();
      generatedNames.put(key, stubName);

      MethodVisitor mv = classWriter.visitMethod(
              Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
              stubName, newSignature, null, null);

      mv.visitCode();
      mv.visitLdcInsn(TypeDescriptor.
              getObjectType
                      (owner));
      mv.visitLdcInsn(name);
      TypeDescriptor[] arguments
              = TypeDescriptor.getArgumentTypes
              (descriptor);

      if (arguments.length == 0) {
        mv.visitInsn(Opcodes.ACONST_NULL);
      } else {
        BytecodeHelper.pushClassArray(mv, arguments);
      }

      BytecodeEmitHelper.emitPushTypeOf(mv, methodType);
      if (sameDescriptor) {
        // Equal descriptors mean a static call with no receiver; otherwise the receiver is the
        // prepended parameter in local 0.
        mv.visitInsn(Opcodes.ACONST_NULL);
      } else {
        mv.visitVarInsn(Opcodes.ALOAD, 0);
      }
      // No arguments push null instead of an empty array, both for the type list and for the
      // values.
      if (arguments.length == 0) {
        mv.visitInsn(Opcodes.ACONST_NULL);
      } else {
        BytecodeHelper.boxArgumentsToObjectArray(mv,
                arguments, sameDescriptor);
      }

      // add reflection call
      if(isSpecial) {
        ReflectionEmitter
                .emitReflectInvokeSpecial(mv);
      } else {
        ReflectionEmitter
                .emitReflectInvoke(mv);
      }
      // Converts the reflective Object result to the call site's return type.
      BytecodeEmitHelper.emitReturnDescriptor(mv, descriptor);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }

    return stubName;
  }

  public String getOrCreateConstructorStub
          (final String owner, final String descriptor,
           final String newSignature) {
    // Constructor stubs are keyed by the companion signature alone, without the owner.
    String stubName = generatedNames.get(newSignature);
    if (stubName == null) {
      stubName =
              "c" + generatedNames.size();
      generatedNames.put(newSignature, stubName);

      MethodVisitor mv = classWriter.visitMethod(
              Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
              stubName, newSignature, null, null);

      mv.visitCode();
      mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
      // Boxes every parameter of the companion signature and pushes their types, then
      // invokeConstructor consumes the owner, the values and the types.
      BytecodeHelper.boxArgumentsToObjectArray(mv,
              TypeDescriptor.getArgumentTypes(newSignature),
              true);
      BytecodeHelper.pushClassArray(mv, TypeDescriptor.
              getArgumentTypes(newSignature));

      // add reflection call
      mv.visitMethodInsn(Opcodes.INVOKESTATIC,
              TypeDescriptor.getInternalName
                      (CompanionLoader
                              .class
                      ),
              "invokeConstructor"
              , "(" + ClassSetHolder.STRING_DESC +
                                "["
                + ClassSetHolder.OBJECT_DESC +
                                 "["
                + ClassSetHolder.STRING_DESC + ")V",
              false);
      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }

    return stubName;
  }

  /**
   * Looks the method up in the member table of this class and tests its
   * access flags.
   */
  boolean isStaticMember
          (final String methodName, final String descriptor) {
    // True only when the method exists in the table and its access flags mark it private.
    MemberInfo2 method = existingMembers
            .findMethod(methodName, descriptor);
    return method != null && AccessFlags.isPrivate
            (method.access);
  }

  @Override public void onAnalyzed
          (final List<MemberChange> newMembers,
           final int maxStack, final int maxLocals) {
    // Records the analyzed initializers and the frame sizes that the synthesized no-arg init
    // reuses.
    fieldInitializers = newMembers;
    maxStackSize = maxStack;
    this.maxLocals = maxLocals;
    hasFieldInitializers = true;
  }

  @Override
  public void visitSource(final String source, final String debug) {
    classWriter.visitSource(source, debug);
  }

  public void visitSourceOnce(final String source) {
    if (!wrapperEmitted) {
      wrapperEmitted = true;
      // Writes the source internal name, not a file name, as the source attribute.
      classWriter.visitSource(sourceInternalName, null);
    }
  }

  /**
   * Pass extra fields, methods (including excessive field initializations)
   * to parent.
   */
  @Override
  public void visitEnd() {
    // Runs only after onAnalyzed; without analysis no initializer methods are produced.
    if (hasFieldInitializers && fieldInitializers != null) {
      /**
       * If there was no existing default ctor and we discovered inits,
       * add synthesized one
       */
      if (!hasDefaultConstructor) {
        // A ()V init is synthesized only when the class had no no-arg constructor of its own.
        String desc = CompanionLoader.
                buildCompanionDescriptor
                        (sourceInternalName, "()V");
        MethodVisitor initMv
                = classWriter.visitMethod(
                Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC,
                "init", desc, null, null);
        MethodVisitor mv
                = new HookingMethodVisitor(
                new ForwardingMethodVisitor(
                        initMv, "()V", this), this);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        // Local 0 is the instance parameter of the companion, and its superclass no-arg
        // constructor runs first.
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL,
                getSuperName(), "<init>", "()V", false);
        /**
         * The class pushed here stays on the stack for the initializer
         * checks below.
         */
        BytecodeEmitHelper.emitPushTypeOf(mv,
                TypeDescriptor.getObjectType
                        (sourceInternalName));
        // Each initializer runs only if emitIsFieldInitNeeded, given the class, this, the member
        // kind and type, returns non-zero; the DUP keeps the class below for the next pass.
        for(MemberChange member : fieldInitializers) {
          Label skipInitLabel
                  = new Label();
          mv.visitInsn(Opcodes.DUP);
          BytecodeEmitHelper.emitLoadThis(mv);
          BytecodeHelper.pushInt(mv,
                  member.getMember().kind);
          BytecodeHelper.pushTypeConstant(mv,
                  TypeDescriptor.getType
                          (member.getMember().getDescriptor()));
          FieldStateEmitter
                  .emitIsFieldInitNeeded(mv);
          mv.visitJumpInsn(Opcodes.IFEQ, skipInitLabel);
          member.getChanges().accept(mv);
          // Marks the member's state present on this instance: this._jr$stt.setStatePresent(kind).
          mv.visitVarInsn(Opcodes.ALOAD, 0);
          JrStaticHookRefs.emitStaticGet(mv, sourceInternalName);
          BytecodeHelper.pushInt(mv, member.getMember().kind);
          FieldStateEmitter.emitSetStatePresent(mv);
          mv.visitLabel(skipInitLabel);
        }
        // Drops the class left on the stack before returning.
        mv.visitInsn(Opcodes.POP);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(maxStackSize, maxLocals);
        mv.visitEnd();
      }
      // now add init<name> methods
      for(MemberChange method : fieldInitializers) {
        // One init<name> per initializer takes the instance as its only parameter and replays the
        // recorded code; no Set local is allocated for it.
        MethodVisitor initMv = classWriter.visitMethod
                (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                "init" + method.getMember().getName(),
                "(L" + sourceInternalName + ";)V", null, null);
        MethodVisitor mv = new HookingMethodVisitor(
                new ForwardingMethodVisitor(initMv, "()V",
                        false, this), this);
        mv.visitCode();
        method.getChanges().accept(mv);

        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(3, 1);
        mv.visitEnd();
      }
    }
    // On Java 15 or later every rewritten class also gets an instance _jr$iHid method that returns
    // true.
    if (isJava15OrLater()) {
      MethodVisitor mv
              = classWriter.visitMethod
              (Opcodes.ACC_PUBLIC | Opcodes.ACC_SYNTHETIC, "_jr$iHid", "()Z", null, null);
      mv.visitCode();
      BytecodeEmitHelper.emitReturnTrue(mv);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }

    super.visitEnd();
  }

  /**
   * Redirects the method handle argument of a LambdaSupport bootstrap call
   * to a generated static adapter, unless the referenced method is in this
   * class or is found to be public or package-private.
   */
  public Object[]
          rewriteBootstrapArgs(final String name, final String descriptor,
                               final Handle bootstrap, final Object [] args) {
    // Only LambdaSupport bootstraps are examined; all others return the original array.
    if (!bootstrap.getOwner()
            .equals(LambdaSupport.class.getName()
                    .replace('.', '/'))) {
      return args;
    }
    switch (bootstrap.getTag()) {
      case Opcodes.H_INVOKEVIRTUAL:
      case Opcodes.H_INVOKESTATIC:
      case Opcodes.H_INVOKESPECIAL:
      case Opcodes.H_NEWINVOKESPECIAL:
      case Opcodes.H_INVOKEINTERFACE:
        // See if arguments reference a method that is not accessible.
        // If they do, spawn a generated adapter
        TypeDescriptor type = (TypeDescriptor) args[0];
        // args[0] must be a TypeDescriptor and args[1] a Handle; anything else throws
        // ClassCastException.
        Handle method = (Handle) args[1];

        // A handle into this class can already be reached from here and is kept.
        if (method.getOwner().equals(internalName)) {
          return args; // already in this class so it is fine
        } else {
          // A target owner that is not yet loaded through the target class's loader is left
          // unchanged.
          Class ownerClass = LoadedClassFinder.findLoadedClass
                  (targetClass.getClassLoader(),
                          method.getOwner().replace('/', '.'));
          if (ownerClass == null) {
            return args;
          }
          Method[] methods = SecureReflection.
                  declaredMethods(ownerClass);
          // Only a matching public or package-private method keeps the handle; a match with other
          // access, or no match at all, falls through to adapter generation.
          for (Method m : methods) {
            if (m.getName().equals(method.getName()) &&
                    method.getDesc()
                            .equals(TypeDescriptor.getMethodDescriptor
                                    (m))) {
              int modifiers = m.getModifiers();
              if (AccessFlags.isPublic(modifiers)
                      || AccessFlags.isPackagePrivate(modifiers)) {
                return args;
              } else {
                break;
              }
            }
          }
        }
        String newOwnerName = internalName;
        boolean isCtor = method.getTag()
                == Opcodes.H_NEWINVOKESPECIAL;
        boolean isStatic = method.getTag()
                == Opcodes.H_INVOKESTATIC;

        /**
         * For instance methods the receiver type, taken from the first
         * argument of the call site descriptor, becomes the first
         * parameter of the adapter.
         */
        TypeDescriptor refType = isStatic || isCtor ? null
                : TypeDescriptor.getArgumentTypes
                (descriptor)[0];
        // Static targets keep args[0]'s descriptor; constructors return the owner instead of void;
        // instance targets get the receiver type prepended: "(Ljava/lang/String;)I" with receiver
        // "La/B;" gives "(La/B;Ljava/lang/String;)I".
        TypeDescriptor callSiteDesc
                = isStatic ? TypeDescriptor.
                getMethodType(type.getDescriptor()) :
                isCtor ? TypeDescriptor.
                        getMethodType
                        (type.getDescriptor().
                                replace(")V", ")L" + method.getOwner() + ";"))
                        : TypeDescriptor.
                        getMethodType
                        (type.getDescriptor().
                                replace("(", "(" + refType.getDescriptor()));

        Handle newMethod = new Handle
                (Opcodes.H_INVOKESTATIC, newOwnerName,
                "_jr$dyn$" + dynamicCallCounter,
                callSiteDesc.getDescriptor(), false);

        // The counter makes names unique within this class: _jr$dyn$0, _jr$dyn$1 and so on.
        dynamicCallCounter++;

        // Replaces the handle inside the caller's array, so the same array is returned changed.
        args[1] = newMethod;

        MethodVisitor methodVisitor
                = classWriter.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
                newMethod.getName(),
                newMethod.getDesc(), null, null);
        MethodVisitor mv = methodVisitor;

        mv.visitCode();
        mv.visitLdcInsn(TypeDescriptor.getObjectType
                (method.getOwner()));
        // Constructors are looked up by owner and parameter types only, so no method name is
        // pushed.
        if (!isCtor) {
          mv.visitLdcInsn(method.getName());
        }
        TypeDescriptor[] arguments
                = TypeDescriptor.getMethodType
                (method.getDesc())
                .getArgumentTypes();

        if (arguments.length == 0) {
          mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
          BytecodeHelper.pushClassArray(mv, arguments);
        }
        if (!isCtor) {
          TypeDescriptor desc = TypeDescriptor.getMethodType
                  (method.getDesc());

          BytecodeEmitHelper.emitPushTypeOf(mv, desc.getReturnType());

          if(isStatic) {
            mv.visitInsn(Opcodes.ACONST_NULL);
          } else {
            mv.visitVarInsn(Opcodes.ALOAD, 0);
          }
        }
        if (arguments.length == 0) {
          mv.visitInsn(Opcodes.ACONST_NULL);
        } else {
          // Argument values are boxed using the call-site types of args[0], and the flag shows
          // whether local 0 holds a receiver.
          BytecodeHelper.boxArgumentsToObjectArray(mv,
                  type.getArgumentTypes(),
                  isStatic || isCtor);
        }
        // Constructors go through a reflective newInstance; every other kind goes through a
        // reflective invoke.
        if(isCtor) {
          ReflectionEmitter
                  .emitReflectNewInstance(mv);
        } else {
          ReflectionEmitter
                  .emitReflectInvoke(mv);
        }
        BytecodeEmitHelper.emitReturnType
                (mv, callSiteDesc.getReturnType());
        mv.visitMaxs(8, arguments.length * 2 + 1);
        mv.visitEnd();
        break;
    }
    return args;
  }

  @Override
  protected boolean needsDefaultConstructor
          () {
    return false;
  }

  @Override
  public boolean isAbstract(){
    return true;
  }
}
