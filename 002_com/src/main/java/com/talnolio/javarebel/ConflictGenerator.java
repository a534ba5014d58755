/*
 * Emits private synthetic helper methods that stand in for a call whose owner or descriptor
 * changed: one that throws NoSuchMethodError, one that forwards a call with casts or through
 * invokedynamic, two for constructors, and one that wraps an invokedynamic instruction. Every
 * entry point first builds a key from its kind, owner or bootstrap, name, descriptor and opcode,
 * and reuses the helper name already stored under that key. New names are numbered by the map
 * size, so helpers are named _jr$$flc$0, _jr$$flc$1 and so on, in order of first generation and
 * whatever their kind.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashMap;

import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

/**
 * Generates synthetic conflict methods that bridge calls whose owner or
 * descriptor changed after remapping.
 */
class ConflictGenerator {

	private static final Logger2 LOG = Logger2.getLogger("Conflict");

	private final ClassVisitor classWriterFactory;

	/**
	 * Supplies the class loader and original class name for every cast emitted through CastHelper.
	 */
	private final ClassRemapper mapper;

	/**
	 * Read for its class file version, which decides whether methodConflict may use invokedynamic,
	 * and for its name in log output.
	 */
	private final ClassChange classInfo;

	/**
	 * Maps each generation key to its helper name. Its size numbers the next helper, so removing
	 * an entry would let a later helper reuse an existing name.
	 */
	private final HashMap<String, String> generatedNames = new HashMap<String, String>();

	int conflictCount = 0;

	/**
	 * construct a new ConflictGenerator that will use the provided class visitor
	 * to generate the conflict methods.
	 */
	ConflictGenerator(ClassVisitor classWriterFactory, ClassRemapper mapper, ClassChange classInfo) {
		this.classWriterFactory = classWriterFactory;
		this.mapper = mapper;
		this.classInfo = classInfo;
	}

	/**
	 * Returns a static helper with the caller's descriptor methodDesc whose body always throws
	 * NoSuchMethodError with the message ownerKey.methodName followed by the target descriptor. It
	 * has no return instruction because it never completes normally.
	 */
	String noSuchMethodConflict(int opcode, String ownerKey, String methodName, String methodDesc, NameSource info) {
		String conflictName;
		String targetDesc = info.getDescriptor();
		// For owner a/B, name m, target (I)V and invokestatic the key is nosuchmethod-a/Bm(I)V184,
		// so the same member reached with another opcode gets its own helper.
		String key = "nosuchmethod-" + ownerKey + methodName + targetDesc + opcode;
		String name = generatedNames.get(key);
		if (name != null) {
			conflictName = name;
		} else {
			LOG.info("Generating NoSuchMethod conflict method in '{}' for owner '{}' with name '{}' and desc '{}', current owner is '{}'", info.getTargetName(), ownerKey,
					methodName, methodDesc, info.getOwner());

			// The name is numbered before the put: with two helpers of any kind already generated,
			// this one becomes _jr$$flc$2.
			conflictName = "_jr$$flc$" + (generatedNames.size());
			generatedNames.put(key, conflictName);
			MethodVisitor mw = classWriterFactory.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, conflictName, methodDesc, null, null);

			mw.visitCode();

			mw.visitTypeInsn(Opcodes.NEW, "java/lang/NoSuchMethodError");
			mw.visitInsn(Opcodes.DUP);
			mw.visitLdcInsn(ownerKey + "." + methodName + targetDesc);
			mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/NoSuchMethodError", "<init>", "(" + ClassSetHolder.STRING_DESC + ")V", false);
			mw.visitInsn(Opcodes.ATHROW);

			TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(targetDesc);
			int argsSize = BytecodeHelper.argumentSize(argTypes, false);
			// Two stack slots beyond the arguments cover the new error reference and its DUP; the
			// same value is passed for both limits.
			int stackSize = argsSize + 2;

			mw.visitMaxs(stackSize, stackSize);
			mw.visitEnd();
		}

