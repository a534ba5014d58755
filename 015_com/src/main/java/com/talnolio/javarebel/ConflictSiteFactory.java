package com.talnolio.javarebel;

import com.talnolio.reload.ReloadController;
import com.talnolio.reload.ReloadModuleGroup;

/** Creates ConflictEmitter instances based on the conflict info and call type. */
class ConflictSiteFactory {

	/**
	 * Creates the appropriate ConflictEmitter for a call site.
	 *
	 * @param info the conflict info describing the target
	 * @param name the original method name
	 * @param opcode the bytecode opcode
	 * @param itf whether the owner is an interface
	 * @param methodGen the conflict method generator for creating/reusing methods
	 * @param bootstrapMethod true when the target comes from a bootstrap method argument
	 * @return the emitter to use for this call site
	 */
	static ConflictEmitter createInvokeSite(ConflictInfo info, String name, int opcode, boolean itf, ConflictMethodGenerator methodGen, boolean bootstrapMethod) {
		info.getTargetClass();

		boolean isCtor = "<init>".equals(name);
		// A non-constructor invokespecial may keep its opcode
		boolean fixStaticCall = opcode == 183 && !isCtor;

		// Opcodes 183 and 184 are invokespecial and invokestatic. A static helper call is used for
		// bootstrap arguments, constructors, class files below version 51 (which cannot hold
		// invokedynamic) or when indy is off. Otherwise an invokedynamic site is built.
		if (bootstrapMethod || isCtor || methodGen.getClassInfo().getClassFile().getVersion() < 51 || !RebelFlags.isIndyEnabled()) {
			String owner = info.getOwner();
			String desc = info.getDescriptor();
			if (isCtor) {
				// Constructor helpers return the new object: "(I)V" on owner a/Foo becomes
				// "(I)La/Foo;".
				desc = desc.substring(0, desc.length() - 1) + "L" + owner + ";";
			}
			else if (opcode != 184 && !fixStaticCall) {
				// Instance calls pass the receiver first: "(I)V" on a/Foo becomes "(La/Foo;I)V". A
				// same-class invokespecial keeps its descriptor.
				desc = "(L" + owner + ";" + info.getDescriptor().substring(1);
			}

			String conflictMethod = null;
			if (isCtor) {
				if (bootstrapMethod) {
					conflictMethod = methodGen.generateFullConstructorConflict(opcode, owner, name, desc, info);
				}
				else {
					// Constructor call: return the arguments as Object[]
					desc = JavaType.getMethodDescriptor(JavaType.getType("[Ljava/lang/Object;"), JavaType.getArgumentTypes(desc));
					// Example: "(I)La/Foo;" becomes "(I)[Ljava/lang/Object;", and the caller
					// unpacks the array.
					conflictMethod = methodGen.generateConstructorConflict(opcode, owner, name, desc, info);
				}
			}
			else if (fixStaticCall && !info.getTargetClass().equals(info.getOwner())) {
				// Invokespecial on another class: call a static method that takes the receiver
				desc = "(L" + owner + ";" + info.getDescriptor().substring(1);
				conflictMethod = methodGen.generateNoSuchMethodConflict(opcode, owner, name, desc, info);
				// The generated helper is static, so it must not be called with invokespecial
				// below.
				fixStaticCall = false;
			}
			else {
				conflictMethod = methodGen.generateConflictMethod(opcode, owner, name, desc, itf, info);
			}

			// Only a same-class invokespecial stays invokespecial; every other helper is called
			// with invokestatic.
			return new MethodInsnSpec(
				fixStaticCall ? 183 : 184,
				info.getConflictOwner(), conflictMethod, desc,
				methodGen.getClassInfo().isInterface());
		}

		return createConflictSite(info, name, opcode, methodGen);
	}

