/*
 * Emits private synthetic bridge methods into a class being built, one per distinct conflicting
 * reference, and returns their names for callers to invoke instead of the original member. Each
 * generator builds a cache key from its kind, owner, name, ConflictInfo descriptor and opcode, or
 * for invokedynamic from the bootstrap data, and returns the cached name on a repeat. Otherwise it
 * names the new method "_jr$$flc$" plus the current cache size. Bridges load their parameters,
 * convert values whose types differ between the two descriptors through ReflectionBridgeEmitter
 * with the mapping context's loader and class name, and then throw, invoke, or pack the arguments.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashMap;

/*
 * Generates synthetic helper methods used to resolve member reference conflicts.
 */
class ConflictMethodGenerator {

	private static final Logger2 LOG = Logger2.getLogger("Conflict");

	/**
	 * Maps cache keys to generated method names; entries are only added here and names use the
	 * size before insertion, so names within one generator never repeat.
	 */
	private final HashMap<String, String> conflictNames = new HashMap<String, String>();
	private final ClassVisitor classBuilder;
	private final BaseRemapper mappingContext;
	private final ClassContext classInfo;

	int conflictCount = 0;

	ConflictMethodGenerator(ClassVisitor classBuilder, BaseRemapper mapper, ClassContext classInfo) {
		this.classBuilder = classBuilder;
		this.mappingContext = mapper;
		this.classInfo = classInfo;
	}

	/*
	 * Generate conflict method that throws NoSuchMethodError for the
	 * referenced member.
	 */
	String generateNoSuchMethodConflict(int opcode, String owner, String name, String desc, ConflictInfo info) {
		String infoDesc = info.getDesc();
		// The opcode is part of the key, so one member reached through different call instructions
		// gets separate bridges.
		String key = "nosuchmethod-" + owner + name + infoDesc  + opcode;
		String existing = conflictNames.get(key);
		if (existing != null) {
			return existing;
		}
		LOG.info("Generating NoSuchMethod conflict method in '{}' for owner '{}' with name '{}' and desc '{}', current owner is '{}'", info.getClassName(), owner, name, desc, info.getOwner());
		// Example: with three bridges already cached, the new one is named "_jr$$flc$3".
		String methodName = "_jr$$flc$" + conflictNames.size();
		conflictNames.put(key, methodName);
		// ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC
		MethodVisitor mb = classBuilder.visitMethod(4106, methodName, desc, null, null);

		mb.visitCode();
		mb.visitTypeInsn(187 /* NEW */, "java/lang/NoSuchMethodError");
		mb.visitInsn(89 /* DUP */);
		// The message is owner and name followed by the ConflictInfo descriptor, not the bridge's
		// own descriptor.
		mb.visitLdcInsn(owner + "." + name + infoDesc);
		mb.visitMethodInsn(183 /* INVOKESPECIAL */, "java/lang/NoSuchMethodError", "<init>", "(" + ClassNames.STRING_DESC + ")V", false);
		mb.visitInsn(191 /* ATHROW */);
		int size = BytecodeConstants.computeArgumentSlots(JavaType.parseArgumentTypes(infoDesc), false);
		mb.visitMaxs(size + 2, size + 2);
		mb.visitEnd();

		return methodName;
	}

