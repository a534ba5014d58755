/*
 * Generates the bytecode that a reloadable method or constructor runs first, to decide whether to
 * run its own body or forward the call. emitInvokeGuard and emitMethodInvoke share the BEFORE and
 * AFTER labels. The guard jumps to BEFORE when forwarding is needed and otherwise falls through to
 * AFTER, where the original body starts. The forwarding block placed at BEFORE may jump back to
 * AFTER. The forwarding call goes either through an invokedynamic call site or through reflective
 * facade calls chosen by argument count. The reload checks branch on
 * RebelFlags.isEnvironmentCheck, and their boolean result tells the caller whether a jump was
 * emitted.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.StopWatch;

/**
 * Emits the guarding and forwarding code around method and constructor bodies.
 */
public class MethodCallEmitter 
{

  /**
   * Emits the check that jumps to {@code BEFORE} when the call has to be forwarded,
   * then marks {@code AFTER} and emits its frame.
   */
  public static void emitInvokeGuard(MethodVisitor em, MethodKind meth, String owner, String name, Label BEFORE, Label AFTER) {
    ClassReadUtil.readPlain(em);
    // Instance kinds ask the receiver through isCurrent and forward when it returns false; default
    // and private interface methods first view this as the versioned base type. Static methods
    // have no receiver, so they read the _jr$isRel flag from the owner's Class constant and
    // forward when it is set.
    switch(meth) {
      case DEFAULTINSTANCEMETHOD:
      case PRIVATEINTERFACEMETHOD:
        BytecodeEmitHelper.emitLoadThisAs(em, ClassSetHolder.VERSIONED_BASE_NAME);
        JrHookRefs.emitIsCurrent(em);
        em.visitJumpInsn(Opcodes.IFEQ, BEFORE);
        break;
      case INSTANCEMETHOD:
      case PRIVATEMETHOD:
        BytecodeEmitHelper.emitLoadThis(em);
        JrHookRefs.emitIsCurrent(em);
        em.visitJumpInsn(Opcodes.IFEQ, BEFORE);
        break;
      case STATICMETHOD:
        em.visitLdcInsn(TypeDescriptor.getObjectType(owner));
        em.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
        em.visitJumpInsn(Opcodes.IFNE, BEFORE);
        break;
      default:
        throw new IllegalStateException("unhandled method type " + meth);
    }

    // AFTER is reached both by falling through and by jumps from the forwarding block, which is
    // why the argument frame is emitted right after it.
    em.visitLabel(AFTER);
    FrameArgs.emitArgs(em, owner, meth == MethodKind.STATICMETHOD, name);
  }

  /**
   * Emits the forwarding invocation, through invokedynamic when available,
   * otherwise reflectively.
   *
   * @param version
   *          class version
   */
  public static void emitMethodInvoke(MethodVisitor em, MethodKind methodKind, String owner, String name, String desc, int access, Label BEFORE, Label AFTER, int version, boolean isEnum, boolean callSuper) {
    em.visitLabel(BEFORE);

    FrameArgs.emitArgs(em, owner, methodKind == MethodKind.STATICMETHOD, desc);

    ClassReadUtil.readPlain(em);
    // Instance and private methods first ask the facade for the forward target and may call it
    // directly or go back to AFTER; the other kinds only skip to AFTER, running the original body,
    // while forwarding is suspended.
    if(methodKind == MethodKind.INSTANCEMETHOD || methodKind == MethodKind.PRIVATEMETHOD ) {
      emitCheckedCast(em, methodKind, owner, name, desc, AFTER);
    } else {
      em.visitMethodInsn(Opcodes.INVOKESTATIC, "com/talnolio/jrebelbase/facade/Forward", "isForwardingSuspended", "()Z", false);
      em.visitJumpInsn(Opcodes.IFNE, AFTER);        
    }
    
    // The invokedynamic path needs a class version of at least Java 7, and an enum's values method
    // and callSuper calls always take the reflective path.
    if(RebelFlags.isIndyEnabled()
        && ClassVersionCheck.isJava7OrLater(version)
        && !(isEnum && "values".equals(name))
        && !callSuper ) {
      emitIndyInvoke(em, methodKind, owner, name, desc, access, AFTER);
    }
    else {
      emitReflectiveInvoke(em, methodKind, owner, name, desc, access, AFTER);
    }
  }

