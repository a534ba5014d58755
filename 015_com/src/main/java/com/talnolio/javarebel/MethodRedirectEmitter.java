/*
 * Generates the bytecode that sends a call to reloaded code. emitMethodRedirect goes at the start
 * of a method and emits a check that jumps to a reload label. emitRedirect goes at the end and
 * places that label, followed by a redirect through invokedynamic or through reflection that
 * either returns the redirected result or jumps back to the original body. The remaining public
 * methods emit similar guards for constructors, runtime class checks and returns, and they report
 * whether a guard was emitted.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ForwardCallSites;
import org.zeroturnaround.javarebel.StopWatch;

public class MethodRedirectEmitter {

    public static void emitMethodRedirect(MethodVisitor mv, RedirectMethodKind kind, String className, String descriptor,
      Label reloadLabel, Label skipLabel) {
        ReflectionCallRewriter.pushMarker(mv);

        if (RebelFlags.isDebugSync())
            ReloadHooks.emitReloadPendingChanges(mv);

        // Instance kinds test whether the receiver is current and branch when the test yields
        // zero. The static kind instead reads the boolean _jr$isRel field from the Class constant
        // and branches when it is set.
        switch (kind) {
        case DEFAULTINSTANCEMETHOD:
        case PRIVATEINTERFACEMETHOD: {
            // Interface kinds cast this to the versioned-object type before the check, where plain
            // instance kinds push this unchanged.
            BytecodeEmitter.castThis(mv, KnownNames.VERSIONED_OBJECT_INTERNAL);
            JrStubInvokers.emitIsCurrent(mv);
			mv.visitJumpInsn(153, reloadLabel);
			break;
        }
		case INSTANCEMETHOD:
		case PRIVATEMETHOD: {
			BytecodeEmitter.pushThis(mv);
			JrStubInvokers.emitIsCurrent(mv);
			mv.visitJumpInsn(153, reloadLabel);
			break;
		}
		case STATICMETHOD: {
			mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
	        mv.visitFieldInsn(180, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
	        mv.visitJumpInsn(154, reloadLabel);
			break;
       }
       default:
    	   throw new IllegalStateException("unhandled method type " + kind);
       }
        

        // skipLabel follows the check directly, so a current object falls through into the
        // original method body, and the frame written here describes that entry state.
        mv.visitLabel(skipLabel);
        FrameUtil.pushFrameWithFlag(mv, className, kind == RedirectMethodKind.STATICMETHOD, descriptor);
    }

	// emits the reload branch: invokedynamic based for class version 51 and later when supported, reflective otherwise
    public static void emitRedirect(MethodVisitor mv, RedirectMethodKind kind, String className, String targetName,
      String descriptor, int access, Label reloadLabel, Label done, int version) {
    	
		mv.visitLabel(reloadLabel);
		FrameUtil.pushFrameWithFlag(mv, className, kind == RedirectMethodKind.STATICMETHOD, descriptor);
		// The mask keeps the low 16 bits of the version. For example, 52 gives 52 >= 51, so the
		// indy path is taken when the indy flag is on, and 50 always takes the reflective path.
		boolean useNonReflectiveRel = RebelFlags.isIndyEnabled() && (version & 0xFFFF) >= 51;
		ReflectionCallRewriter.pushMarker(mv);
		if (useNonReflectiveRel) {
       	 	emitIndyRedirect(mv, kind, className, targetName, descriptor, access, done);
		} else {
	        emitReflectiveRedirect(mv, kind, className, targetName, descriptor, access, done);
		}
    }
    
    // invokedynamic based redirect
    private static void emitIndyRedirect(MethodVisitor mv, RedirectMethodKind kind, String className, String targetName,
        String descriptor, int access, Label done) {

        // Return and argument types are read before the descriptor gets a receiver prepended
        // below, so argumentTypes holds only the declared parameters.
        TypeDescriptor returnType = TypeDescriptor.getReturnType(descriptor);
        TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(descriptor);

        if (kind != RedirectMethodKind.STATICMETHOD) {
        	// add this
            mv.visitVarInsn(25, 0);
            // Prepends the owner as the first parameter type, so with class a/B, (I)V becomes
            // (La/B;I)V, matching the this pushed just above.
            descriptor = "(L" + TypeDescriptor.getObjectType(className).getInternalName() + ";" + descriptor.substring(1);
        }

        ReflectionCallRewriter.loadArguments(mv, argumentTypes, kind == RedirectMethodKind.STATICMETHOD);
        // The call site is named after the target method and is bootstrapped by
        // ForwardCallSites.makeSite, which receives the kind's code as its extra int argument.
        mv.visitInvokeDynamicInsn(
        targetName,
        descriptor,
        new Handle(6, ForwardCallSites.class.getName().replace('.', '/'),
        "makeSite",
        "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;I)Ljava/lang/invoke/CallSite;",
        false), kind.getCode());
        
        // Returns the call's result directly with the return opcode adjusted to the return type,
        // so control never reaches done on this path.
        mv.visitInsn(returnType.getOpcode(172));
    }

    // reflection based redirect
    private static void emitReflectiveRedirect(MethodVisitor mv, RedirectMethodKind kind, String className, String targetName,
        String descriptor, int access, Label done) {

        TypeDescriptor returnType = TypeDescriptor.getReturnType(descriptor);
        TypeDescriptor[] argumentTypes = TypeDescriptor.getArgumentTypes(descriptor);

        // Times how long generating this block takes, not how long the generated code runs; the
        // finally block stops the timer even when an unhandled kind throws.
        StopWatch sw = PerfTimer.start("updMethod#reflect");
        try {

            Label skip = new Label();
            // The default-instance kind skips the direct-call guard, and emitRelGuardedCall also
            // returns at once for private interface methods, so only static and plain or private
            // instance kinds get it.
            if(kind != RedirectMethodKind.DEFAULTINSTANCEMETHOD) {
                emitRelGuardedCall(mv, kind, className, targetName, descriptor, skip);
            }

			ReflectionCallRewriter.pushMarker(mv);
			mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
            MetaHelper.emitGetMeta(mv);
			// The stack now holds the class, its meta and the access flags, and the switch adds
			// the receiver, which is null for static methods.
			ReflectionCallRewriter.pushInt(mv, access);

            switch (kind) {
            case DEFAULTINSTANCEMETHOD:
            case PRIVATEINTERFACEMETHOD: {
                BytecodeEmitter.castThis(mv, KnownNames.VERSIONED_OBJECT_INTERNAL);
            	break;
            }
            case INSTANCEMETHOD:
            case PRIVATEMETHOD: {
                BytecodeEmitter.pushThis(mv);
                break;
            }
            case STATICMETHOD: {
                mv.visitInsn(1);
                break;
            }
            default:
                throw new IllegalStateException("unhandled method type " + kind);
            }

            // The argument count picks the call shape: none, a single argument loaded as is, or
            // all arguments boxed into an array with a class array. The name, parameter classes
            // and return class follow in that order.
            if (argumentTypes.length == 0) {
                BytecodeEmitter.pushString(mv, targetName);
                ReflectionCallRewriter.pushClassOrVoid(mv, returnType);
    			ReflectionCallRewriter.pushCallMarker(mv);
                ArrayOps.emitNoArgCall(mv);
            }
            else if (argumentTypes.length == 1) {
                // The single argument sits in slot 0 for static methods and in slot 1 otherwise,
                // because slot 0 holds this.
                ReflectionCallRewriter.loadArgument(mv, argumentTypes[0], kind == RedirectMethodKind.STATICMETHOD ? 0 : 1);
                BytecodeEmitter.pushString(mv, targetName);
                ReflectionCallRewriter.pushClassOrVoid(mv, argumentTypes[0]);
                ReflectionCallRewriter.pushClassOrVoid(mv, returnType);
    			ReflectionCallRewriter.pushCallMarker(mv);
                ArrayOps.emitSingleArgCall(mv);
            }
            else {
                ReflectionCallRewriter.boxArgumentsToArray(mv, argumentTypes, kind == RedirectMethodKind.STATICMETHOD);
                BytecodeEmitter.pushString(mv, targetName);
                ReflectionCallRewriter.pushClassArray(mv, argumentTypes);
                ReflectionCallRewriter.pushClassOrVoid(mv, returnType);
    			ReflectionCallRewriter.pushCallMarker(mv);
                ArrayOps.emitArrayArgCall(mv);
            }

            // now fetch the value and
            ReflectionCallRewriter.pushMarker(mv);
            // The result is duplicated so that one copy is stored while the other stays for the
            // value and type conversion that follows.
            mv.visitInsn(89);

            ArrayOps.emitStoreResult(mv);

            ObjectPusher.pushValue(mv, skip);
            ObjectPusher.pushType(mv, returnType);

            // skip is also reached from emitRelGuardedCall when the target is this instance, and
            // in both cases exactly one Object is on the stack, which is what the frame below
            // declares.
            mv.visitLabel(skip);

            // construct and emit frame local args manually
            Object[] locals = FrameUtil.buildFrameArgs(className, kind == RedirectMethodKind.STATICMETHOD, descriptor);
            Object[] stack = { "java/lang/Object" };

            // Writes an uncompressed full frame with the locals rebuilt from the descriptor and
            // one Object on the stack. The Object is popped before jumping back to done.
            mv.visitFrame(-1, locals.length, locals, stack.length, stack);

            mv.visitInsn(87);
            mv.visitJumpInsn(167, done);
        } finally {
            sw.stop();
        }
    }


	private static void emitRelGuardedCall(MethodVisitor mv, RedirectMethodKind kind, String className, String targetName,
			String descriptor, Label skip) {
		
		// Interface-based kinds have no direct-call form here, so nothing is emitted for them.
		if(kind == RedirectMethodKind.DEFAULTINSTANCEMETHOD || kind == RedirectMethodKind.PRIVATEINTERFACEMETHOD) {
		    return;
		}
		
		
		Label defaultMethod = new Label();
		Label afterDefaultCall = new Label();
		
		mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
	    mv.visitFieldInsn(180, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
	    // If the class is flagged as reloaded, everything below is bypassed and control goes to
	    // defaultMethod, which leads into the reflective path that follows.
	    mv.visitJumpInsn(154, defaultMethod);
	    
	    if(kind == RedirectMethodKind.INSTANCEMETHOD || kind == RedirectMethodKind.PRIVATEMETHOD) {
			mv.visitVarInsn(25, 0);
			// Whatever value emitPopTarget leaves is duplicated so that one copy survives each of
			// the two tests below.
			StackPopHelper.emitPopTarget(mv);
			mv.visitInsn(89);
			
			// the target is this instance itself
			mv.visitVarInsn(25, 0);
			// When that value is this itself, control jumps to skip with one copy left on the
			// stack, and from there the caller's code pops it and resumes the original body.
			mv.visitJumpInsn(165, skip);
			
			mv.visitInsn(89);
			// instanceof it
			mv.visitTypeInsn(193, className);
			// A value that is not an instance of the class goes to afterDefaultCall, where it is
			// popped and the reflective path runs.
			mv.visitJumpInsn(153, afterDefaultCall);
			
			ReflectionCallRewriter.pushCastMarker(mv, className);
			mv.visitTypeInsn(192, className);
	    }
	    ReflectionCallRewriter.loadArguments(mv, TypeDescriptor.getArgumentTypes(descriptor), kind == RedirectMethodKind.STATICMETHOD);
	    ReflectionCallRewriter.pushInvokeMarker(mv);
	    // The target is called directly, with a static call for static methods and a virtual call
	    // on the cast value otherwise, and its result is returned at once.
	    mv.visitMethodInsn(
	    kind == RedirectMethodKind.STATICMETHOD ? 184 : 182, className, targetName, descriptor, false);
	    mv.visitInsn(TypeDescriptor.getReturnType(descriptor).getOpcode(172));

		mv.visitLabel(afterDefaultCall);
		
        Object[] locals = FrameUtil.buildFrameArgs(className, kind == RedirectMethodKind.STATICMETHOD, descriptor);

         // afterDefaultCall is entered with one Object on the stack, so the frame declares it and
         // the next instruction pops it.
         mv.visitFrame(-1, locals.length, locals, 1, new Object[] { KnownNames.OBJECT_INTERNAL });
         mv.visitInsn(87);
         
		mv.visitLabel(defaultMethod);
        FrameUtil.pushFrameWithFlag(mv, className, kind == RedirectMethodKind.STATICMETHOD, descriptor);
		return;
	}


	// jump to skipLabel if the class's _jr$isRel flag is set
    public static boolean emitIsRelJump(MethodVisitor mv, String className, Label skipLabel) {

		ReflectionCallRewriter.pushMarker(mv);

    	if (RebelFlags.isDebugSync())
    		ReloadHooks.emitReloadPendingChanges(mv);

    	// When the environment check flag is on, only the marker and the optional sync hook are
    	// emitted, and false tells the caller that no jump to skipLabel exists.
    	if (RebelFlags.isEnvironmentCheck()) {
    		return false;
    	} else {
	        mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
	        mv.visitFieldInsn(180, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
	        mv.visitJumpInsn(154, skipLabel);
	        return true;
        }
    }

	public static boolean emitNewInstanceRedirect(MethodVisitor mv, String descriptor, String targetClass, 
	        String targetMethodOwner,
	        FieldInfo target, Label skipLabel) {

	    ReflectionCallRewriter.pushMarker(mv);
	    
	    // skipLabel is placed at the start, so callers that jumped here land on this constructor
	    // redirect.
	    mv.visitLabel(skipLabel);
	    
	    Label construct = new Label();
	    
	    // With the environment check on, this is already initialized and the code compares its
	    // exact runtime class with the target class, returning at once on a mismatch. Otherwise
	    // this starts uninitialized and is initialized through the owner's constructor that takes
	    // a versioned object, given null.
	    if(RebelFlags.isEnvironmentCheck()) {
	        Object[] locals = FrameUtil.buildFrameArgs(targetClass, false, descriptor);
	        mv.visitFrame(-1, locals.length, locals,  0, EmptyArrays.EMPTY);
	        mv.visitVarInsn(25, 0);
	        mv.visitMethodInsn(182, KnownNames.OBJECT_INTERNAL, "getClass",
	                "()" + KnownNames.CLASS_DESC, false);
	        mv.visitLdcInsn(TypeDescriptor.getObjectType(targetClass));
	        mv.visitJumpInsn(166, construct);
	    } else {
            Object[] locals = FrameUtil.buildFrameArgs(targetClass, false, descriptor);
            // Slot 0 is marked uninitialized because no constructor has run on this yet.
            locals[0] = ClassTransformer.UNINITIALIZED_THIS;
            mv.visitFrame(-1, locals.length, locals,  0, EmptyArrays.EMPTY);
	        mv.visitVarInsn(25, 0);
	        mv.visitInsn(1);
	        mv.visitMethodInsn(183, targetMethodOwner, "<init>",
	                "(" + KnownNames.VERSIONED_OBJECT_DESC + ")V", false);

	    }

	    // Every mode then pushes the class, its meta, the target's flags and this, followed by the
	    // arguments shaped by count just as in the reflective method redirect.
	    mv.visitLdcInsn(TypeDescriptor.getObjectType(targetClass));
	    MetaHelper.emitGetMeta(mv);
        ReflectionCallRewriter.pushInt(mv, target.flags);
        BytecodeEmitter.pushThis(mv);
  	    
	    TypeDescriptor[] args = TypeDescriptor.getArgumentTypes(descriptor);
	    if (args.length == 0) {
	    	ReflectionCallRewriter.pushCallMarker(mv);
	    	ArrayOps.emitNewNoArg(mv);
	    }
        else if (args.length == 1) {
            // The single argument is read from slot 1 because slot 0 holds the object being
            // constructed.
            ReflectionCallRewriter.loadArgument(mv, args[0], 1);
        	ReflectionCallRewriter.pushClassOrVoid(mv, args[0]);
        	ReflectionCallRewriter.pushCallMarker(mv);
        	ArrayOps.emitNewSingleArg(mv);
        }
        else {
            ReflectionCallRewriter.boxArgumentsToArray(mv, args, false);
            ReflectionCallRewriter.pushClassArray(mv, args);
            ReflectionCallRewriter.pushCallMarker(mv);
            ArrayOps.emitNewArrayArg(mv);
        }
	    // construct is a jump target only in the environment-check mode, so a frame is written
	    // before it only in that mode.
	    if(RebelFlags.isEnvironmentCheck()) {
	        Object[] locals = FrameUtil.buildFrameArgs(targetClass, false, descriptor);
	        mv.visitFrame(-1, locals.length, locals,  0, EmptyArrays.EMPTY);
	    }
	    mv.visitLabel(construct);
	    mv.visitInsn(177);
	    
	    // Always reports true, since in both modes the redirect is emitted and ends in a return.
	    return true;
	}

	public static boolean emitGetClassIsRel(MethodVisitor mv, String className, Label skipLabel) {

		// Reads _jr$isRel from this.getClass(), the runtime class, rather than from a class
		// constant, and emits nothing when the environment check is off.
		if (RebelFlags.isEnvironmentCheck()) {
			ReflectionCallRewriter.pushMarker(mv);
	        mv.visitVarInsn(25, 0);
	        mv.visitMethodInsn(182, KnownNames.OBJECT_INTERNAL, "getClass", "()" + KnownNames.CLASS_DESC, false);
	        mv.visitFieldInsn(180, KnownNames.CLASS_INTERNAL, "_jr$isRel", "Z");
	        mv.visitJumpInsn(154, skipLabel);
			return true;
		}

		return false;
	}

	
	public static boolean emitReturnGuard(MethodVisitor mv, String className, String descriptor, boolean clone) {

		// Returns from the method when emitReturnCheck on this and the class yields nonzero, and
		// otherwise continues at the label after the guard.
		if (RebelFlags.isEnvironmentCheck()) {
			ReflectionCallRewriter.pushMarker(mv);
			Label whatever = new Label();
			mv.visitVarInsn(25, 0);
			mv.visitLdcInsn(TypeDescriptor.getObjectType(className));
			ArrayOps.emitReturnCheck(mv);
			mv.visitJumpInsn(153, whatever);
			mv.visitInsn(177);

			// The frame before the fall-through label is written only when clone is set.
			if(clone) {
		        Object[] frameLocal = FrameUtil.buildFrameArgs(className, false , descriptor);
		         mv.visitFrame(-1, frameLocal.length, frameLocal,  0, EmptyArrays.EMPTY);
            }
			
			mv.visitLabel(whatever);
			return true;
		}

		return false;
	}


}