	/**
	 * Generate conflict method for method invocation when
	 * referenced class has incompatible signature.
	 */
	String generateConflictMethod(int opcode, String owner, String name, String desc, boolean isInterface, ConflictInfo info) {
		String infoDesc = info.getDesc();
		String infoMappedDesc = info.getMappedDesc();
		String key = "method-" + owner + name + infoDesc + opcode;
		String existing = conflictNames.get(key);
		if (existing != null) {
			return existing;
		}
		LOG.info("Generating conflict method in '{}' for owner '{}' with name '{}' and desc '{}'", info.getClassName(), owner, name, desc);
		String methodName = "_jr$$flc$" + conflictNames.size();
		conflictNames.put(key, methodName);
		// Only a non-constructor INVOKESPECIAL makes an instance bridge, keeping this in slot 0;
		// all other bridges are static and take any receiver as their first parameter.
		boolean isStaticCall = (opcode == 184 /* INVOKESTATIC */);
		boolean isInit = "<init>".equals(name);
		boolean isSpecialCall = (opcode == 183 /* INVOKESPECIAL */ && !isInit);
		MethodVisitor mb = classBuilder.visitMethod(
				(0x1002 /* ACC_PRIVATE | ACC_SYNTHETIC */) | (isSpecialCall ? 0 : 8 /* ACC_STATIC */),
				methodName, desc, null, null
		);

		mb.visitCode();

		MethodGuard.enter(mb);

		JavaType argTypes[] = JavaType.parseArgumentTypes(infoDesc);
		JavaType retType = JavaType.parseReturnType(infoDesc);
		JavaType mappedArgTypes[] = JavaType.parseArgumentTypes(infoMappedDesc);
		JavaType mappedRetType = JavaType.parseReturnType(infoMappedDesc);
		int slot = 0;
		int firstArg = 0;
		// A constructor bridge allocates the ConflictInfo owner and duplicates it, so one
		// reference survives the constructor call to be returned.
		if (isInit) {
			mb.visitTypeInsn(187 /* NEW */, info.getOwner());
			mb.visitInsn(89 /* DUP */);
		} else if (isStaticCall) {
			if (name.startsWith("_jr$") &&
					(name.startsWith("_jr$$sg$") ||
					 name.startsWith("_jr$$sp$") ||
					 name.startsWith("_jr$ig$") ||
					 name.startsWith("_jr$ip$"))) {
				// For these accessors the first argument is the receiver,
				// so it is loaded as such and skipped in the argument list
				mb.visitVarInsn(25 /* ALOAD */, 0);
				// The receiver is converted to the ConflictInfo owner only when that owner differs
				// from the referenced one.
				if (!owner.equals(info.getOwner())) {
					emitTypeConversion(mb, JavaType.getObjectType(info.getOwner()));
				}
				slot++;
				firstArg = 1;
			}
		} else {
			mb.visitVarInsn(25 /* ALOAD */, 0);
			if (!owner.equals(info.getOwner())) {
				emitTypeConversion(mb, JavaType.getObjectType(info.getOwner()));
			}
			slot++;
		}

		for (int i = firstArg; i < argTypes.length; i++) {
			// argTypes is rewritten in place so the descriptor built below uses the remapped
			// types; a firstArg of 1 skips the receiver already loaded.
			argTypes[i] = remapConflictType(argTypes[i], mappedArgTypes[i]);
			// getOpcode on ILOAD picks the load instruction for the type, and getSize advances two
			// slots for long and double.
			mb.visitVarInsn(argTypes[i].getOpcode(21 /* ILOAD */), slot);
			slot += argTypes[i].getSize();

			// Check if we need to convert arguments
			if (!argTypes[i].equals(mappedArgTypes[i])) {
				emitTypeConversion(mb, argTypes[i]);
			}
		}

		// Infer a new method descriptor because array and object types might change
		JavaType newRetType = remapConflictType(retType, mappedRetType);
		// The invoked descriptor is rebuilt from the remapped types rather than taken from
		// infoDesc as is.
		String newDesc = JavaType.getMethodDescriptor(newRetType, argTypes);
		LOG.info("Generate bytecode to invoke conflict method in '{}' with owner '{}', name '{}' and desc '{}'", info.getClassName(), info.getOwner(), name, newDesc);

		MethodGuard.mark(mb);
		mb.visitMethodInsn(opcode, info.getOwner(), name, newDesc, isInterface);
		MethodGuard.exit(mb);

		// Constructor bridges return the new object, converted to the referenced owner's type when
		// it differs; others convert to and return with the mapped return type.
		if (isInit) {
			if (!owner.equals(info.getOwner())) {
				emitTypeConversion(mb, JavaType.getObjectType(owner));
			}
			mb.visitInsn(176 /* ARETURN */);
		} else {
			if (!newRetType.equals(mappedRetType)) {
				emitTypeConversion(mb, mappedRetType);
			}
			mb.visitInsn(mappedRetType.getOpcode(172 /* IRETURN */));
		}

		// Stack and locals are both sized as the used slots plus one.
		mb.visitMaxs(slot + 1, slot + 1);
		mb.visitEnd();

		return methodName;
	}