  private static void emitIndyInvoke(MethodVisitor em, MethodKind methodKind, String owner, String name, String desc, int access, Label AFTER) {
    TypeDescriptor retType = TypeDescriptor.getReturnType(desc);
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    
    String indyDesc;
    if(methodKind == MethodKind.STATICMETHOD) {
      indyDesc = desc;
    } else {
      em.visitVarInsn(Opcodes.ALOAD, 0);
      // Non-static call sites take the receiver as an explicit first parameter, so the owner type
      // is prepended: owner a/B with desc (I)V gives (La/B;I)V.
      indyDesc = "(" + TypeDescriptor.getObjectType(owner).getDescriptor() + desc.substring(1);
    }
    
    ClassReadUtil.readNoDebug(em);
    BytecodeHelper.loadArgumentsAndReturnNext(em, args, methodKind == MethodKind.STATICMETHOD);
    // The call site is named after the method and bootstrapped by ForwardCallSites.makeSite, which
    // gets the kind's integer as its extra static argument.
    em.visitInvokeDynamicInsn(
        name,  
        indyDesc,
        new Handle(Opcodes.H_INVOKESTATIC,
            com.talnolio.jrebelbase.facade.ForwardCallSites.class.getName().replace('.', '/'),
            "makeSite",
            "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;I)Ljava/lang/invoke/CallSite;",
            false),  
            methodKind.getClassVersion());  
    
    ClassReadUtil.readPlain(em);
    // The forwarded result is returned at once, so this path never reaches the original body.
    em.visitInsn(retType.getOpcode(Opcodes.IRETURN));
  }


