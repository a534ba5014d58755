/*
 * Redirects calls aimed at a changed class to generated conflict methods, and builds invokedynamic
 * conflict sites. rewriteMethodCall reshapes the descriptor: the receiver becomes an explicit
 * first argument and constructors return a value. It then asks the ConflictGenerator for the
 * method name. emitConflictSite emits an invokedynamic bootstrapped by
 * ConflictSiteFactory.makeConflictSite, erasing out-of-reach reference return types to Object and
 * casting them back afterwards. The two opcode helpers convert between invoke opcodes and method
 * handle kinds, which the lambda handle rewriting relies on.
 */
package com.talnolio.javarebel;

import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

class CallSiteRewriter {

	/**
	 * The result is INVOKESPECIAL only for a super call whose source name equals its owner. Every
	 * other case becomes INVOKESTATIC on ns.getTargetName(), with the interface flag taken from
	 * the class being rewritten rather than from itf.
	 */
	static RewrittenCall rewriteMethodCall(NameSource ns, String boundMethod, int opcode, boolean itf, ConflictGenerator conflicts, boolean patchDesc) {
		boolean isInit = "<init>".equals(boundMethod);
		boolean isSuperCall = opcode == Opcodes.INVOKESPECIAL && !isInit;
		String owner = ns.getOwner();
		String desc = ns.getDescriptor();
		
		if (isInit) {
			// adjust descriptor with owner
			desc = desc.substring(0, desc.length() - 1) + "L" + owner + ";";
		}
		else
			if (opcode != Opcodes.INVOKESTATIC && !isSuperCall)
				desc = "(L" + owner + ";" + ns.getDescriptor().substring(1);
		String name;
		if (isInit) {
			if (patchDesc) {
				// special rewriting for constructor patch.
				name = conflicts.fullConstructorConflict(opcode, owner, boundMethod, desc, ns);
			} else {
				// initializer descriptor returns Object[] instead
				desc = TypeDescriptor.getMethodDescriptor(TypeDescriptor.getType("[Ljava/lang/Object;"), TypeDescriptor.getArgumentTypes(desc));
				name = conflicts.constructorConflict(opcode, owner, boundMethod, desc, ns);
			}
		} else if (isSuperCall && !ns.getSourceName().equals(ns.getOwner())) {
			// A super call whose method comes from a different source class cannot stay an
			// invokespecial. It becomes a static call with the receiver prepended, and clearing
			// isSuperCall selects INVOKESTATIC in the result.
			desc = "(L" + owner + ";" + ns.getDescriptor().substring(1);
			name = conflicts.noSuchMethodConflict(opcode, owner, boundMethod, desc, ns);
			isSuperCall = false;
		} else {
			name = conflicts.methodConflict(opcode, owner, boundMethod, desc, itf, patchDesc, ns);
		}

		return new RewrittenCall(isSuperCall ? Opcodes.INVOKESPECIAL : Opcodes.INVOKESTATIC, ns.getTargetName(), name, desc, conflicts.getClassInfo().isInterface());
	}
	
	// when the return type is erased to Object, a checked cast follows the call site
	static void emitConflictSite(MethodVisitor mg, ConflictGenerator conflicts, NameSource ns, TypeDescriptor[] args, TypeDescriptor returnType, String name, int opcode) {
		String owner = ns.getOwner();
		// call site takes reference arguments as Object
		TypeDescriptor[] vargs = new TypeDescriptor[args.length];
		for (int i = 0; i < args.length; i++)
			vargs[i] = toObjectType(args[i]);
		// cast is true only when needsConflictCheck returns false, that is, for a package-private
		// return type (or an array of one) from another package. The indy then returns Object and
		// CastHelper casts the result back to ret.
		boolean cast = !needsConflictCheck(returnType, conflicts.getClassInfo());
		TypeDescriptor ret = null;
		if (cast) {
			ret = returnType;
			returnType = toObjectType(returnType);
		}
		String desc = TypeDescriptor.getMethodDescriptor(returnType, vargs);
		if (opcode != Opcodes.INVOKESTATIC)
			desc = "(L" + owner + ";" + desc.substring(1);
		ClassReadUtil.readNoCode(mg);
		// The static bootstrap arguments are the owner's type, the handle kind of the original
		// opcode (INVOKEVIRTUAL gives H_INVOKEVIRTUAL) and the original descriptor.
		mg.visitInvokeDynamicInsn(name, desc, new Handle(Opcodes.H_INVOKESTATIC, com.talnolio.jrebelbase.facade.ConflictSiteFactory.class.getName().replace('.', '/'), "makeConflictSite", "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/Class;ILjava/lang/String;)Ljava/lang/invoke/CallSite;", false), TypeDescriptor.getObjectType(ns.getOwner()), toOriginalOpcode(opcode), ns.getDescriptor());
		ClassReadUtil.readNoFrames(mg);
		if (ret != null)
			CastHelper.emitCast(mg, ret, conflicts.getClassLoader(), conflicts.getClassInfo().getName());
	}

