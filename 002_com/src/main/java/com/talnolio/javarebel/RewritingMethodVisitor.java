/*
 * Rewrites a method body's calls into changed classes and records the classes the body uses.
 * Method calls that ConflictRemapper maps become calls to generated conflict methods through
 * CallSiteRewriter, and a constructor call is followed by code that unpacks the returned Object[]
 * into the real constructor call. Invokedynamic takes one of three paths: JDK concat and record
 * bootstraps pass through, facade lambda bootstraps get remapped arguments and a registered
 * lambda, and all others are remapped or replaced by a static call. Types left unmapped in type,
 * array and constant instructions are tracked, so that an out-of-reach, reloaded package-private
 * class marks this class as changed.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.methodhandle.BootstrapArgs;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadSupport;

import java.util.HashSet;
import java.util.Set;

class RewritingMethodVisitor extends MethodVisitorBase {

	private final ConflictGenerator bridge;
	private final ConflictRemapper config;
	/**
	 * As passed by RewritingClassVisitor, name is the enclosing method's original name and
	 * descriptor its remapped descriptor.
	 */
	private final String descriptor;
	private final String name;

	public RewritingMethodVisitor(int access, String name, String desc,
			MethodVisitor mv, ConflictRemapper pm, ConflictGenerator pd) {
		super(mv, pm);
		this.bridge = pd;
		this.config = pm;
		this.name = name;
		this.descriptor = desc;
	}
	
	/**
	 * Last line number visited, stored with each registered lambda; it is 0 until a line entry is
	 * seen.
	 */
	private int line;

	@Override
	public void visitLineNumber(int line, Label start) {
		super.visitLineNumber(line, start);
		this.line = line;
	}

	@Override
	public void visitInvokeDynamicInsn(String name, String desc,
			Handle bsm, Object... bsmArgs) {
		if (bsm.getOwner().equals(ClassSetHolder.STRING_CONCAT_FACTORY_NAME)
				|| bsm.getOwner().equals("java/lang/runtime/ObjectMethods")) {
			// these JDK bootstraps are passed through unchanged
			super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		} else {
			if (bsm.getOwner().equals(com.talnolio.jrebelbase.facade.LambdaSupport.class.getName().replace('.', '/'))) {
				 rewriteFacadeCall(name, desc, bsm, bsmArgs);
			} else {
				rewriteInvokeDynamic(name, desc, bsm, bsmArgs);
			}
		}
	}

	private void rewriteFacadeCall(String name, String desc, Handle bsm, Object[] bsmArgs) {
		final String _bsmName = name;
		final String _bsmDesc = desc;
		TypeDescriptor calledMethodType;
		Handle newMethod;
		Handle oldMethod;
		TypeDescriptor implementedMethodType;
		TypeDescriptor closureType;
		
		closureType = TypeDescriptor.getMethodType(desc);

		// Facade bootstrap arguments 0 to 2 hold, in marked form, the called method type, the
		// implementation handle and the implemented type.
		calledMethodType = ClassRemapper.unmarkType((TypeDescriptor) bsmArgs[0]);
		oldMethod = ClassRemapper.unmarkMethod((Handle) bsmArgs[1]);
		implementedMethodType = ClassRemapper.unmarkType((TypeDescriptor) bsmArgs[2]);

		config.mapMethodName(config.getOriginalName(), name, desc);
		desc = config.mapMethodDesc(desc);
		
    	TypeDescriptor methodType = TypeDescriptor.getMethodType(desc);

    	// The called type is remapped only if remapping changed the closure descriptor, and it is
    	// remapped against the module of the closure's return type.
    	if (!(closureType.equals(methodType))) {
    		// remap the called method type against the changed closure class
        	String value = methodType.getReturnType().getInternalName();
        	MarkerContext module = ReloadSupport.lookupModule(methodType.getReturnType().getClassName());

        	ClassRemapper classRemapper = new ClassRemapper(value, module.getLoader());

			classRemapper.mapMethodName(value, _bsmName, _bsmDesc);
			
			calledMethodType = (TypeDescriptor) classRemapper.mapValue(calledMethodType);
		}
		
		NameSource ns = config.mapMember(oldMethod.getOwner(), oldMethod.getName(),
				oldMethod.getDesc(), oldMethod.getTag() == Opcodes.H_INVOKESTATIC, false);
		
		// An implementation method that maps to a conflict is rewritten as a patch call, and its
		// opcode is turned back into a handle kind; for example, INVOKESTATIC becomes
		// H_INVOKESTATIC.
		if (ns == null) {
			newMethod = (Handle) config.mapValue(oldMethod);
		} else {
			RewrittenCall rc = CallSiteRewriter.rewriteMethodCall(ns, oldMethod.getName(), CallSiteRewriter.toReloadOpcode(oldMethod.getTag()), 
	        		false, bridge, true);
			newMethod = new Handle(CallSiteRewriter.toOriginalOpcode(rc.getOpcode()), rc.getOwner(), rc.getName(), rc.getDescriptor(), rc.isInterfaceCall());
		}

		implementedMethodType = (TypeDescriptor) config.mapValue(implementedMethodType);

		String remappedClosureType = ClassRemapper.unmarkDescriptor(desc);
		
		// overwrite the bootstrap arguments with the remapped ones
		bsmArgs[0] = ClassRemapper.markType(calledMethodType);
		bsmArgs[1] = ClassRemapper.markMethod(newMethod);
		bsmArgs[2] = ClassRemapper.markType(implementedMethodType);

		ClassChange pd = bridge.getClassInfo();

		// Only lambdas inside a method of the changed class are registered. Each takes the next
		// conflictCount value as its index, which is also written into the last bootstrap
		// argument.
		if (pd.getMethods().findMember(this.name, this.descriptor) != null) {
			int cx = (bridge.conflictCount ++);
			bsmArgs[bsmArgs.length - 1] = cx;
			BootstrapArgs invokeDesc = LambdaSupport.parseBootstrap(bsm, bsmArgs);
			pd.getLambdas().register(cx, this.name, this.descriptor, line, _bsmName, desc,
					calledMethodType, oldMethod,
					newMethod, implementedMethodType, invokeDesc.markerInterfaces, invokeDesc.bridges);
		}
		// The instruction keeps the original name but uses the unmarked, remapped descriptor.
		super.visitInvokeDynamicInsn(name, remappedClosureType, bsm, bsmArgs);
	}
	
	private void rewriteInvokeDynamic(String name, String desc,
			Handle bsm, Object[] bsmArgs) {

 		ClassRemapper c = config;
		ClassRemapper classRemapper2 = c;
		String cl;
		String qname = bsm.getOwner();
		// desc is remapped by config for the call site. When the bootstrap owner itself maps to a
		// new class, desc is remapped again by a remapper for that class's module.
		String outerRemappedDesc = c.mapMethodDesc(desc);
		String bootstrapClassName = c.mapType(qname);

		cl = desc;
		if (!qname.equals(bootstrapClassName)) {
			String value = bootstrapClassName.replace('/', '.');

			MarkerContext module = ReloadSupport.lookupModule(value);
			classRemapper2 = new ClassRemapper(bootstrapClassName, module.getLoader());

			classRemapper2.mapMethodName(bootstrapClassName, name, desc);
			
			cl = classRemapper2.mapMethodDesc(desc);
		}

		// When the owner is unchanged, cl stays desc, so any change config makes to the descriptor
		// also takes the static-call path.
		if (!cl.equals(outerRemappedDesc)) {
			// the call-site type changed: emit a static call instead
			RewrittenCall rc = CallSiteRewriter.createInvokeDynamic(bridge, name, bsm, bsmArgs, outerRemappedDesc, cl);
			// Written straight to mv, bypassing this visitor's own handling.
			rc.emit(mv);
		} else {
		// Otherwise the bootstrap handle is mapped and marked, and each static argument is mapped
		// and unmarked.
		Handle remappedBsm = ClassRemapper.markMethod((Handle) classRemapper2.mapValue(bsm));
		for(int index = 0;index< bsmArgs.length;index ++){
			bsmArgs[index] = ClassRemapper.unmarkObject(classRemapper2.mapValue(bsmArgs[index]));
		}
		super.visitInvokeDynamicInsn(name, desc, remappedBsm, bsmArgs);
		}
	}
	
	@Override
	public void visitMethodInsn(int opcode, String owner, String name,
			String desc, boolean itf) {
		// The last flag is set only for invokespecial calls that are not constructor calls.
		NameSource ns = config.mapMember(owner, name, desc, opcode == Opcodes.INVOKESTATIC,
				opcode == Opcodes.INVOKESPECIAL && !"<init>".equals(name));

		if (ns == null) { // no magic in call
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			return;
		}

		RewrittenCall rc = CallSiteRewriter.rewriteMethodCall(ns, name, opcode, itf, bridge, false);
		if (rc == null) {
			// Emitted directly on mv using the descriptor from the mapped member.
			mv.visitMethodInsn(opcode, owner, name, ns.getDescriptor(), itf);
			return;
		}
		rc.emit(mv);
		
		// After a rewritten constructor call, the helper's Object[] sits on top of the stack above
		// a value called recv here; the code below unpacks the array into a real constructor call.
		if ("<init>".equals(name)) {
			// Do extra stuff with constructor
			boolean differentClasses = !ns.getSourceName().equals(ns.getOwner());
			// If the source differs from the owner, NEW, DUP_X1 and SWAP turn [recv, arr] into
			// [recv, S, S, arr], where S is a new source-class object.
			if (differentClasses) {
				this.trackClass(ns.getOwner());
				mv.visitTypeInsn(Opcodes.NEW, ns.getSourceName());
				mv.visitInsn(Opcodes.DUP_X1);
				mv.visitInsn(Opcodes.SWAP);
			}
			// Perform the actual constructor call
			emitArgumentBoxing(mv, ns.getDescriptor());
			mv.visitMethodInsn(opcode, ns.getSourceName(), name, ns.getDescriptor(), false);
			// The stack is now [recv, S]. SWAP, DUP_X1 and ACONST_NULL give [recv, S, recv, null],
			// so the owner's constructor initializes recv with null and leaves [recv, S]. The last
			// SWAP puts recv on top before emitShare and the closing POP.
			if (differentClasses) {
				mv.visitInsn(Opcodes.SWAP);
				mv.visitInsn(Opcodes.DUP_X1);
				mv.visitInsn(Opcodes.ACONST_NULL);
				mv.visitMethodInsn(Opcodes.INVOKESPECIAL, ns.getOwner(),
						name, ClassSetHolder.VERSIONED_BASE_CTOR_DESC, false);
				mv.visitInsn(Opcodes.SWAP);
				SharedLockEmitter.emitShare(mv);
				mv.visitInsn(Opcodes.POP);
			}
		}
	}

	/**
	 * Arrays are reduced to their element type, and primitives are ignored.
	 */
	private void trackType(TypeDescriptor type) {
		// array
		if (type.getSort() == TypeDescriptor.ARRAY)
			type = type.getElementType();
		// object
		if (type.getSort() != TypeDescriptor.OBJECT)
			return;
		trackClass(type.getInternalName());
	}

	/**
	 * Classes already checked in this method, so each one is looked up at most once.
	 */
	private final Set<String> checkedClasses = new HashSet<String>();

	@SuppressWarnings("rawtypes")
	private void trackClass(String cls) {
		if (!checkedClasses.add(cls)) {
			return;
		}
		// Skipped: the class being rewritten, excluded names on either side, and versioned names.
		if (config.getOriginalName().equals(cls) || NameUtil.isExcludedName(config.getOriginalName())
				|| NameUtil.isExcludedName(cls)
				|| NameUtil.isVersionedName(cls)) {
			return;
		}
		final Class current = config.getLoaderInfo().loadClass(cls);
		// Only a loaded, reloaded, package-private class that is not visible from this class's
		// loader marks this class as changed, so that it is flipped on the next reload.
		if (current != null && VmAccess.isReloaded(current)
				&& AccessFlags.isPackagePrivate(current.getModifiers())) {
			if (!isReloadable(current)) {
				ReloadSupport.markClassChanged(config.getOriginalName(),
						config.getLoaderInfo().getClassLoader());
			}
		}
	}

	/**
	 * True when current is in the same package as the class being rewritten, under that class's
	 * loader.
	 */
	private boolean isReloadable(final Class<?> current) {
		return ClassUtil.isSamePackageAsClass(current, config.getOriginalName(),
				config.getLoaderInfo().getClassLoader());
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		final String s = remapper.mapType(type);
		mv.visitTypeInsn(opcode, s);
		// Only types the remapper left unchanged are tracked.
		if (s.equals(type)) {
			trackClass(s);
		}
	}

	@Override
	public void visitMultiANewArrayInsn(String desc, int dims) {
		String dest = remapper.mapDesc(desc);
		mv.visitMultiANewArrayInsn(dest, dims);
		// As in visitTypeInsn, only an unchanged descriptor is tracked, by its element type.
		if (dest.equals(desc)) {
			trackType(TypeDescriptor.getType(dest));
		}
	}

	/* Tracks class constants that were not remapped */
	@Override
	public void visitLdcInsn(Object cst) {
		final Object s = remapper.mapValue(cst);
		mv.visitLdcInsn(s);
		if ((s instanceof TypeDescriptor)
				&& s.equals(cst)) {
			// not rewritten
			trackType((TypeDescriptor) s);
		}
	}

	/**
	 * Unpacks the Object[] on top of the stack into the arguments of desc, keeping the array on
	 * top after each step and popping it at the end. Example for (IJ)V: element 0 is unboxed to an
	 * int and swapped below the array; element 1 is unboxed to a long, and DUP2_X1 with POP2 moves
	 * its two slots below the array.
	 */
	private void emitArgumentBoxing(MethodVisitor to, String desc) {
		TypeDescriptor[] atypes = TypeDescriptor.getArgumentTypes(desc);
		for (int i = 0; i < atypes.length; i++) {
			TypeDescriptor at = atypes[i];

			to.visitInsn(Opcodes.DUP);
			BytecodeHelper.pushInt(to, i); // index
			to.visitInsn(Opcodes.AALOAD);	// AALOAD (obj[i])

			// A one-character descriptor marks a primitive.
			if (at.getDescriptor().length() == 1) {
				/* Primitive (boxed) value */
				PrimitiveType d = PrimitiveType.valueOf(at.getDescriptor());
				d.emitUnbox(to);
				if (d.getSlotSize() == 1) {
					to.visitInsn(Opcodes.SWAP);
				} else {
					to.visitInsn(Opcodes.DUP2_X1);
					to.visitInsn(Opcodes.POP2);
				}

			} else {
				/* Complex type, cast needed */
				String outerName = ReloadSupport.stripMarker(at.getInternalName());
				// Types from a reloadable module group are cast through CastHelper; all others get
				// a plain CHECKCAST.
				if (config.getLoaderInfo().findModuleGroup(outerName) != null) {
					CastHelper.emitCast(to, at, 
							config.getLoaderInfo().getClassLoader(), config.getOriginalName());
				} else {
					BytecodeHelper.pushDebugName(to, at.getInternalName());
					to.visitTypeInsn(Opcodes.CHECKCAST, at.getInternalName());
				}
				to.visitInsn(Opcodes.SWAP);
			}
		}
		to.visitInsn(Opcodes.POP);
	}
}
