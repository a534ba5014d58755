package com.talnolio.javarebel;

import com.talnolio.jrebelbase.VmAccess;
import com.talnolio.jrebelbase.methodhandle.LambdaArgs;
import com.talnolio.jrebelbase.methodhandle.LambdaSupport;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadController;

import java.util.HashSet;
import java.util.Set;

/**
 * Rewrites method calls and invokedynamic instructions whose targets have conflicts.
 */
class CallRewritingVisitor extends MethodVisitorBase {

	private final ConflictMethodGenerator generator;
	private final ConflictAwareRemapper settings;
	private final String sourceDesc, sourceName;
	/**
	 * The last line seen, recorded with each registered lambda.
	 */
	private int lineNumber;

	/**
	 * Initializer.
	 *
	 * @param access the original access parameters of the wrapped method
	 * @param sourceName the original name of the method
	 * @param sourceDesc the original descriptor of the method
	 * @param mv the parent visitor in the chain
	 * @param settings remapping settings
	 * @param generator the conflict method generator for generating reflection-based calls
	 */
	public CallRewritingVisitor(int access, String sourceName, String sourceDesc, MethodVisitor mv, ConflictAwareRemapper settings, ConflictMethodGenerator generator) {
		super(mv, settings);

		this.generator = generator;
		this.settings = settings;
		this.sourceName = sourceName;
		this.sourceDesc = sourceDesc;
	}

	@Override
	public void visitLineNumber(int line, Label label) {
		super.visitLineNumber(line, label);
		lineNumber = line;
	}