	/**
	 * Builds an invokedynamic site whose reference arguments are erased to Object, so the site
	 * names none of those classes. The return type is kept unless the calling class cannot access
	 * it.
	 */
	private static ConflictEmitter createConflictSite(ConflictInfo info, String name, int opcode, ConflictMethodGenerator methodGen) {
		String owner = info.getOwner();
		String desc = info.getDescriptor();

		// Build object types descriptor
		JavaType[] types = JavaType.getArgumentTypes(desc);
		JavaType[] objTypes = new JavaType[types.length];
		for (int i = 0; i < types.length; i++) {
			objTypes[i] = toObjectType(types[i]);
		}

		// Find out whether the return type needs a conversion
		JavaType retType = JavaType.getReturnType(desc);
		JavaType fallback = null;

		if (!isAccessibleFrom(retType, methodGen.getClassInfo())) {
			fallback = retType;
			// The site then returns Object, and fallback records the type to cast back to after
			// the call.
			retType = toObjectType(JavaType.getReturnType(desc));
		}

		desc = JavaType.getMethodDescriptor(retType, objTypes);

		// Example: a virtual call "(La/Bar;I)La/Baz;" on a/Foo, with a/Baz inaccessible, becomes
		// "(La/Foo;Ljava/lang/Object;I)Ljava/lang/Object;".
		if (opcode != 184) {
			desc = "(L" + owner + ";" + desc.substring(1);
		}

		ClassLoader loader = methodGen.getClassLoader();
		return new ConflictInvokeDynamic(toHandleKind(opcode), owner, name, desc, info.getTargetDescriptor(), fallback, loader, methodGen.getClassInfo().getName());
	}

	/**
	 * The generated method is static on the class being rewritten and is called with oldDesc, so
	 * the operand stack stays as the original call site left it.
	 */
	public static ConflictEmitter createBootstrapSite(ConflictMethodGenerator methodGen, String name, Handle bsm, Object[] bsmArgs, String oldDesc, String newDesc) {
		String conflictMethod = methodGen.generateIndyConflict(name, bsm, bsmArgs, oldDesc, newDesc);
		return new MethodInsnSpec(184, methodGen.getClassInfo().getName(), conflictMethod, oldDesc, methodGen.getClassInfo().isInterface());
	}

	private static JavaType toObjectType(JavaType type) {
		// sorts 9 and 10 are array and object types
		return (type.getSort() == 9 || type.getSort() == 10) ? JavaType.getObjectType("java/lang/Object") : type;
	}

	/** Returns whether the given type is accessible from the specified class */
	private static boolean isAccessibleFrom(JavaType type, ClassContext from) {
		// We need to know if the array is of an inaccessible type
		if (type.getSort() == 9)
			return isAccessibleFrom(type.getElementType(), from);

		// For object types, a class that is already loaded is checked by its modifiers first;
		// failing that, reloaded-class metadata is checked.
		if (type.getSort() == 10) {
			ClassLoader loader = from.getLoaderContext().getLoader();

			// Check for an already existing class
			Class<?> clazz = from.getLoaderContext().loadClass(type.getInternalName());

			if (clazz != null)
				return !AccessFlags.isRestricted(clazz.getModifiers()) || AccessChecker.isAccessible(clazz.getName().replace('.', '/'),
						clazz.getClassLoader(), from.getName(), loader);

			// Check for a runtime-reloaded class
			String stripped = ReloadController.stripVersion(type.getInternalName());
			ReloadModuleGroup group = from.getLoaderContext().findGroupFor(stripped);

			if (group != null) {
				ClassContext ctx = group.getInfo(type.getInternalName());

				if (ctx != null)
					return !AccessFlags.isRestricted(ctx.getAccess()) || AccessChecker.isAccessible(type.getInternalName(), group.getLoader(),
							from.getName(), loader);
			}
		}
		// Primitives and types found nowhere count as accessible.
		return true;
	}

	/** Maps a method handle kind to the matching invoke opcode. */
	public static int toHandleOpcode(int kind) {
		// Kinds 5 to 9 are invokeVirtual, invokeStatic, invokeSpecial, newInvokeSpecial and
		// invokeInterface. Both special kinds map to 183, so toHandleKind(toHandleOpcode(8)) gives
		// 7. Unknown kinds give -1.
		switch (kind) {
		case 9:
			return 185;
		case 7:
		case 8:
			return 183;
		case 6:
			return 184;
		case 5:
			return 182;
		default:
			return -1;
		}
	}

	/** Maps an invoke opcode to the matching method handle kind. */
	public static int toHandleKind(int opcode) {
		// Unknown opcodes give -1.
		switch (opcode) {
		case 185:
			return 9;
		case 184:
			return 6;
		case 183:
			return 7;
		case 182:
			return 5;
		default:
			return -1;
		}
	}
}