	private JavaType remapConflictType(JavaType type, JavaType mappedType) {
		// Object arrays are remapped through their element type and rebuilt with the same
		// dimensions; primitive arrays and primitives come back unchanged.
		if (type.getSort() == 9 /* ARRAY */) {
			int dims = type.getDimensions();
			JavaType element = type.getElementType();
			if (element.getSort() == 10 /* OBJECT */) {
				return BytecodeConstants.arrayOf(dims, remapConflictType(element, mappedType.getElementType()));
			}
		} else if (type.getSort() == 10 /* OBJECT */) {
			// The mapped type's name decides: only public classes with plain names are
			// reverse-mapped through their group's loader, otherwise the original type is kept.
			String className = mappedType.getClassName();
			if (NameFilter.isPlainName(className) && AccessChecker.isPublicClass(className)) {
				ReloadModuleGroup group = ReloadController.findModuleByName(mappedType.getInternalName()).getGroup();
				if (group != null) {
					return JavaType.getObjectType(ClassVersion.forClassName(className).mapReverse(className, group.getLoader()));
				}
			}
		}
		return type;
	}

	/**
	 * Generate conflict method for constructor invocation when
	 * referenced class has incompatible signature.
	 */
	String generateConstructorConflict(int opcode, String owner, String name, String desc, ConflictInfo info) {
		String infoDesc = info.getDesc();
		String key = "constructor-" + owner + name + infoDesc  + opcode;
		String existing = conflictNames.get(key);
		if (existing != null) {
			return existing;
		}
		String methodName = "_jr$$flc$" + conflictNames.size();
		conflictNames.put(key, methodName);
		LOG.info("Generating conflict method for constructor in '{}' for owner '{}' with name '{}' and desc '{}'", info.getClassName(), owner, name, desc);
		// ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC
		MethodVisitor mb = classBuilder.visitMethod(4106, methodName, desc, null, null);
		mb.visitCode();
		int stackExtra = 0;

		JavaType[] infoArgs = JavaType.parseArgumentTypes(infoDesc);
		JavaType[] descArgs = JavaType.parseArgumentTypes(desc);

		// This bridge calls no constructor; it packs every argument into a new Object array and
		// returns it. Example: for "(ILjava/lang/String;)V" the array has length 2, element 0 the
		// boxed int from slot 0 and element 1 the string from slot 1.
		BytecodeConstants.pushInt(mb, infoArgs.length);
		mb.visitTypeInsn(189 /* ANEWARRAY */, "java/lang/Object");

		int slot = 0;

		for (int i = 0; i < infoArgs.length; i++) {
			mb.visitInsn(89 /* DUP */);
			BytecodeConstants.pushInt(mb, i);
			mb.visitVarInsn(infoArgs[i].getOpcode(21 /* ILOAD */), slot);
			// A one-character descriptor marks a primitive, which must be boxed before AASTORE;
			// references are converted only when the two descriptors disagree.
			if (infoArgs[i].getDescriptor().length() == 1) {
				PrimitiveBoxer.valueOf(infoArgs[i].getDescriptor()).box(mb);
			} else if (!descArgs[i].equals(infoArgs[i])) {
				ReflectionBridgeEmitter.emitConversion(mb, infoArgs[i], mappingContext.getModuleGroup().getLoader(), mappingContext.getClassName());
			}
			mb.visitInsn(83 /* AASTORE */);
			slot += infoArgs[i].getSize();
		}

		mb.visitInsn(176 /* ARETURN */);
		mb.visitMaxs(stackExtra + 1, stackExtra + 1);
		mb.visitEnd();
		return methodName;
	}