  private static void emitReflectiveInvoke(MethodVisitor em, MethodKind methodType, String owner, String name, String desc, int access, Label AFTER) {
    TypeDescriptor retType = TypeDescriptor.getReturnType(desc);
    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(desc);
    
    // The stop watch times bytecode generation, not the emitted call, and the finally block stops
    // it even when an unhandled kind throws.
    StopWatch watch = PerfTimer.start("updMethod#reflect");
    try {
      ClassReadUtil.readPlain(em);
      
      // The facade call receives the owner class, the access flags and the receiver (null for
      // static methods), followed by the arguments.
      em.visitLdcInsn(TypeDescriptor.getObjectType(owner));
      BytecodeHelper.pushInt(em, access);
      
      switch(methodType) {
        case DEFAULTINSTANCEMETHOD: case PRIVATEINTERFACEMETHOD:
          BytecodeEmitHelper.emitLoadThisAs(em, ClassSetHolder.VERSIONED_BASE_NAME);
          break;
        case INSTANCEMETHOD:
        case PRIVATEMETHOD:
          BytecodeEmitHelper.emitLoadThis(em);
          break;            
        case STATICMETHOD:
          em.visitInsn(Opcodes.ACONST_NULL);
          break;
        default:
          throw new IllegalStateException("unhandled method type " + methodType);
      }
      
      // Up to three arguments go individually to a matching facade method, so (IJ)V uses
      // emitInvokeWithTwoParam; four or more are boxed into one Object array.
      if(args.length == 0) {
        ClassReadUtil.readNoDebug(em);
        ForwardFacadeCalls.emitInvokeWithNoParams(em);
      } else if(args.length == 1) {
        BytecodeHelper.loadArguments(em, args, methodType == MethodKind.STATICMETHOD);
        ClassReadUtil.readNoDebug(em);
        ForwardFacadeCalls.emitInvokeWithOneParam(em);
      } else if(args.length == 2) {
        BytecodeHelper.loadArguments(em, args, methodType == MethodKind.STATICMETHOD);
        ClassReadUtil.readNoDebug(em);
        ForwardFacadeCalls.emitInvokeWithTwoParam(em);
      } else if(args.length == 3) {
        BytecodeHelper.loadArguments(em, args, methodType == MethodKind.STATICMETHOD);
        ClassReadUtil.readNoDebug(em);
        ForwardFacadeCalls.emitInvokeWithThreeParam(em);
      } else {
        BytecodeHelper.boxArgumentsToObjectArray(em, args, methodType == MethodKind.STATICMETHOD);
        ClassReadUtil.readNoDebug(em);
        ForwardFacadeCalls.emitInvokeWithParams2(em);
      }
      
      ClassReadUtil.readPlain(em);
      BytecodeEmitHelper.emitReturnType(em, retType);
    } finally {
      watch.stop();
    }
  }

  
  /**
   * Calls the forward target directly when it is an instance of the owner,
   * jumps to {@code AFTER} when the target is {@code this} and otherwise falls through.
   */
  private static void emitCheckedCast(MethodVisitor em, MethodKind methodType, String owner, String name, String desc, Label AFTER) {
    Label _ELSE = new Label();
    Label _DONE = new Label();

    // The owner class and this go to the facade, which leaves the forward target on the stack;
    // each DUP keeps a copy for the next test.
    em.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    em.visitVarInsn(Opcodes.ALOAD, 0);
    ForwardFacadeCalls.emitDoForward(em);
    em.visitInsn(Opcodes.DUP);
    em.visitVarInsn(Opcodes.ALOAD, 0);
    // A target identical to this means no forwarding: the copy is popped at _DONE and control
    // jumps to AFTER, the original body.
    em.visitJumpInsn(Opcodes.IF_ACMPEQ, _DONE);

    em.visitInsn(Opcodes.DUP);
    em.visitTypeInsn(Opcodes.INSTANCEOF, owner);
    // A target that is not an instance of owner cannot be called virtually, so _ELSE pops it and
    // falls through to the caller's indy or reflective invoke.
    em.visitJumpInsn(Opcodes.IFEQ, _ELSE);
    BytecodeHelper.pushDebugName(em, owner);
    em.visitTypeInsn(Opcodes.CHECKCAST, owner);
    BytecodeHelper.loadArgumentsAndReturnNext(em, TypeDescriptor.getArgumentTypes(desc), false);
    
    ClassReadUtil.readNoCode(em);
    // The call is made on the target with the same arguments, and its result is returned with the
    // opcode that matches the return type.
    em.visitMethodInsn(Opcodes.INVOKEVIRTUAL, owner, name, desc, false);
    em.visitInsn(TypeDescriptor.getReturnType(desc).getOpcode(Opcodes.IRETURN));

    // Both join points have the method's arguments as locals and the single leftover forward
    // target on the stack, which is what the frames declare before the POP.
    Object[] locals = FrameArgs.buildArgs(owner, false, desc);
    em.visitLabel(_DONE); 
    em.visitFrame(Opcodes.F_NEW, locals.length, locals, 1, new Object[]{ClassSetHolder.OBJECT_NAME});
      em.visitInsn(Opcodes.POP); em.visitJumpInsn(Opcodes.GOTO, AFTER);
    em.visitLabel(_ELSE); 
    em.visitFrame(Opcodes.F_NEW, locals.length, locals, 1, new Object[]{ClassSetHolder.OBJECT_NAME});
      em.visitInsn(Opcodes.POP);
  }

