/*
 * Static helpers for bytecode rewriting: access-flag arithmetic, fixed instruction sequences
 * emitted into a MethodVisitor or CodeEmitter, and transforms that run class bytes through a
 * ClassReader, a visitor chain from a ClassVisitorBuilder and a SuperClassWriter. The public
 * transform methods differ in which processors run first, which second reader seeds the writer and
 * which flags are passed, and all of them except the two rewrite forms end in transformClassNodes.
 * Each emit helper expects a given operand stack on entry and leaves a known stack behind. Defined
 * classes go into the rebel class loader for a parent loader. Shared state is the JVM class
 * version fixed at class init and a lazily cached java.lang.Object class.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.security.ProtectionDomain;

public abstract class BytecodeHelper2 implements Opcodes, ReservedNames {
	/**
	 * Computed once when the class initializes; VersionCheckVisitor compares against it through
	 * getClassVersion.
	 */
	private static final int classVersion = detectClassVersion();
	/**
	 * Filled on first use by the array helpers through loadClassByName; null until then.
	 */
	static Class objectClass;

	/**
	 * Class file major version used for the running JVM
	 */
	private static int detectClassVersion() {
		if (JdkVersion.isJava4) {
			return 48;
		} else if (JdkVersion.isJava5) {
			return 49;
		} else if (JdkVersion.isJava6) {
			return 50;
		} else {
			// A JVM that is none of 4, 5 or 6 gets 51, so a newer JVM is still treated as major
			// 51.
			return 51;
		}
	}

	/**
	 * Passes when the version equals or exceeds the threshold, except the 45.3 value. Example:
	 * isJava7OrLater(50) is false and isJava7OrLater(52) is true.
	 */
	private static boolean isVersionCompatible(int java4IfAny, int classVersion) {
		if (java4IfAny == classVersion) {
			return true;
		} else if (classVersion != 196653 && classVersion >= java4IfAny) { // 196653 is version 45.3 (Java 1.1)
			return true;
		} else {
			return false;
		}
	}

	public static boolean isJava5OrLater(int classVersionEx) {
		return isVersionCompatible(49, classVersionEx);
	}

	public static boolean isJava7OrLater(int classVersionEx) {
		return isVersionCompatible(51, classVersionEx);
	}

	/**
	 * The visitor throws from visit, so only the header is read. An UnsupportedClassVersionError
	 * for a version above getClassVersion() propagates, while the TransformAbortException for an
	 * accepted version is swallowed and the method returns normally.
	 */
	public static void verifyClassVersion(byte[] classBytes) {
		try {
			new ClassReader(classBytes).accept(new VersionCheckVisitor(), 8);
		} catch (TransformAbortException e) {
			// Thrown by the visitor once the version has been checked
		}
	}

	/**
	 * Converts a.b.C to a/b/C.class and looks it up through the system class loader, so a class
	 * visible only to another loader yields null.
	 */
	public static byte[] getClassBytes(Class cls) {
		return readClassResource(cls.getName().replace('.', '/').concat(".class"));
	}

	private static byte[] readClassResource(String resource) {
		InputStream is = ClassLoader.getSystemResourceAsStream(resource);
		// A missing resource gives null rather than an exception.
		if (is == null) return null;
		return RebelFileUtil.readBytesAndClose(new BufferedInputStream(is));
	}

	// clears private (2) and protected (4), sets public (1)
	public static int makePublic(int access) {
		// Each bit is XORed only after testing that it is set, so the XOR clears it and never sets
		// it. Example: 0x12 (private final) becomes 0x10, then 0x11.
		if (0 != (access & 2)) {
			access ^= 2;
		}
		if (0 != (access & 4)) {
			access ^= 4;
		}
		return (access | 1);
	}

	// clears private (2), sets protected (4) unless public (1)
	public static int makeProtected(int access) {
		if (0 != (access & 2)) {
			access ^= 2;
		}
		// Example: 2 (private) becomes 0, then 4; 1 (public) stays 1, and a flag that already has
		// 4 keeps it.
		if (0 == (access & 1)) {
			access |= 4;
		}
		return access;
	}

	// clears final (0x10)
	public static int removeFinal(int access) {
		if (0 != (access & 0x10)) {
			access ^= 0x10;
		}
		return access;
	}

	// clears abstract (0x400)
	public static int removeAbstract(int access) {
		if (0 != (access & 0x400)) {
			access ^= 0x400;
		}
		return access;
	}

	// drops synchronized, abstract, native and final; protected becomes public; optionally marks synthetic
	public static int normalizeAccessFlags(int access, boolean fixApply) {
		// Private (2) is left as it is. Example: 0x34 (synchronized, final, protected) loses 0x20
		// and 0x10, then 4 becomes 1, giving 0x01, or 0x1001 with fixApply.
		if (0 != (access & 0x20)) {
			access ^= 0x20;
		}
		if (0 != (access & 0x400)) {
			access ^= 0x400;
		}
		if (0 != (access & 0x100)) {
			access ^= 0x100;
		}
		if (0 != (access & 0x10)) {
			access ^= 0x10;
		}
		if (0 != (access & 4)) {
			access ^= 4;
			access |= 1;
		}
		if (fixApply) {
			access |= 0x1000;
		}
		return access;
	}

	/**
	 * A flag with none of the three visibility bits counts as package access, so 0 gives true.
	 */
	public static boolean isPackagePrivate(int access) {
		return !Modifier.isPrivate(access) && !Modifier.isProtected(access) && !Modifier.isPublic(access);
	}

	public static void emitJrClassCall(MethodVisitor mv, String className) {
		// Emits a static call to __JR_CLASS__() on className, which pushes a Class.
		mv.visitMethodInsn(184, className, "__JR_CLASS__", "()Ljava/lang/Class;");
	}

	public static void emitClassForName(MethodVisitor mv, String className) {
		// Emits Class.forName(className) in a try block whose handler turns a
		// ClassNotFoundException into a NoClassDefFoundError with the same message; the normal
		// path jumps over the handler to l2 with the Class on the stack. className goes to forName
		// as is, so it must be a name forName accepts, such as a.b.C.
		Label l0 = new Label();
		Label l1 = new Label();
		Label l2 = new Label();
		mv.visitTryCatchBlock(l0, l1, l1, "java/lang/ClassNotFoundException");
		mv.visitLabel(l0);
		mv.visitLdcInsn(className);
		mv.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
		mv.visitJumpInsn(167, l2);
		mv.visitLabel(l1);
		mv.visitTypeInsn(187, "java/lang/NoClassDefFoundError");
		// In the handler the stack is [exception]; after new it is [exception, error], dup_x1
		// gives [error, exception, error] and swap gives [error, error, exception], so getMessage
		// and the constructor consume all but one error, which is then thrown.
		mv.visitInsn(90);
		mv.visitInsn(95);
		mv.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
		mv.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
		mv.visitInsn(191);
		mv.visitLabel(l2);
	}

	/**
	 * Emits a call to RebelState.isActive() and a branch to l0 when it returns true; execution
	 * falls through when it is false.
	 */
	public static void emitIsActiveCheck(MethodVisitor mv, Label l0) {
		mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelState.class), "isActive", "()Z");
		mv.visitJumpInsn(154, l0);
	}

	/**
	 * Same shape as emitIsActiveCheck, using MonitorLock.isInvokeActive().
	 */
	public static void emitIsInvokeActiveCheck(MethodVisitor mv, Label l0) {
		mv.visitMethodInsn(184, TypeDescriptor.getInternalName(MonitorLock.class), "isInvokeActive", "()Z");
		mv.visitJumpInsn(154, l0);
	}

	/**
	 * Jumps to l0 unless an access check was requested through RebelState.enterAccessCheck (the query
	 * consumes the request).
	 */
	public static void emitAccessCheckJump(MethodVisitor mv, Label l0) {
		mv.visitMethodInsn(184, TypeDescriptor.getInternalName(RebelState.class), "isAccessCheckActive", "()Z");
		mv.visitJumpInsn(153, l0);
	}

	/**
	 * Emits this.__JR_FIELDS__ = new ObjectFieldStore() on className, reading local 0 as this,
	 * which holds only in instance methods.
	 */
	public static void emitFieldsInit(MethodVisitor mv, String className) {
		mv.visitVarInsn(25, 0);
		mv.visitTypeInsn(187, TypeDescriptor.getInternalName(ObjectFieldStore.class));
		mv.visitInsn(89);
		mv.visitMethodInsn(183, TypeDescriptor.getInternalName(ObjectFieldStore.class), "<init>", "()V");
		mv.visitFieldInsn(181, className, "__JR_FIELDS__", RETURN_TYPE_DESC);
	}

	public static void emitFieldsInitWithLocal(MethodVisitor mv, String className, int varId) {
		mv.visitVarInsn(25, 0);
		mv.visitTypeInsn(187, TypeDescriptor.getInternalName(ObjectFieldStore.class));
		mv.visitInsn(89);
		mv.visitMethodInsn(183, TypeDescriptor.getInternalName(ObjectFieldStore.class), "<init>", "()V");
		// The extra dup leaves a second reference for the store into local varId, so the new store
		// ends up both in the field and in that local.
		mv.visitInsn(89);
		mv.visitVarInsn(58, varId);
		mv.visitFieldInsn(181, className, "__JR_FIELDS__", RETURN_TYPE_DESC);
	}

	public static void emitGetterDispatch(CodeEmitter ce, String typeDesc) {
		// Expects an ObjectFieldStore and a field name String on the stack and leaves the field
		// value. Sorts 1 to 8 pick getBoolean, getChar, getByte, getShort, getInt, getFloat,
		// getLong or getDouble; 9 and 10 call get and cast the Object to typeDesc; sort 0 and any
		// other sort emit nothing.
		switch (TypeDescriptor.getType(typeDesc).getSort()) {
			case 0:
				break;
			case 1:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("boolean getBoolean(String)"));
				break;
			case 2:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("char getChar(String)"));
				break;
			case 3:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("byte getByte(String)"));
				break;
			case 4:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("short getShort(String)"));
				break;
			case 5:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("int getInt(String)"));
				break;
			case 6:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("float getFloat(String)"));
				break;
			case 7:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("long getLong(String)"));
				break;
			case 8:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("double getDouble(String)"));
				break;
			case 9:
				//fall-through
			case 10:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("Object get(String)"));
				ce.checkCast(TypeDescriptor.getType(typeDesc));
				break;
		}
	}

	public static void emitSetterDispatch(CodeEmitter ce, String typeDesc) {
		// Expects store, name and a value of typeDesc on the stack and consumes them. Sorts map as
		// in emitGetterDispatch, but 9 and 10 need no cast because set takes Object, and sort 0
		// emits nothing.
		switch (TypeDescriptor.getType(typeDesc).getSort()) {
			case 0:
				break;
			case 1:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setBoolean(String, boolean)"));
				break;
			case 2:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setChar(String, char)"));
				break;
			case 3:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setByte(String, byte)"));
				break;
			case 4:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setShort(String, short)"));
				break;
			case 5:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setInt(String, int)"));
				break;
			case 6:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setFloat(String, float)"));
				break;
			case 7:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setLong(String, long)"));
				break;
			case 8:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void setDouble(String, double)"));
				break;
			case 9:
				//fall-through
			case 10:
				ce.invokeVirtual(TypeDescriptor.getType(ObjectFieldStore.class), MethodDescriptor.getMethod("void set(String, Object)"));
				break;
		}
	}

	public static void emitRuntimeLoad(MethodVisitor mv, RebelRuntimeApi api) {
		// Pushes the static REBEL_RUNTIME field, typed ClassCatalog, from the class that
		// api.getLocatorClassName() names; nothing else from api is used.
		mv.visitFieldInsn(178, api.getLocatorClassName(), "REBEL_RUNTIME", TypeDescriptor.getDescriptor(ClassCatalog.class));
	}

	public static void emitCastToReturnType(CodeEmitter ce, RebelRuntimeApi api, String typeDesc) {
		// Without full capability but with unverifiable code available, a return sort 10 keeps the
		// raw Object from the selector; every other case goes through ce.unbox for the return
		// type.
		if (!JvmCapabilities.isFullCapabilityAvailable() && JvmCapabilities.isUnverifiableAvailable() && TypeDescriptor.getReturnType(typeDesc).getSort() == 10) {
			// object results are left without a cast
		} else {
			ce.unbox(TypeDescriptor.getReturnType(typeDesc));
		}
		// For a sort 0 return the value left on the stack is popped, so a void call leaves nothing
		// behind.
		if (TypeDescriptor.getReturnType(typeDesc).getSort() == 0)
			ce.pop();
	}

	/**
	 * All selectors share the (int, Object[]) shape, so the member is identified only by
	 * SymbolTable.indexOf(name, typeDesc). Caller and owner must agree on that index.
	 */
	public static void emitInterfaceSelectorCall(CodeEmitter mv, RebelRuntimeApi api, String owner, String name, String typeDesc) {
		// Entry stack is [receiver, Object[] args]; pushing the index and swapping gives
		// [receiver, index, args], the argument order of __jr_selector__, and the result is then
		// converted by emitCastToReturnType.
		mv.push(SymbolTable.indexOf(name, typeDesc));
		mv.swap();
		mv.visitMethodInsn(185, owner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
		emitCastToReturnType(mv, api, typeDesc);
	}

	public static void emitVirtualSelectorCall(CodeEmitter mv, RebelRuntimeApi api, String owner, String name, String typeDesc) {
		mv.push(SymbolTable.indexOf(name, typeDesc));
		mv.swap();
		// Same stack handling as emitInterfaceSelectorCall, dispatched with invokevirtual instead
		// of invokeinterface.
		mv.visitMethodInsn(182, owner, "__jr_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
		emitCastToReturnType(mv, api, typeDesc);
	}

	public static void emitPackageSelectorCall(CodeEmitter mv, RebelRuntimeApi api, String owner, String name, String typeDesc) {
		mv.push(SymbolTable.indexOf(name, typeDesc));
		mv.swap();
		mv.visitMethodInsn(182, owner, "__jr_package_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
		emitCastToReturnType(mv, api, typeDesc);
	}

	public static void emitConstructorCall(CodeEmitter mv, RebelRuntimeApi api, String owner, String typeDesc) {
		// With full capability, [object, args] becomes [object, null, index, args] by pushing null
		// and then the index, each followed by a swap, and owner's <init> with CONSTRUCTOR_DESC is
		// invoked specially. Otherwise the index goes under args and the void selector named by
		// RebelNames.makeInitSelector(owner) is invoked virtually. Neither path converts a result.
		if (JvmCapabilities.isFullCapabilityAvailable()) {
			mv.visitInsn(1);
			mv.swap();
			mv.push(SymbolTable.indexOf("<init>", typeDesc));
			mv.swap();
			mv.visitMethodInsn(183, owner, "<init>", CONSTRUCTOR_DESC);
		} else {
			mv.push(SymbolTable.indexOf("<init>", typeDesc));
			mv.swap();
			mv.visitMethodInsn(182, owner, RebelNames.makeInitSelector(owner), "(I[Ljava/lang/Object;)V");
		}
	}

	public static void emitStaticSelectorCall(CodeEmitter mv, RebelRuntimeApi api, String owner, String name, String typeDesc) {
		// There is no receiver here: the entry stack is just [args], and the selector is called
		// statically on owner.
		mv.push(SymbolTable.indexOf(name, typeDesc));
		mv.swap();
		mv.visitMethodInsn(184, owner, "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
		emitCastToReturnType(mv, api, typeDesc);
	}

	public static void emitSpecialSelectorCall(CodeEmitter mv, RebelRuntimeApi api, String owner, String name, String typeDesc) {
		mv.push(SymbolTable.indexOf(name, typeDesc));
		mv.swap();
		// The selector name comes from RebelNames.makeSuperSelector(owner) and is called with
		// invokevirtual.
		mv.visitMethodInsn(182, owner, RebelNames.makeSuperSelector(owner), "(I[Ljava/lang/Object;)Ljava/lang/Object;");
		emitCastToReturnType(mv, api, typeDesc);
	}

	/**
	 * Packs the arguments of methodDescriptor, already on the stack, into a new Object[] that
	 * replaces them; with no arguments it pushes null instead. The loop runs from the last
	 * argument, which sits just below the array, back to the first.
	 */
	public static void emitBoxedArgs(CodeEmitter mv, String methodDescriptor) {
		TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(methodDescriptor);
		int argsCount = argTypes.length;
		if (argsCount == 0) {
			mv.push((TypeDescriptor) null);
			return;
		}
		mv.push(argsCount);
		// The first use loads java.lang.Object into objectClass; later uses and the other array
		// helpers read the cache.
		mv.newArray(TypeDescriptor.getType(objectClass != null ? objectClass : (objectClass = loadClassByName("java.lang.Object"))));
		for (int i = 0; i < argsCount; ++i) {
			// For a one-slot value v under array a, dup_x1 and swap give [a, a, v], and after the
			// index push a swap gives [a, a, index, v], ready to box and store. Two-slot values
			// use dup_x2 and pop to reach the same shape.
			if (argTypes[argsCount - i - 1].getSize() == 1) {
				mv.dupX1();
				mv.swap();
			} else {
				mv.dupX2();
				mv.dupX2();
				mv.pop();
			}
			mv.push(argsCount - i - 1);
			if (argTypes[argsCount - i - 1].getSize() == 1) {
				mv.swap();
			} else {
				mv.dupX2();
				mv.pop();
			}
			mv.box(argTypes[argsCount - i - 1]);
			mv.arrayStore(TypeDescriptor.getType(objectClass != null ? objectClass : (objectClass = loadClassByName("java.lang.Object"))));
		}
	}

	public static void emitArgsArray(CodeEmitter ce, String methodDescriptor) {
		emitArgsArrayFromTypes(ce, TypeDescriptor.getArgumentTypes(methodDescriptor));
	}

	/**
	 * Does the reverse of emitBoxedArgs: expects an Object[] on the stack and leaves its elements
	 * in order, each unboxed to its type, with the array removed. For each index it loads the
	 * element above a copy of the array, then moves the value below the array, with swap for one
	 * slot or dup2_x1 and pop2 for two. With no arguments the array, null or not, is just popped.
	 */
	public static void emitArgsArrayFromTypes(CodeEmitter ce, TypeDescriptor[] argTypes) {
		int argsCount = argTypes.length;
		if (argsCount == 0) {
			ce.pop();
			return;
		}
		for (int i = 0; i < argsCount; ++i) {
			ce.dup();
			ce.push(i);
			ce.arrayLoad(TypeDescriptor.getType(objectClass != null ? objectClass : (objectClass = loadClassByName("java.lang.Object"))));
			ce.unbox(argTypes[i]);
			if (argTypes[i].getSize() == 1) {
				ce.swap();
			} else {
				ce.dup2X1();
				ce.pop2();
			}
		}
		ce.pop();
	}

	public static void storeArgsToLocals(CodeEmitter ce, MethodVisitor mv, String methodDescriptor, int firstFreeLocal) {
		storeTypedArgsToLocals(ce, mv, TypeDescriptor.getArgumentTypes(methodDescriptor), firstFreeLocal);
	}

	public static void storeTypedArgsToLocals(CodeEmitter ce, MethodVisitor mv, TypeDescriptor[] argTypes, int firstFreeLocal) {
		int argsCount = argTypes.length;
		// With no arguments only the array is popped.
		if (argsCount == 0) {
			ce.pop();
			return;
		}
		// Locals advance by getSize() per argument, so a wider argument uses more than one slot.
		int localIndex = firstFreeLocal;
		// Each element is unboxed and stored with the store instruction that
		// argTypes[i].getOpcode(54) gives, so only the array remains, and it is popped at the end.
		// Example: (int, long, Object) from firstFreeLocal 3 use locals 3, 4 to 5, and 6.
		for (int i = 0; i < argsCount; ++i) {
			ce.dup();
			ce.push(i);
			ce.arrayLoad(TypeDescriptor.getType(objectClass != null ? objectClass : (objectClass = loadClassByName("java.lang.Object"))));
			ce.unbox(argTypes[i]);
			mv.visitVarInsn(argTypes[i].getOpcode(54), localIndex);
			localIndex += argTypes[i].getSize();
		}
		ce.pop();
	}

	/**
	 * Runs the SDK bytecode processors on the bytes under className's internal name, transforms
	 * them with the builder, using the processed reader to seed its own writer, and defines the
	 * result as instrumentedName in the rebel loader for parentLoader. loader serves the
	 * processors and the writer; parentLoader serves only the definition.
	 */
	public static Class defineInstrumentedClass(ClassLoader loader, ClassLoader parentLoader, String className, String instrumentedName, byte[] bytes, ClassVisitorBuilder builder) {
		bytes = transformClassInternal(SDKIntegrationImpl.getInstance().runBytecodeProcessors(null, loader, className.replace('.', '/'), bytes, false), builder, className, loader, true);
		// The finally pairs exitInstrument with enterInstrument even when defining throws, so this
		// name is not left entered.
		RebelState.enterInstrument(instrumentedName.replace('.', '/'));
		try {
			return defineClassInRebelLoader(parentLoader, instrumentedName, bytes, null);
		} finally {
			RebelState.exitInstrument(instrumentedName.replace('.', '/'));
		}
	}

	public static Class defineClassInRebelLoader(ClassLoader parent, String className, byte[] bytes, ProtectionDomain pd) {
		// The inner catch dumps the bytes to the Core logger only for a ClassFormatError and
		// rethrows it; the outer catch then hands every Throwable, that one included, to
		// RebelJarUtil.rethrow and throws what it returns.
		try {
			try {
				return RebelClassLoaders.getRebelClassLoader(parent).defineRebelClass(className, bytes, pd);
			} catch (java.lang.ClassFormatError e) {
				RebelLogger.getInstance("Core").dump("all", bytes);
				throw e;
			}
		} catch (Throwable e) {
			throw RebelJarUtil.rethrow(e);
		}
	}

	/**
	 * Like defineClassInRebelLoader, through the loader's defineInternalClass.
	 */
	public static Class defineInternalClassInRebelLoader(ClassLoader parent, String className, byte[] bytes, ProtectionDomain pd) {
		try {
			try {
				return RebelClassLoaders.getRebelClassLoader(parent).defineInternalClass(className, bytes, pd);
			} catch (java.lang.ClassFormatError e) {
				RebelLogger.getInstance("Core").dump("all", bytes);
				throw e;
			}
		} catch (Throwable e) {
			throw RebelJarUtil.rethrow(e);
		}
	}

	/**
	 * Classes below major 51 always pass; newer ones only when the bytes hold no "BootstrapMethods".
	 */
	public static boolean isSafeToRewrite(int version, byte[] code) {
		if (!isJava7OrLater(version)) return true;
		return !ByteArrays.contains(code, "BootstrapMethods".getBytes());
	}

	public static byte[] transformClass(byte[] bytes, ClassVisitorBuilder builder, String className, ClassLoader loader) {
		return transformClassWithOriginal(bytes, null, builder, className, loader);
	}

	public static byte[] transformClassWithOriginal(byte[] bytes, byte[] originalBytes, ClassVisitorBuilder builder, String className, ClassLoader loader) {
		// With no original bytes, isRedefinitionAllowed decides whether the writer is built from the
		// same reader.
		return transformClassPair(bytes, originalBytes, builder, className, loader, JvmCapabilities.isRedefinitionAllowed());
	}

	private static byte[] transformClassInternal(byte[] bytes, ClassVisitorBuilder builder, String className, ClassLoader loader, boolean forInstrument) {
		return transformClassPair(bytes, null, builder, className, loader, forInstrument);
	}

	/**
	 * The processed bytes are the ones visited. The second reader, which seeds the writer, reads
	 * originalBytes when they are given, is the processed reader itself when forInstrument is
	 * true, and is null otherwise. pairCr goes first, so it is also the one version-checked in
	 * transformClassNodes.
	 */
	private static byte[] transformClassPair(byte[] pairBytes, byte[] originalBytes, ClassVisitorBuilder builder, String className, ClassLoader loader, boolean forInstrument) {
		byte[] bytes = SDKIntegrationImpl.processManagedClass(loader, className.replace('.', '/'), pairBytes);
		ClassReader pairCr = new ClassReader(bytes);
		ClassReader originalCr = null;
		if (originalBytes != null) {
			originalCr = new ClassReader(originalBytes);
		} else if (forInstrument) {
			originalCr = pairCr;
		}
		int writerFlags = 1;
		int readerFlags = 4;
		return transformClassNodes(loader, pairCr, originalCr, builder, writerFlags, readerFlags);
	}

	/**
	 * Runs the managed-class processing and then the builder's visitors over a NullClassVisitor;
	 * no bytes are written or returned, so any result lies in what those visitors do.
	 */
	public static void processAndWriteClass(byte[] bytes, ClassVisitorBuilder builder, String className, ClassLoader loader) {
		bytes = SDKIntegrationImpl.processManagedClass(loader, className.replace('.', '/'), bytes);
		rewriteClass(bytes, builder);
	}

	public static void rewriteClass(byte[] bytes, ClassVisitorBuilder builder) {
		ClassReader cr = new ClassReader(bytes);
		cr.accept(builder.build(new NullClassVisitor()), 1);
	}

	/**
	 * Differs from rewriteClass only in passing reader flags 0 instead of 1.
	 */
	public static void rewriteClassNoFrames(byte[] bytes, ClassVisitorBuilder builder) {
		ClassReader cr = new ClassReader(bytes);
		cr.accept(builder.build(new NullClassVisitor()), 0);
	}

	public static byte[] transformWithoutLoader(byte[] bytes, ClassVisitorBuilder builder) {
		// Uses a null loader, no second reader and flags 0 for both writer and reader.
		return transformClassFlags(null, bytes, builder, false, 0, 0);
	}

	public static byte[] transformClassWithLoader(ClassLoader loader, byte[] bytes, ClassVisitorBuilder builder) {
		return transformClassLoaderCheck(loader, bytes, builder, true);
	}

	private static byte[] transformClassLoaderCheck(ClassLoader loader, byte[] bytes, ClassVisitorBuilder builder, boolean versionCheck) {
		int writerFlags = 1;
		int readerFlags = 4;
		return transformClassFlags(loader, bytes, builder, versionCheck, writerFlags, readerFlags);
	}

	public static byte[] transformClassFlags(ClassLoader loader, byte[] bytes, ClassVisitorBuilder builder, boolean versionCheck, int writerFlags, int readerFlags) {
		ClassReader cr = new ClassReader(bytes);
		// versionCheck only decides whether cr is also handed to the writer; the version read in
		// transformClassNodes happens either way.
		return transformClassNodes(loader, cr, versionCheck ? cr : null, builder, writerFlags, readerFlags);
	}

	/**
	 * Reads the first reader's version, adjusts the flags, builds the visitor chain on a
	 * SuperClassWriter and returns the written bytes. The second reader, when not null, goes to
	 * the SuperClassWriter constructor along with loader.
	 */
	private static byte[] transformClassNodes(ClassLoader loader, ClassReader originalCr, ClassReader cr, ClassVisitorBuilder builder, int writerFlags, int readerFlags) {
		int classVersionEx = readClassVersion(originalCr);
		// The extra flags, 2 for the writer and 4 for the reader, are added only when unverifiable
		// code is not available, the running JVM maps to major 51 or more, and the class passes
		// isJava7OrLater. Example: a major 50 class on a Java 7 JVM keeps the flags it was given.
		if (!JvmCapabilities.isUnverifiableAvailable() && BytecodeHelper2.detectClassVersion() >= 51) {
			if (BytecodeHelper2.isJava7OrLater(classVersionEx)) {
				writerFlags |= 2;
				readerFlags |= 4;
			}
		}
		ClassWriter cw = (cr != null) ? new SuperClassWriter(loader, cr, writerFlags) : new SuperClassWriter(loader, writerFlags);
		// With bytecode checking on, a CheckClassAdapter sits between the builder's visitors and
		// the writer.
		ClassVisitor cv = FeatureFlags.isCheckBytecode() ? new CheckClassAdapter(cw, false) : cw;
		originalCr.accept(builder.build(cv), readerFlags);
		return cw.toByteArray();
	}

	// minor and major version as stored at offset 4 of the class file
	private static int readClassVersion(ClassReader cr) {
		// The int holds the minor version in the high 16 bits and the major in the low 16, so
		// version 0.51 reads as 51, and minor 3 with major 45 reads as 3*65536+45 = 196653.
		return cr.readInt(4);
	}

	public static byte[] trimClassBytes(byte[] bytes) {
		ClassReader cr = new ClassReader(bytes);
		// Copies only the leading cr.header bytes into a new array; the input is not modified.
		byte[] trimmed = new byte[cr.header];
		System.arraycopy(bytes, 0, trimmed, 0, cr.header);
		return trimmed;
	}

	/**
	 * Locals of a full frame at method entry: the owner (UNINITIALIZED_THIS in a constructor) unless
	 * the access is static, then the argument types as FrameArgs gives them, then the extra entries.
	 */
	public static Object[] frameLocals(Object owner, int access, String methodDesc, String[] extra) {
		java.util.List<Object> locals = new java.util.ArrayList<Object>();
		if ((access & ACC_STATIC) == 0) {
			locals.add(owner);
		}
		locals.addAll(java.util.Arrays.asList(FrameArgs.buildArgs(null, true, methodDesc)));
		// Arrays.asList throws on a null extra, so a caller with no extra entries passes an empty
		// array.
		locals.addAll(java.util.Arrays.asList(extra));
		return locals.toArray();
	}

	/**
	 * Reads the static VmBooted.booted flag and jumps to l0 when it is false.
	 */
	public static void emitPremainCheck(MethodVisitor mv, Label l0) {
		mv.visitFieldInsn(178, TypeDescriptor.getInternalName(com.talnolio.jrebelbase.VmBooted.class), "booted", "Z");
		mv.visitJumpInsn(153, l0);
	}

	static int getClassVersion() {
		return classVersion;
	}

	/**
	 * Turns a ClassNotFoundException into a NoClassDefFoundError with the original exception as
	 * cause, so callers face no checked exception.
	 */
	static Class loadClassByName(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError) (new NoClassDefFoundError()).initCause(e);
		}
	}
}