		return conflictName;
	}

	/**
	 * @param opcode
	 *            invoke opcode of the call
	 * @param ownerKey
	 *            owner of the invoked method
	 * @param methodName
	 *            method name
	 * @param methodDesc
	 *            remapped method descriptor
	 * @param itf
	 *            is interface
	 * @param reload
	 *            when set, the call is never emitted as invokedynamic
	 * @param reloadSource
	 *            target of the call
	 * @return the name of method used for the conflict.
	 */
	String methodConflict(int opcode, String ownerKey, String methodName, String methodDesc, boolean itf, boolean reload, NameSource reloadSource) {
		String conflictName;
		// With a ConflictTarget source, getName yields the mapped descriptor, so sourceDesc is a
		// descriptor, not a name; argument and return types are read from it alongside targetDesc.
		String targetDesc = reloadSource.getDescriptor();
		String sourceDesc = reloadSource.getName();
		String key = "method-" + ownerKey + methodName + targetDesc + opcode;
		String name = generatedNames.get(key);
		if (name != null) {
			conflictName = name;
		} else {
			LOG.info("Generating conflict method in '{}' for owner '{}' with name '{}' and desc '{}'", reloadSource.getTargetName(), ownerKey, methodName, methodDesc);

			conflictName = "_jr$$flc$" + (generatedNames.size());
			generatedNames.put(key, conflictName);
			boolean isStatic = opcode == Opcodes.INVOKESTATIC;
			boolean isSpecial = opcode == Opcodes.INVOKESPECIAL;
			// invokedynamic is used only when reload is unset, getVersion() is at least 51 and the
			// JVM allows it. Otherwise casts and a direct invoke are emitted.
			boolean indy = !reload && getClassInfo().getVersion() >= 51 && RebelFlags.isIndyEnabled();
			// An invokespecial helper stays an instance method, so slot 0 holds the receiver.
			// Other helpers are static, and for any non-static opcode the receiver then arrives as
			// the first parameter, still loaded from slot 0.
			int flags = Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC;
			if (!isSpecial) {
				flags |= Opcodes.ACC_STATIC;
			}
			MethodVisitor mw = classWriterFactory.visitMethod(flags, conflictName, methodDesc, null, null);
			mw.visitCode();
			ClassReadUtil.readPlain(mw);
			TypeDescriptor[] mappedArgTypes = TypeDescriptor.getArgumentTypes(targetDesc);
			TypeDescriptor mappedReturn = TypeDescriptor.getReturnType(targetDesc);
			TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(sourceDesc);
			TypeDescriptor returnType = TypeDescriptor.getReturnType(sourceDesc);
			// stackSize doubles as the next local slot to load and as the operand stack depth,
			// since each loaded value is pushed once.
			int stackSize = 0;
			int offset = 0;
			if (!isStatic) {
				mw.visitVarInsn(Opcodes.ALOAD, 0);
				// Without invokedynamic, the receiver is cast to the target owner whenever that
				// owner differs from ownerKey.
				if (!indy && !ownerKey.equals(reloadSource.getOwner())) {
					emitConversion(mw, TypeDescriptor.getObjectType(reloadSource.getOwner()));
				}
				stackSize++;
			} else if (methodName.startsWith("_jr$") && (methodName.startsWith("_jr$$sg$") || methodName.startsWith("_jr$$sp$") || methodName.startsWith("_jr$ig$") || methodName.startsWith("_jr$ip$"))) {
				/* javeleon support - skip the first parameter */
				mw.visitVarInsn(Opcodes.ALOAD, 0);
				if (!ownerKey.equals(reloadSource.getOwner())) {
					emitConversion(mw, TypeDescriptor.getObjectType(reloadSource.getOwner()));
				}
				stackSize++;
				// Parameter 0 is already loaded, so the loop starts at index 1 and reads the next
				// value from slot 1.
				offset = 1;

			}
			// load args and type cast if needed
			for (int i = offset; i < mappedArgTypes.length; i++) {
				// The adapted type is written back into mappedArgTypes so that the invoke
				// descriptor built below uses it too.
				mappedArgTypes[i] = adaptType(mappedArgTypes[i], argTypes[i]);
				// For example, with a receiver in slot 0 and target arguments
				// (JLjava/lang/String;), the long loads from slot 1, stackSize becomes 3, and the
				// String loads from slot 3.
				mw.visitVarInsn(mappedArgTypes[i].getOpcode(Opcodes.ILOAD), stackSize);
				stackSize += mappedArgTypes[i].getSize();

				// no need to cast if it is indy
				if (!indy && !mappedArgTypes[i].equals(argTypes[i])) {
					emitConversion(mw, mappedArgTypes[i]);
				}
			}
			TypeDescriptor adaptedReturn = adaptType(mappedReturn, returnType);
			// This descriptor, built from the adapted types, is what the direct invoke uses, and
			// that invoke is aimed at the owner from reloadSource rather than ownerKey.
			String mappedDesc = TypeDescriptor.getMethodDescriptor(adaptedReturn, mappedArgTypes);

			LOG.info("Generate bytecode to invoke conflict method in '{}' with owner '{}', name '{}' and desc '{}'", reloadSource.getTargetName(), reloadSource.getOwner(),
					methodName, mappedDesc);

			if (indy) {
				// invokedynamic
				CallSiteRewriter.emitConflictSite(mw, this, reloadSource, argTypes, returnType, methodName, opcode);
			} else {
				ClassReadUtil.readNoCode(mw);
				// call the conflict method
				mw.visitMethodInsn(opcode, reloadSource.getOwner(), methodName, mappedDesc, itf);
				ClassReadUtil.readNoFrames(mw);

				// convert the result back to the expected return type if it was adapted
				if (!adaptedReturn.equals(returnType)) {
					emitConversion(mw, returnType);
				}
			}

			mw.visitInsn(returnType.getOpcode(Opcodes.IRETURN));

			mw.visitMaxs(stackSize + 1, stackSize + 1);
			mw.visitEnd();
		}

		return conflictName;
	}

	/**
	 * Returns type unchanged unless it is an object type, or an array of one, whose counterpart in
	 * originalType is a tracked inner class name with a module loader. That name is then replaced
	 * by its backward name from ClassVersions, keeping the array dimensions. Primitive types and
	 * primitive arrays are never changed.
	 */
	private TypeDescriptor adaptType(final TypeDescriptor type, TypeDescriptor originalType) {
		if (type.getSort() == TypeDescriptor.ARRAY) {
			int dim = type.getDimensions();
			TypeDescriptor elType = type.getElementType();
			if (elType.getSort() == TypeDescriptor.OBJECT) {
				return BytecodeHelper.arrayOf(dim, adaptType(elType, originalType.getElementType()));
			}
		} else if (type.getSort() == TypeDescriptor.OBJECT) {
			// map the original type back to the name known to its loader
			String internalName = originalType.getInternalName();
			if (NameUtil.isTrackedName(internalName) && ClassUtil.isInnerClassName(internalName)) {
				ReloadModuleGroup loader = ReloadSupport.lookupModule(originalType.getClassName()).getLoader();
				if (loader != null) {
					ClassVersions versions = ClassVersions.createFromName(loader, internalName);
					internalName = versions.getBackwardName(internalName, loader.getClassLoader());
					return TypeDescriptor.getObjectType(internalName);
				}
			}

		}

		return type;
	}

	/**
	 * Returns a static helper with descriptor desc that calls no constructor. It packs its
	 * parameters, read by the target constructor's types, into a new Object array and returns it,
	 * boxing primitives and casting remapped references.
	 */
	String constructorConflict(int opcode, String owner, String constructorName, String desc, NameSource info) {
		String conflictName;
		String targetConstructor = info.getDescriptor();

		String key = "constructor-" + owner + constructorName + targetConstructor + opcode;
		String name = generatedNames.get(key);
		if (name != null) {
			conflictName = name;
		} else {
			conflictName = "_jr$$flc$" + (generatedNames.size());
			generatedNames.put(key, conflictName);

			LOG.info("Generating conflict method for constructor in '{}' for owner '{}' with name '{}' and desc '{}'", info.getTargetName(), owner, constructorName, desc);

			MethodVisitor mw = classWriterFactory.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, conflictName, desc, null, null);
			mw.visitCode();

			int stackSize = 0;
			TypeDescriptor[] targetTypes = TypeDescriptor.getArgumentTypes(targetConstructor);
			TypeDescriptor[] mappedArgTypes = TypeDescriptor.getArgumentTypes(desc);

			BytecodeHelper.pushInt(mw, targetTypes.length);
			mw.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");

			int ind = 0;
			for (int i = 0; i < targetTypes.length; i++) {
				// Each element store needs array, index and value on the stack; the DUP keeps the
				// array reference for the next iteration and for ARETURN.
				mw.visitInsn(Opcodes.DUP);
				BytecodeHelper.pushInt(mw, i);
				mw.visitVarInsn(targetTypes[i].getOpcode(Opcodes.ILOAD), ind);

				if (targetTypes[i].getDescriptor().length() != 1) {
					// cast the arg if its type was remapped
					if (!mappedArgTypes[i].equals(targetTypes[i])) {
						CastHelper.emitCast(mw, targetTypes[i], mapper.getLoaderInfo().getClassLoader(), mapper.getOriginalName());
					}
				} else {
					// just box, since it is PrimitiveType
					PrimitiveType type = PrimitiveType.valueOf(targetTypes[i].getDescriptor());
					type.emitBox(mw);
				}

				mw.visitInsn(Opcodes.AASTORE);

				// ind tracks the local slot, so a long or double parameter advances it by two.
				ind += targetTypes[i].getSize();
			}

			mw.visitInsn(Opcodes.ARETURN); // conflict constructor always return object array

			mw.visitMaxs(stackSize + 1, stackSize + 1);
			mw.visitEnd();
		}

		return conflictName;
	}

	/**
	 * Returns a static helper that allocates owner and passes its parameters to the constructor
	 * given by info's owner and descriptor, casting each one whose remapped type differs. It then
	 * returns the new instance.
	 */
	String fullConstructorConflict(int opcode, String owner, String name, String desc, NameSource info) {
		String conflictName;
		String targetConstructor = info.getDescriptor();

		String key = "full-constructor-" + owner + name + targetConstructor + opcode;
		String generated = generatedNames.get(key);
		if (generated != null) {
			conflictName = generated;
		} else {
			conflictName = "_jr$$flc$" + (generatedNames.size());
			generatedNames.put(key, conflictName);

			LOG.info("Generating full signature conflict method for constructor in '{}' for owner '{}' with name '{}' and desc '{}'", info.getTargetName(), owner, name, desc);

			MethodVisitor mw = classWriterFactory.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, conflictName, desc, null, null);
			mw.visitCode();

			int stackSize = 0;
			TypeDescriptor[] targetTypes = TypeDescriptor.getArgumentTypes(targetConstructor);
			TypeDescriptor[] mappedArgTypes = TypeDescriptor.getArgumentTypes(desc);

			mw.visitTypeInsn(Opcodes.NEW, owner);
			// The duplicate survives the constructor call, which consumes one reference, and is
			// what ARETURN returns.
			mw.visitInsn(Opcodes.DUP);

			int ind = 0;
			for (int i = 0; i < targetTypes.length; i++) {
				mw.visitVarInsn(targetTypes[i].getOpcode(Opcodes.ILOAD), ind);

				if (!mappedArgTypes[i].equals(targetTypes[i])) {
					CastHelper.emitCast(mw, targetTypes[i], mapper.getLoaderInfo().getClassLoader(), mapper.getOriginalName());
				}

				ind += targetTypes[i].getSize();
			}

			mw.visitMethodInsn(opcode, info.getOwner(), name, info.getDescriptor(), false);

			// return the instance
			mw.visitInsn(Opcodes.ARETURN);

			mw.visitMaxs(stackSize + 1, stackSize + 1);
			mw.visitEnd();
		}

		return conflictName;
	}

	/**
	 * Casts the value on top of the stack to mappedType using the mapper's class loader and
	 * original name.
	 */
	private void emitConversion(MethodVisitor mw, TypeDescriptor mappedType) {
		CastHelper.emitCast(mw, mappedType, mapper.getLoaderInfo().getClassLoader(), mapper.getOriginalName());
	}

	ClassChange getClassInfo() {
		return classInfo;
	}

	ClassLoader getClassLoader() {
		return classInfo.getOwner().getLoader().getClassLoader();
	}

	/**
	 * @param indyName
	 *            get the name of the function invoked
	 * @param bootstrap
	 *            bootstrap invoke method
	 * @param bootstrapArguments
	 *            bootstrap invoke method arguments
	 * @param mappedDescriptor
	 *            remapped method descriptor
	 * @param originalDescriptor
	 *            original method descriptor
	 * @return conflict method name
	 */
	String indyConflict(String indyName, Handle bootstrap, Object[] bootstrapArguments, String mappedDescriptor, String originalDescriptor) {
		// The key covers the bootstrap handle, call name, original descriptor and bootstrap
		// arguments, but not mappedDescriptor.
		String key = "indy-" + bootstrap.toString() + indyName + originalDescriptor + Arrays.toString(bootstrapArguments);
		String name = generatedNames.get(key);
		if (name != null) {
			// indy method can be already instrumented
			return name;
		} else {
			LOG.info("Generating conflict method for indy method in '{}' for name '{}' and desc '{}'", classInfo.getName(), indyName, mappedDescriptor);
			String conflictName = "_jr$$flc$" + (generatedNames.size());
			generatedNames.put(key, conflictName);
			// The helper takes mappedDescriptor and converts each parameter to its original type.
			// It then runs the original invokedynamic and converts the result to the mapped return
			// type.
			MethodVisitor mw = classWriterFactory.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC | Opcodes.ACC_SYNTHETIC, conflictName, mappedDescriptor, null, null);
			mw.visitCode();

			TypeDescriptor[] targetTypes = TypeDescriptor.getArgumentTypes(originalDescriptor);
			TypeDescriptor[] mappedArgTypes = TypeDescriptor.getArgumentTypes(mappedDescriptor);

			int argOffset = 0;
			for (int i = 0; i < targetTypes.length; i++) {
				mw.visitVarInsn(targetTypes[i].getOpcode(Opcodes.ILOAD), argOffset);
				argOffset += targetTypes[i].getSize();

				if (!targetTypes[i].equals(mappedArgTypes[i])) {
					emitConversion(mw, targetTypes[i]);
				}
			}

			mw.visitInvokeDynamicInsn(indyName, originalDescriptor, bootstrap, bootstrapArguments);

			// cast to the mapped type if necessary

			TypeDescriptor mappedReturnType = TypeDescriptor.getReturnType(mappedDescriptor);
			if (!(TypeDescriptor.getReturnType(originalDescriptor).equals(mappedReturnType))) {
				emitConversion(mw, mappedReturnType);
			}

			mw.visitInsn(mappedReturnType.getOpcode(Opcodes.IRETURN));

			mw.visitMaxs(argOffset + 1, argOffset + 1);
			mw.visitEnd();
			return conflictName;
		}
	}
}