	@Override public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
		// These bootstrap methods are passed through unchanged
		if (bsm.getOwner().equals(ClassNames.DISPATCH_BOOTSTRAP)
		    || bsm.getOwner().equals("java/lang/runtime/ObjectMethods")) {
			super.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
		}
		else if (bsm.getOwner().equals(com.talnolio.jrebelbase.facade.LambdaBootstrap.class.getName().replace('.', '/'))
			&& (bsm.getName().equals("metafactory") || bsm.getName().equals("altMetafactory"))) {
			rewriteBootstrapCall(name, desc, bsm, bsmArgs);
		}
		else {
			rewriteHandleCall(name, desc, bsm, bsmArgs);
		}
	}

	/**
	 * Rewrites a metafactory call. It remaps the call site and the three leading bootstrap
	 * arguments, swaps in a generated method when the implementation has a conflict, and registers
	 * the lambda.
	 */
	private void rewriteBootstrapCall(String name, String desc, Handle bsm, Object[] bsmArgs) {
		String origName = name, origDesc = desc;

		// First argument: the functional interface method type
		JavaType methodType = BaseRemapper.unwrapType((JavaType) bsmArgs[0]);

		// Second argument: the implementation method handle
		Handle implMethod = BaseRemapper.unwrapHandle((Handle) bsmArgs[1]);
		Handle conflictMethod = implMethod;

		// Third argument: the instantiated method type
		JavaType lambdaType = BaseRemapper.unwrapType((JavaType) bsmArgs[2]);

		// Remap the call site descriptor
		String ownerName = settings.getClassName();
		ownerName = settings.mapMethodName(ownerName, name, origDesc);
		desc = settings.mapMethodDesc(origDesc);

		// When the functional interface type changed, remap the method type in its context
		JavaType remapType = JavaType.getReturnType(origDesc), target = JavaType.getReturnType(desc);
		// The call site's return type is the functional interface; if mapping changed it, the
		// method type is remapped in that interface's module.
		if (!remapType.equals(target)) {
			ownerName = target.getInternalName();
			ReloadModule module = ReloadController.findModuleByName(target.getClassName());

			BaseRemapper remap = new BaseRemapper(ownerName, module.getContainer());
			remap.mapMethodName(ownerName, name, origDesc);
			methodType = (JavaType) remap.mapValue(methodType);
		}

		// Check whether the implementation method has a conflict (handle kind 6 is static)
		ConflictInfo conflictInfo = settings.findConflict(conflictMethod.getOwner(), conflictMethod.getName(), conflictMethod.getDesc(), conflictMethod.getTag() == 6, false);

		if (conflictInfo == null) {
			conflictMethod = (Handle) settings.mapValue(conflictMethod);
		}
		else {
			// With bootstrapMethod true, createInvokeSite always takes the helper path and returns
			// a MethodInsnSpec. Its opcode, 184 or 183, becomes handle kind 6 or 7.
			ConflictEmitter emitter = ConflictSiteFactory.createInvokeSite(conflictInfo, conflictMethod.getName(), ConflictSiteFactory.toHandleOpcode(conflictMethod.getTag()), false, generator, true);
			if (emitter instanceof MethodInsnSpec) {
				MethodInsnSpec iSpec = (MethodInsnSpec) emitter;
				// Pass on reference to the generated method
				conflictMethod = new Handle(ConflictSiteFactory.toHandleKind(iSpec.getOpcode()), iSpec.getOwner(), iSpec.getName(), iSpec.getDescriptor(), iSpec.getInterfaceFlag());
			}
		}

		lambdaType = (JavaType) settings.mapValue(lambdaType);

		// Remap bootstrap desc
		String bootstrapDesc = BaseRemapper.unwrapDescriptor(desc);

		// Fill lambda supported arguments
		bsmArgs[0] = BaseRemapper.wrapType(methodType);
		bsmArgs[1] = BaseRemapper.wrapHandle(conflictMethod);
		bsmArgs[2] = BaseRemapper.wrapType(lambdaType);

		// Register the lambda when the enclosing method is known to the class
		ClassContext context = generator.getClassInfo();

		// Only lambdas in methods found in the method index get an id. The id comes from the
		// class-wide counter and overwrites the last bootstrap argument.
		if (context.getMethodIndex().find(sourceName, com.talnolio.reload.MethodKeys.INSTANCE.toKey(sourceDesc)) != null) {
			int lambdaId = generator.conflictCount++;
			bsmArgs[bsmArgs.length - 1] = lambdaId;

			LambdaArgs lambdaArgs = LambdaSupport.parseLambdaArgs(bsm, bsmArgs);
			context.getLambdaRegistry().register(lambdaId, sourceName, sourceDesc, lineNumber, origName, desc, methodType, implMethod, conflictMethod, lambdaType, lambdaArgs.markers, lambdaArgs.bridges);
		}

		// The original name is kept; only the descriptor is remapped.
		super.visitInvokeDynamicInsn(name, bootstrapDesc, bsm, bsmArgs);

	}

	/**
	 * Handles all other bootstrap methods. The descriptor is mapped in this class's context and,
	 * when the bootstrap owner is remapped, in the owner's as well. A mismatch routes the call
	 * through a generated static method.
	 */
	private void rewriteHandleCall(String name, String desc, Handle bsm, Object[] bsmArgs) {

		@SuppressWarnings("hiding")
		BaseRemapper settings = this.settings;
		final String unmappedDesc = desc;

		String mappedDesc = settings.mapMethodDesc(desc);
		String mappedOwner = settings.mapType(bsm.getOwner());

		if (!bsm.getOwner().equals(mappedOwner)) {
			// The bootstrap owner is remapped: remap the descriptor in its own context
			ReloadModule module = ReloadController.findModuleByName(mappedOwner.replace('/', '.'));
			// From here on, settings is the owner's remapper, and it also maps the handle and
			// arguments below.
			settings = new BaseRemapper(mappedOwner, module.getContainer());
			settings.mapMethodName(mappedOwner, name, desc);
			desc = settings.mapMethodDesc(desc);
		}

		// The generated call is written straight to mv, bypassing this visitor's own mapping.
		if (!desc.equals(mappedDesc)) {
			// The descriptor changed, so call through a generated method instead
			ConflictSiteFactory.createBootstrapSite(this.generator, name, bsm, bsmArgs, mappedDesc, desc).emit(this.mv);
		}
		else {
			bsm = BaseRemapper.wrapHandle((Handle) settings.mapValue(bsm));

			for (int i = 0; i < bsmArgs.length; i++) {
				bsmArgs[i] = BaseRemapper.unwrapValue(settings.mapValue(bsmArgs[i]));
			}

			super.visitInvokeDynamicInsn(name, unmappedDesc, bsm, bsmArgs);
		}

	}

	@Override
	public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
		// 184 is invokestatic and 183 invokespecial; only a non-constructor invokespecial counts
		// as a special call.
		ConflictInfo info =
			settings.findConflict(owner, name, desc, opcode == 184, opcode == 183 && !"<init>".equals(name));

		// Calls without a conflict are passed on unchanged
		if (info == null) {
			super.visitMethodInsn(opcode, owner, name, desc, itf);
			return;
		}

		ConflictEmitter emitter = ConflictSiteFactory.createInvokeSite(info, name, opcode, itf, generator, false);

		if (emitter == null) {
			mv.visitMethodInsn(opcode, owner, name, info.getDescriptor(), itf);
			return;
		}

		emitter.emit(mv);

		// The constructor helper left uninit, uninit, Object[] on the stack. The array is unpacked
		// and a real constructor is then called.
		if ("<init>".equals(name)) {
			boolean newSemantics = !info.getTargetClass().equals(info.getOwner());

			// When the target class differs, a target instance t is built, and the original
			// uninitialized object is initialized by the marker constructor instead.
			if (newSemantics) {
				checkClassReload(info.getOwner());
				// new [class]
				mv.visitTypeInsn(187, info.getTargetClass());
				mv.visitInsn(90); // DUP_X1
				// Stack u, u, array, t becomes u, u, t, t, array; the boxing loop then slides the
				// arguments under the array.
				mv.visitInsn(95); // SWAP

			}

			emitArgumentBoxing(mv, info.getTargetDescriptor());

			mv.visitMethodInsn(opcode, info.getTargetClass(), name, info.getTargetDescriptor() , false);

			// After the target constructor the stack is u, u, t. SWAP and DUP_X1 give u, u, t, u,
			// and with null as its argument the marker constructor initializes u, leaving u, u, t.
			if (newSemantics) {
				mv.visitInsn(95); // SWAP
				mv.visitInsn(90); // DUP_X1
				mv.visitInsn(1); // ACONST_NULL
				mv.visitMethodInsn(183, info.getOwner(), name, ClassNames.MARKER_INIT_DESC, false);
				mv.visitInsn(95); // SWAP
				InitMarkerEmitter.emit(mv);
				mv.visitInsn(87); // POP
			}
		}
	}

	private void recordType(JavaType type) {
		// For arrays we only care about the content type
		if (type.getSort() == 9)
			type = type.getElementType();

		// Non-object types are of no interest
		if (type.getSort() != 10)
			return;

		checkClassReload(type.getInternalName());
	}

	private final Set<String> visitedClasses = new HashSet<String>();

	/**
	 * Names are recorded before the filters run, so each name is checked at most once per method,
	 * excluded ones included.
	 */
	private void checkClassReload(String className) {
		if (!visitedClasses.add(className)) {
			return;
		}

		if (settings.getClassName().equals(className)
			|| NameFilter.isExcluded(settings.getClassName()) || NameFilter.isExcluded(className)
			|| ClassNameUtils.isSkipped(className)) return;

		// We only care about the classes that are reloaded
		Class<?> clazz = settings.getLoaderContext().loadClass(className);

		if (clazz != null) {
			// A reloaded restricted class that this class cannot access causes the class being
			// rewritten to be reported as changed.
			if (VmAccess.isReloaded(clazz) && AccessFlags.isRestricted(clazz.getModifiers())
				&& !isClassSafe(clazz))

				ReloadController.notifyClassChanged(settings.getClassName(), settings.getLoaderContext().getLoader());

		}
	}

	private boolean isClassSafe(Class<?> clazz) {
		return AccessChecker.canAccess(clazz, settings.getClassName(), settings.getLoaderContext().getLoader());
	}

	@Override
	public void visitTypeInsn(int opcode, String type) {
		final String mappedType = remapper.mapInternalName(type);

		// Only names the remapper left unchanged are checked.
		mv.visitTypeInsn(opcode, mappedType);

		if (mappedType.equals(type))
			checkClassReload(mappedType);
	}

	@Override
	public void visitMultiANewArrayInsn(String desc, int dims) {
		final String mappedDesc = remapper.mapDescriptor(desc);

		mv.visitMultiANewArrayInsn(mappedDesc, dims);

		if (mappedDesc.equals(desc))
			recordType(JavaType.getType(mappedDesc));
	}

	@Override
	public void visitLdcInsn(Object value) {
		Object mappedValue = remapper.mapValue(value);

		mv.visitLdcInsn(mappedValue);

		if (mappedValue instanceof JavaType && mappedValue.equals(value))
			recordType((JavaType) mappedValue);
	}

	/**
	 * Expects the Object[] on top of the stack. Each element is loaded, unboxed or cast to its
	 * parameter type, and moved below the array. The final POP drops the array, leaving the
	 * arguments in order.
	 */
	private void emitArgumentBoxing(MethodVisitor mv, String desc) {
		JavaType in[] = JavaType.getArgumentTypes(desc);
		for (int i = 0; i < in.length; i++) {
			JavaType type = in[i];

			mv.visitInsn(89); // DUP
			BytecodeConstants.pushInt(mv, i);
			mv.visitInsn(50); // AALOAD

			// One-character descriptors are primitives.
			if (type.getDescriptor().length() == 1) {
				PrimitiveBoxer boxer = PrimitiveBoxer.valueOf(type.getDescriptor());
				boxer.emitUnbox(mv);
				if (boxer.getSize() == 1) {
					mv.visitInsn(95); // SWAP
				}
				else {
					// A long or double takes two slots, which SWAP cannot move: DUP2_X1 and POP2
					// turn array, w into w, array.
					mv.visitInsn(93); // DUP2_X1
					mv.visitInsn(88); // POP2
				}
			}
			else {
				String className = ReloadController.stripVersion(type.getInternalName());
				boolean reloadable = settings.getLoaderContext().findGroupFor(className)!= null;
				// Classes in a reload group are cast through the reflection bridge; all others get
				// a type check and a checkcast.
				if (reloadable) {
					// reloadable through bridge
					ReflectionBridgeEmitter.emitCast(mv, type,
						settings.getLoaderContext().getLoader(), settings.getClassName());
				}
				else {
					// valid non reloadable cast
					BytecodeConstants.emitTypeCheck(mv, type.getInternalName());
					mv.visitTypeInsn(192, type.getInternalName());
				}
				mv.visitInsn(95); // SWAP
			}

		}

		mv.visitInsn(87); // POP
	}

}