	/**
	 * Generate conflict method that creates a new instance of the owner
	 * by invoking the constructor with the full conflict signature.
	 */
	String generateFullConstructorConflict(int opcode, String owner, String name, String desc, ConflictInfo info) {
		String infoDesc = info.getDesc();
		String key = "full-constructor-" + owner + name + infoDesc  + opcode;
		String existing = conflictNames.get(key);
		if (existing != null) {
			return existing;
		}
		String methodName = "_jr$$flc$" + conflictNames.size();
		conflictNames.put(key, methodName);
		LOG.info("Generating full signature conflict method for constructor in '{}' for owner '{}' with name '{}' and desc '{}'", info.getClassName(), owner, name, desc);
		// ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC
		MethodVisitor mb = classBuilder.visitMethod(4106, methodName, desc, null, null);
		mb.visitCode();
		int stackExtra = 0;

		JavaType[] infoArgs = JavaType.parseArgumentTypes(infoDesc);
		JavaType[] descArgs = JavaType.parseArgumentTypes(desc);

		// Unlike generateConstructorConflict, this bridge really constructs the ConflictInfo
		// owner, converting arguments where the two descriptors disagree.
		mb.visitTypeInsn(187 /* NEW */, info.getOwner());
		mb.visitInsn(89 /* DUP */);

		int slot = 0;

		for (int i = 0; i < infoArgs.length; i++) {
			mb.visitVarInsn(infoArgs[i].getOpcode(21 /* ILOAD */), slot);
			if (!descArgs[i].equals(infoArgs[i])) {
				ReflectionBridgeEmitter.emitConversion(mb, infoArgs[i], mappingContext.getModuleGroup().getLoader(), mappingContext.getClassName());
			}
			slot += infoArgs[i].getSize();
		}

		// The constructor is called with the ConflictInfo descriptor, leaving the instance from
		// NEW on the stack for ARETURN.
		mb.visitMethodInsn(opcode, info.getOwner(), name, info.getDesc(), false);
		if (!owner.equals(info.getOwner())) {
			emitTypeConversion(mb, JavaType.getObjectType(owner));
		}
		mb.visitInsn(176 /* ARETURN */);
		mb.visitMaxs(stackExtra + 1, stackExtra + 1);
		mb.visitEnd();
		return methodName;
	}

	private void emitTypeConversion(MethodVisitor mb, JavaType type) {
		ReflectionBridgeEmitter.emitConversion(mb, type, mappingContext.getModuleGroup().getLoader(), mappingContext.getClassName());
	}

	ClassContext getClassInfo() {
		return classInfo;
	}

	ClassLoader getClassLoader() {
		// The loader comes from the class info's lookup group, not from the mapping context.
		return classInfo.getLookup().getGroup().getLoader();
	}

	String generateIndyConflict(String name, Handle bsm, Object[] bsmArgs, String desc, String indyDesc) {
		// Bootstrap handle, its arguments and the call-site descriptor all enter the key, so sites
		// differing in any of them get their own bridge.
		String key = "indy-" + bsm.toString() + name + indyDesc + Arrays.toString(bsmArgs);
		String existing = conflictNames.get(key);
		if (existing != null) {
			return existing;
		}
		LOG.info("Generating conflict method for indy method in '{}' for name '{}' and desc '{}'", classInfo.getName(), name, desc);
		String methodName = "_jr$$flc$" + conflictNames.size();
		conflictNames.put(key, methodName);
		// ACC_PRIVATE | ACC_STATIC | ACC_SYNTHETIC
		MethodVisitor mb = classBuilder.visitMethod(4106, methodName, desc, null, null);
		mb.visitCode();

		JavaType[] indyArgs = JavaType.parseArgumentTypes(indyDesc);
		JavaType[] descArgs = JavaType.parseArgumentTypes(desc);

		int slot = 0;

		for (int i = 0; i < indyArgs.length; i++) {
			mb.visitVarInsn(indyArgs[i].getOpcode(21 /* ILOAD */), slot);
			slot += indyArgs[i].getSize();

			// Arguments are loaded by the call-site descriptor's types and converted when they
			// differ from the bridge descriptor's.
			if (!indyArgs[i].equals(descArgs[i])) {
				emitTypeConversion(mb, indyArgs[i]);
			}
		}

		mb.visitInvokeDynamicInsn(name, indyDesc, bsm, bsmArgs);

		JavaType retType = JavaType.parseReturnType(desc);

		// The result is converted to the bridge's return type when the two return types differ,
		// and returned with that type's opcode.
		if (!JavaType.parseReturnType(indyDesc).equals(retType)) {
			emitTypeConversion(mb, retType);
		}

		mb.visitInsn(retType.getOpcode(172 /* IRETURN */));

		mb.visitMaxs(slot + 1, slot + 1);
		mb.visitEnd();
		return methodName;
	}


}