	/**
	 * Returns false only for a reference type, or array of one, that is package-private and lies
	 * in a different package from cls under their loaders. The type is looked up first through the
	 * reload cache, then in its module group's class info. Primitives and types found in neither
	 * place yield true.
	 */
	private static boolean needsConflictCheck(TypeDescriptor type, ClassChange cls) {
		// array
		if (type.getSort() == TypeDescriptor.ARRAY)
			return needsConflictCheck(type.getElementType(), cls);
		// object
		if (type.getSort() == TypeDescriptor.OBJECT) {
			ClassLoader cl = cls.getReloadCache().getClassLoader();
			Class<?> current = cls.getReloadCache().loadClass(type.getInternalName());
			if (current != null)
				return !AccessFlags.isPackagePrivate(current.getModifiers()) || ClassUtil.isSamePackageInLoader(current.getName().replace('.', '/'), current.getClassLoader(),
						cls.getName(), cl);
			String module = ReloadSupport.stripMarker(type.getInternalName());
			ReloadModuleGroup db = cls.getReloadCache().findModuleGroup(module);
			if (db != null) {
				ClassChange clazz = db.getClassInfo(type.getInternalName());
				if (clazz != null) {
					return !AccessFlags.isPackagePrivate(clazz.getAccess()) || ClassUtil.isSamePackageInLoader(type.getInternalName(), db.getClassLoader(), cls.getName(),
							cl);
				}
			}
		}
		return true;
	}

	private static TypeDescriptor toObjectType(TypeDescriptor type) {
		if (type.getSort() != TypeDescriptor.OBJECT && type.getSort() != TypeDescriptor.ARRAY)
			return type;
		return TypeDescriptor.getObjectType("java/lang/Object");
	}

	/**
	 * The invokedynamic is replaced by a static call on the changed class under the remapped
	 * descriptor that the conflict method is declared with.
	 */
	public static RewrittenCall createInvokeDynamic(ConflictGenerator conflicts, String name, Handle bsm, Object[] bsmArgs, String desc, String patchedDesc) {
		// The conflict method is named from the patched descriptor, while the emitted call keeps
		// the outer descriptor desc and targets the class being rewritten.
		String patchedName = conflicts.indyConflict(name, bsm, bsmArgs, desc, patchedDesc);
		return new RewrittenCall(Opcodes.INVOKESTATIC, conflicts.getClassInfo().getName(), patchedName, desc,
				conflicts.getClassInfo().isInterface());
	}

  /**
   * Maps a method handle kind to the matching invoke opcode.
   */
	public static int toReloadOpcode(int opcode) {
		// H_NEWINVOKESPECIAL also maps to INVOKESPECIAL, so toOriginalOpcode cannot restore it.
		// Any other kind, such as field accessor kinds, yields -1.
		switch (opcode) {
		case Opcodes.H_INVOKEVIRTUAL:
			return Opcodes.INVOKEVIRTUAL;
		case Opcodes.H_INVOKESTATIC:
			return Opcodes.INVOKESTATIC;
		case Opcodes.H_INVOKESPECIAL:
		case Opcodes.H_NEWINVOKESPECIAL:
			return Opcodes.INVOKESPECIAL;
		case Opcodes.H_INVOKEINTERFACE:
			return Opcodes.INVOKEINTERFACE;
		default:
			break;
		}
		return -1;
	}

	public static int toOriginalOpcode(int opcode) {
		// Inverse of toReloadOpcode for the four invoke opcodes; anything else, including
		// INVOKEDYNAMIC, gives -1.
		switch (opcode) {
		case Opcodes.INVOKEVIRTUAL:
			return Opcodes.H_INVOKEVIRTUAL;
		case Opcodes.INVOKESPECIAL:
			return Opcodes.H_INVOKESPECIAL;
		case Opcodes.INVOKESTATIC:
			return Opcodes.H_INVOKESTATIC;
		case Opcodes.INVOKEINTERFACE:
			return Opcodes.H_INVOKEINTERFACE;
		default:
			break;
		}
		return -1;
	}

}
