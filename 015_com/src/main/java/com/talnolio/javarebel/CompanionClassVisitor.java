/*
 * Turns an original class into its companion. Each constructor becomes a public static "init"
 * method that takes the instance first and a tag Set last, and its body is rewritten by
 * CompanionMethodVisitor. Other methods get no visitor, so their code is not copied. While bodies
 * are rewritten, fieldAccessorName adds reflective "x<n>" accessors on demand and
 * rewriteLambdaBootstrap adds "_jr$dyn$<n>" accessors. Recorded field-initializer code arrives
 * through accept, and emitInitializers writes it out afterwards, so accept must come first or
 * nothing is emitted.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ModuleRegistry;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class CompanionClassVisitor extends ClassVisitor implements BodyConsumer {

	/**
	 * Receives every generated method directly through visitMethod.
	 */
	private final ClassVisitor res;
	/**
	 * Slash-separated companion class name; the owner of every generated accessor that rewritten
	 * calls and lambda handles target.
	 */
	final String internalName;

	/**
	 * Holds the original class name, slash-separated and with its version suffix stripped: the
	 * instance type in init descriptors and the owner checked in field rules.
	 */
	final String companionInternalName;

	/**
	 * Field table read by isInitializedField; either supplied or filled from the visited fields.
	 */
	private final MethodTable companionSource;
	private final FieldCollector companionSourceNode;
	private final Class<?> originalClass;

	/**
	 * Set by visit; emitInitializers and CompanionMethodVisitor compare against or call it, so
	 * visit must run before either.
	 */
	String superInternalName;

	/**
	 * Stores generated accessor names under owner+name+target-descriptor keys; its size gives the
	 * number for the next accessor.
	 */
	private Map<String, String> fieldNameCache = new IdentityWeakMap<String, String>();
	private List<ClassContext> initializers;
	private boolean hasInitializers = false;
	private boolean hasNoArgInit = false;
	private int initMaxStack;
	private int initMaxLocals;
	/**
	 * True when no MethodTable was supplied, in which case visitField collects every field into
	 * companionSourceNode.
	 */
	private final boolean generatesSource;
	/**
	 * Numbers the "_jr$dyn$" accessors; one is added per rewritten lambda site.
	 */
	private int dynamicCallSiteCount = 0;

	public CompanionClassVisitor(ClassVisitor res, String originalName, String companionName,
			MethodTable companionSource, Class<?> originalClass) {
		super(Opcodes.ASM5);
		this.res = res;
		this.internalName = companionName.replace('.', '/');
		// For example "a.b.C" becomes "a/b/C" before the version suffix is stripped.
		this.companionInternalName = ModuleRegistry.stripVersionSuffix(originalName.replace('.', '/'));
		this.generatesSource = companionSource == null;
		if (generatesSource) {
			companionSourceNode = new FieldCollector(null);
			this.companionSource = companionSourceNode;
		} else {
			companionSourceNode = null;
			this.companionSource = companionSource;
		}
		this.originalClass = originalClass;
	}

	/** Remembers the superclass name for the generated init methods. */
	@Override
	public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
		this.superInternalName = superName;
		super.visit(version, access, name, signature, superInternalName, interfaces);
	}

	@Override
	public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
		if (generatesSource) {
			companionSourceNode.addField(name, desc, access, value);
		}
		return super.visitField(access, name, desc, signature, value);
	}

	/**
	 * Only "<init>" gets a visitor, writing into a new static init whose descriptor comes from
	 * initMethodDescriptor. For "(I)V" on class a/B that descriptor is "(La/B;ILjava/util/Set;)V".
	 */
	@Override
	public MethodVisitor visitMethod(int access, final String name, final String desc, String signature, String[] exceptions) {

		// Constructors become static "init" methods taking the instance first and the tag Set last.
		if (name.equals("<init>")) {
			// Remember whether we have a no-arg constructor.
			hasNoArgInit |= desc.equals("()V");

			String initDescriptor = CompanionClasses.initMethodDescriptor(companionInternalName, desc);
			MethodVisitor cv = res.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "init", initDescriptor, null, exceptions);
			MethodVisitor dst = new CompanionMethodVisitor(cv, initDescriptor, this);
			// Record field initializers until they have been reported once.
			if (!hasInitializers) {
				// Only constructors visited before the first accept call are wrapped for
				// recording.
				dst = new InstructionRecorder(dst, companionInternalName, companionSource, null, this);
			}
			return dst;
		}

		return null;
	}

	/**
	 * Returns the name of a private static synthetic accessor with descriptor targetType, creating
	 * it the first time: "x0", then "x1", and so on. The body pushes the owner class, member name,
	 * parameter-class array (null if none), return class, receiver and boxed-argument array, then
	 * invokes reflectively and returns per desc.
	 */
	public String fieldAccessorName(String owner, String name, String desc, String targetType) {
		String proxyKey = owner + name + targetType;
		String proxyName = fieldNameCache.get(proxyKey);
		// Static callers pass desc itself; instance callers pass desc with the receiver prepended,
		// so equality means there is no receiver.
		boolean isVirtOrStatic = desc.equals(targetType);
		TypeDescriptor fieldType = TypeDescriptor.getType(desc);
		if (proxyName == null) {
			proxyName = "x" + fieldNameCache.size();
			fieldNameCache.put(proxyKey, proxyName);
			MethodVisitor mv = res.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, proxyName, targetType, null, null);
			mv.visitCode();
			mv.visitLdcInsn(TypeDescriptor.getObjectType(owner));
			mv.visitLdcInsn(name);
			TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(desc);
			if (argTypes.length == 0) mv.visitInsn(Opcodes.ACONST_NULL);
			else ReflectionCallRewriter.pushClassArray(mv, argTypes);
			BytecodeEmitter.pushClassConstantOf(mv, fieldType);
			// Without a receiver, null is pushed; otherwise the receiver is the accessor's slot 0.
			if (isVirtOrStatic) mv.visitInsn(Opcodes.ACONST_NULL);
			else mv.visitVarInsn(Opcodes.ALOAD, 0);
			if (argTypes.length == 0) mv.visitInsn(Opcodes.ACONST_NULL);
			else ReflectionCallRewriter.boxArgumentsToArray(mv, TypeDescriptor.getArgumentTypes(desc), isVirtOrStatic);
			ReflectionHelper.emitReflectInvoke(mv);
			BytecodeEmitter.emitReturnOfDescriptor(mv, desc);

			mv.visitMaxs(1, 1);
			mv.visitEnd();
		}
		return proxyName;
	}

	/**
	 * True only when the field table has an entry for this name and descriptor that is static.
	 */
	boolean isInitializedField(String name, String desc) {
		FieldInfo finfo = companionSource.findBridge(name, desc);
		return finfo != null && AccessFlags.isStatic(finfo.access);
	}

	/**
	 * Stores the recorded initializer contexts and their stack sizes; a later call overwrites the
	 * earlier one.
	 */
	@Override
	public void accept(List<ClassContext> ctxList, int maxStack, int maxLocals) {
		// Keep track of all initializers.
		this.initializers = ctxList;
		this.initMaxStack = maxStack;
		this.initMaxLocals = maxLocals;
		this.hasInitializers = true;
	}

	@Override
	public void emitInitializers() {
		if (hasInitializers && initializers != null) {
			// Only when no "()V" constructor was seen: builds init(instance, Set), which calls the
			// superclass no-arg constructor and then runs the needed field initializers.
			if (!hasNoArgInit) {
				// Without a no-arg constructor, generate an init that calls the superclass
				// constructor and runs the field initializers that are still needed.
				String initDescriptor = CompanionClasses.initMethodDescriptor(companionInternalName, "()V");
				MethodVisitor cv = res.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "init", initDescriptor, null, null);
				CompanionMethodVisitor cmv = new CompanionMethodVisitor(cv, initDescriptor, this);
				cmv.visitCode();
				// Slot 0 is the instance; with argSlotLimit 1, CompanionMethodVisitor leaves slot
				// 0 unshifted.
				cmv.visitVarInsn(Opcodes.ALOAD, 0);
				cmv.visitMethodInsn(Opcodes.INVOKESPECIAL, superInternalName, "<init>", "()V", false);
				// The original class constant stays on the stack through the loop, is copied by
				// DUP for each check and is popped after the loop.
				BytecodeEmitter.pushClassConstantOf(cmv, TypeDescriptor.getObjectType(companionInternalName));
				for (ClassContext ctx: initializers) {
					Label skipInstance = new Label();
					cmv.visitInsn(Opcodes.DUP);
					BytecodeEmitter.pushThis(cmv);
					ObjectPusher.pushOwnerClass(cmv, companionInternalName);
					ReflectionCallRewriter.pushInt(cmv, ctx.getClassData().index);
					ReflectionCallRewriter.pushClassOrVoid(cmv, TypeDescriptor.fromFieldDescriptor(ctx.getClassData().getDescriptor()));
					FieldStateHelper.emitIsFieldInitNeeded(cmv);
					// When emitIsFieldInitNeeded yields 0, the recorded code is skipped; otherwise
					// it runs and true is stored at the field's index.
					cmv.visitJumpInsn(Opcodes.IFEQ, skipInstance);
					ctx.getListeners().accept(cmv);
					cmv.visitVarInsn(Opcodes.ALOAD, 0);
					JrStateInvokers.emitBoolArrayStore(cmv, companionInternalName, ctx.getClassData().index, true);
					cmv.visitLabel(skipInstance);
				}
				cmv.visitInsn(Opcodes.POP);
				cmv.visitInsn(Opcodes.RETURN);
				cmv.visitMaxs(initMaxStack, initMaxLocals);
				cmv.visitEnd();
			}
			// Also writes one "init<fieldName>" method per initializer that takes the original
			// instance and replays that initializer's recorded code.
			for (ClassContext ctx: initializers) {
				MethodVisitor mv = res.visitMethod(
						Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC,
						"init"+ctx.getClassData().getFieldName(), "(L"+companionInternalName+";)V", null, null);
				// With "(II)V" the argument slots total 2, so locals from 1 upward are shifted by
				// one.
				CompanionMethodVisitor cmv = new CompanionMethodVisitor(mv, "(II)V", this);
				cmv.visitCode();
				ctx.getListeners().accept(cmv);
				cmv.visitInsn(Opcodes.RETURN);
				cmv.visitMaxs(3, 1);
				cmv.visitEnd();
			}
		}
		super.emitInitializers();
	}

	public Object[] rewriteLambdaBootstrap(String name, String descriptor, Handle bsm, Object[] bsmArgs) {

		// Only LambdaMetafactory.metafactory sites are rewritten; all others keep their arguments.
		if (!bsm.getOwner().equals("java/lang/invoke/LambdaMetafactory") || !bsm.getName().equals("metafactory"))
			return bsmArgs;

		switch (bsm.getTag()) {
			case Opcodes.H_INVOKEVIRTUAL:
			case Opcodes.H_INVOKESTATIC:
			case Opcodes.H_INVOKESPECIAL:
			case Opcodes.H_NEWINVOKESPECIAL:
			case Opcodes.H_INVOKEINTERFACE:

				// In metafactory's argument order, index 0 is the SAM method type and index 1 is
				// the implementation handle.
				TypeDescriptor samMethodType = (TypeDescriptor) bsmArgs[0];
				Handle implMethodHandle = (Handle) bsmArgs[1];

				// skip handles that already point into the companion class
				if (implMethodHandle.getOwner().equals(internalName)) return bsmArgs;

				// the implementation's owner must already be loaded
				Class<?> ownerClass = ClassLoaders.findLoaded(originalClass.getClassLoader(), implMethodHandle.getOwner().replace('/', '.'));
				// The owner must already be loaded in the original's loader; otherwise the site is
				// left unchanged.
				if (ownerClass == null) return bsmArgs;

				// Stays true when no declared method matches both name and descriptor; a match
				// that is private or protected leaves the site unchanged.
				boolean isVisible = true;
				for (Method mtd: ownerClass.getDeclaredMethods()) {
					if (mtd.getName().equals(implMethodHandle.getName())) {
						if (implMethodHandle.getDesc().equals(TypeDescriptor.getMethodDescriptor(mtd))) {
							isVisible &= !AccessFlags.isPrivate(mtd.getModifiers());
							isVisible &= !AccessFlags.isProtected(mtd.getModifiers());
							break;
						}
					}
				}
				if (!isVisible) return bsmArgs;

				boolean isAutoIface = implMethodHandle.getTag() == Opcodes.H_NEWINVOKESPECIAL; // constructor reference
				boolean isStatic = implMethodHandle.getTag() == Opcodes.H_INVOKESTATIC;
				// The receiver type is the first argument of the invokedynamic descriptor, so it
				// comes from the captured value.
				TypeDescriptor receiverType = (isStatic || isAutoIface) ? null : TypeDescriptor.getArgumentTypes(descriptor)[0];
				// Static: the SAM type as is. Constructor: a trailing ")V" is replaced by the
				// owner type. Instance: the receiver is prepended, so "(I)V" with receiver a/B
				// gives "(La/B;I)V".
				TypeDescriptor accessType = isStatic ?
						TypeDescriptor.getMethodType(samMethodType.getDescriptor())
						: isAutoIface ?
						TypeDescriptor.getMethodType(samMethodType.getDescriptor().replace(")V", ")L"+implMethodHandle.getOwner()+";"))
						: TypeDescriptor.getMethodType(samMethodType.getDescriptor().replace("(", "("+receiverType.getDescriptor()));
				Handle accessorHandle = new Handle(Opcodes.H_INVOKESTATIC, internalName, "_jr$dyn$" + dynamicCallSiteCount, accessType.getDescriptor(), false);
				dynamicCallSiteCount++;
				// Mutates the caller's array in place, so the implementation handle now points at
				// the new accessor.
				bsmArgs[1] = accessorHandle;

				// create body of accessor method

				int access = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC;
				MethodVisitor mv = res.visitMethod(access, accessorHandle.getName(), accessorHandle.getDesc(), null, null);
				mv.visitCode();
				// Pushes the owner class, the name (not for constructors), the parameter-class
				// array and, for methods, the return class and receiver (null when static), then
				// the boxed arguments.
				mv.visitLdcInsn(TypeDescriptor.getObjectType(implMethodHandle.getOwner()));
				if (!isAutoIface) {
					mv.visitLdcInsn(implMethodHandle.getName());
				}
				TypeDescriptor methodType = TypeDescriptor.getMethodType(implMethodHandle.getDesc());
				TypeDescriptor[] parameters = methodType.getArgumentTypes();
				if (parameters.length == 0) mv.visitInsn(Opcodes.ACONST_NULL);
				else ReflectionCallRewriter.pushClassArray(mv, parameters);
				if (!isAutoIface) {
					BytecodeEmitter.pushClassConstantOf(mv, methodType.getReturnType());
					if (isStatic) mv.visitInsn(Opcodes.ACONST_NULL);
					else mv.visitVarInsn(Opcodes.ALOAD, 0);
				}
				if (parameters.length == 0) mv.visitInsn(Opcodes.ACONST_NULL);
				else ReflectionCallRewriter.boxArgumentsToArray(mv, samMethodType.getArgumentTypes(), isStatic || isAutoIface);
				// Constructor references create a new instance reflectively; every other kind
				// invokes reflectively.
				if (isAutoIface) {
					ReflectionHelper.emitReflectNewInstance(mv);
				} else {
					ReflectionHelper.emitReflectInvoke(mv);
				}
				BytecodeEmitter.emitReturnOfType(mv, accessType.getReturnType());

				mv.visitMaxs(8, parameters.length * 2 + 1);
				mv.visitEnd();

				return bsmArgs;
		}
		return bsmArgs;
	}
}