  /**
   * Jumps to {@code OUT} when the owner class has been reloaded.
   * Returns {@code false} without emitting the check when the environment check is used.
   */
  public static boolean emitStaticRelCheck(MethodVisitor em, String owner, Label OUT) {    
    ClassReadUtil.readPlain(em);
    // With the environment check, emitInstanceRelCheck reads the status from the runtime class
    // instead, so nothing is emitted here and false tells the caller that no jump to OUT exists.
    if (RebelFlags.isEnvironmentCheck()) {
      return false;
    }
    em.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    em.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
    em.visitJumpInsn(Opcodes.IFNE, OUT);    
    return true;
  }

  
  /**
   * Redirects the constructor body to the forwarding facade.
   */
  public static boolean emitConstructorRedirect(MethodVisitor em, String desc, String owner, String async, int access, Label BEFORE) {
    ClassReadUtil.readPlain(em);
    em.visitLabel(BEFORE);
    
    Label AFTER = new Label();

    // In environment mode the redirect runs only when this is exactly of class owner; for an
    // instance of a subclass the code jumps to AFTER and returns.
    if (RebelFlags.isEnvironmentCheck()) { 
      FrameArgs.emitFrame(em,  FrameArgs.buildArgs(owner, false, desc), null);
  
      em.visitVarInsn(Opcodes.ALOAD, 0);
      em.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, "getClass", "()" + ClassSetHolder.CLASS_DESC, false);
      em.visitLdcInsn(TypeDescriptor.getObjectType(owner));
      em.visitJumpInsn(Opcodes.IF_ACMPNE, AFTER);
    } else { 
      {
        Object[] locals = FrameArgs.buildArgs(owner, false, desc);
        // Otherwise BEFORE is reached before any constructor has initialized this, so the frame
        // must mark slot 0 as uninitialized. Calling async's constructor with a null argument then
        // initializes this so that it can be passed to the facade.
        locals[0] = Opcodes.UNINITIALIZED_THIS;
        FrameArgs.emitFrame(em, locals, null); 
      }
  
      em.visitVarInsn(Opcodes.ALOAD, 0);
      em.visitInsn(Opcodes.ACONST_NULL);
        em.visitMethodInsn(Opcodes.INVOKESPECIAL,
            async,
            "<init>",
            ClassSetHolder.VERSIONED_BASE_CTOR_DESC, false);
    }


    em.visitLdcInsn(TypeDescriptor.getObjectType(owner));
    MetaEmitter.emitGetMeta(em);
    BytecodeHelper.pushInt(em, access);
    BytecodeEmitHelper.emitLoadThis(em);

    TypeDescriptor[] descs = TypeDescriptor.getArgumentTypes(desc);
    // Constructors use only three facade variants: no arguments, one argument loaded from slot 1,
    // or all arguments boxed into an array.
    if(descs.length == 0) {
      ClassReadUtil.readNoDebug(em);
      ForwardFacadeCalls.emitInvokeNewConstructorNoParams(em);
    } else if(descs.length == 1) {
      BytecodeHelper.loadArgument(em, descs[0], 1);
      ClassReadUtil.readNoDebug(em);
      ForwardFacadeCalls.emitInvokeNewConstructorOneParam(em);
    } else {
      BytecodeHelper.boxArgumentsToObjectArray(em, descs, false);
      ClassReadUtil.readNoDebug(em);
      ForwardFacadeCalls.emitInvokeNewConstructor(em);
    }

    // AFTER is a jump target only in environment mode, so only then does it need a frame.
    if (RebelFlags.isEnvironmentCheck()) {
      FrameArgs.emitFrame(em, FrameArgs.buildArgs(owner, false, desc), null);
    }

    em.visitLabel(AFTER);
    // Reaching this RETURN ends the constructor, so the original body is not run after a redirect.
    em.visitInsn(Opcodes.RETURN);
    return true;
  }

  /**
   * Jumps to {@code OUT} when the runtime class of {@code this} has been reloaded.
   * Only emitted when the environment check is used.
   */
  public static boolean emitInstanceRelCheck(MethodVisitor em, String owner, Label OUT) {
    
    // The flag is read from this.getClass(), so an instance of a subclass is judged by its own
    // class rather than by owner; without the environment check nothing is emitted and false is
    // returned.
    if (!RebelFlags.isEnvironmentCheck()) {
      return false;
    }
    
    ClassReadUtil.readPlain(em);
  
    em.visitVarInsn(Opcodes.ALOAD, 0);
    em.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, "getClass", "()" + ClassSetHolder.CLASS_DESC, false);
    em.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CLASS_NAME, "_jr$isRel", "Z");
    em.visitJumpInsn(Opcodes.IFNE, OUT);
    return true;
  }


}
