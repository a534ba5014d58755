/*
 * Replaces field instructions for a class that a ReloadableClassVisitor2 context is rewriting.
 * rewriteInsnGuarded is the entry point: it turns instance gets and puts into static accessor
 * calls named by accessorName and sends static accesses to rewriteStaticField. The static path
 * first resolves which class and module really hold the field, searching the owner, its
 * interfaces, its supertypes and its module group. It then decides whether the field's element
 * type was renamed and emits either a direct access or a call to a bridge method. Bridges are
 * private synthetic methods emitted into the visited class, cached per instance, and numbered by
 * the cache size.
 */
package com.talnolio.javarebel;

/**
 * Rewrites field instructions of reloadable classes: instance field accesses become calls to
 * static accessor methods, static field accesses are redirected to the resolved owner and
 * converted when the field type was renamed.
 */
public final class FieldInsnRewriter {
	/**
	 * Maps opcode plus resolved field to the name of a bridge already emitted into this class. It
	 * is null when caching is off, and then renamed static accesses are emitted inline at each
	 * site.
	 */
	private final DefaultHashMap<BridgeKey, String> bridgeCache;

	FieldInsnRewriter(ReloadableClassVisitor2 context, boolean caching) {
		this.classVisitor = context;
		this.bridgeCache = caching ? new DefaultHashMap<BridgeKey,String>() : null;
	}

	/**
	 * Rewrite field get or put instructions.
	 */
	public boolean rewriteInsn(MethodVisitor v, int opCode, String owner, String name, String fieldDesc) {
		// This call is not inside a guard, so PUTFIELD is rewritten as well.
		return rewriteInsnGuarded(v, opCode, owner, name, fieldDesc, false);
	}

	/**
	 * @param insideGuard when true, PUTFIELD instructions are left unchanged
	 */
	public boolean rewriteInsnGuarded(MethodVisitor v, int opCode, String ownerName, String name, String fieldDesc, boolean insideGuard) {
		// Returning false makes the caller emit the original instruction unchanged, for example
		// when field rewriting is off or the context says the member should be reloaded.
		if (!JRebelBootstrap.fieldsEnabled) return false;
		if (this.classVisitor.shouldReloadMember(ownerName, name, fieldDesc)) return false;

		// GETSTATIC and PUTSTATIC share one path; any other opcode is left to the caller.
		switch (opCode) {
			case Opcodes.GETFIELD:
				return rewriteFieldGet(v, opCode, ownerName, name, fieldDesc);
			case Opcodes.PUTFIELD:
				// Inside a guard the original PUTFIELD is kept, while GETFIELD is still rewritten.
				if (insideGuard) return false;
				return rewriteFieldPut(v, opCode, ownerName, name, fieldDesc);
			case Opcodes.GETSTATIC:
			case Opcodes.PUTSTATIC:
				return rewriteStaticField(v, opCode, ownerName, name, fieldDesc);
			default:
				return false; // not supported
		}
	}

	private boolean rewriteFieldGet(MethodVisitor writer, int opCode, String ownerName, String name, String fieldDesc) {
		String descriptor = "(" + ClassNameConstants.objectDescriptor + ")" + fieldDesc;
		boolean isPrivate = false;
		if (ownerName.equals(this.classVisitor.getInternalName())) {
			FieldInfo fi = this.classVisitor.getInfoMethods().findField(name, fieldDesc);
			isPrivate = fi != null && AccessFlags.isPrivate(fi.access);
		}
		if (isPrivate) {
			descriptor = "(" + TypeDescriptor.getObjectType(ownerName).getDescriptor() + ")" + fieldDesc;
		}

		writer.visitMethodInsn(Opcodes.INVOKESTATIC, ownerName, accessorName(name, true), descriptor, false);
		return true;
	}

	/**
	 * The stack holds the receiver and then the value, which matches the setter's two parameters.
	 * The setter returns void, just as PUTFIELD leaves nothing on the stack.
	 */
	private boolean rewriteFieldPut(MethodVisitor writer, int opCode, String ownerName, String name, String fieldDesc) {
		String descriptor = "(" + ClassNameConstants.objectDescriptor + fieldDesc + ")V";
		boolean isPrivate = false;
		if (ownerName.equals(this.classVisitor.getInternalName())) {
			FieldInfo fi = this.classVisitor.getInfoMethods().findField(name, fieldDesc);
			isPrivate = fi != null && AccessFlags.isPrivate(fi.access);
		}
		if (isPrivate) {
			descriptor = "(" + TypeDescriptor.getObjectType(ownerName).getDescriptor() + fieldDesc + ")V";
		}

		writer.visitMethodInsn(Opcodes.INVOKESTATIC, ownerName, accessorName(name, false), descriptor, false);
		return true;
	}

	private boolean rewriteStaticField(MethodVisitor writer, int opCode, String ownerName, String name, String fieldDesc) {
		Module module = this.classVisitor.getLoaderState();
		// Static accesses stay as they are when there is no loader state, when the module is
		// primary, or when the visited class is inner.
		if (module == null || module.isPrimary() || this.classVisitor.isInner()) return false;

		ResolvedField resolved = resolveField(ownerName, name, fieldDesc);
		if (resolved == null || NameMangler.isSyntheticField(resolved.member)) {
			return false; // this is no concern of ours
		}

		// strip array dimensions, they are applied again below
		TypeDescriptor descr = TypeDescriptor.getType(fieldDesc);
		// For [[Lx/Y; wrappings is 2 and descr becomes Lx/Y;. wrapInArrays later rebuilds both the
		// accessed type and the target type at that same depth.
		int wrappings = descr.getSort() == TypeDescriptor.ARRAY ? descr.getDimensions() : 0;
		if (descr.getSort() == TypeDescriptor.ARRAY) descr = descr.getElementType();

		boolean rename = false;
		TypeDescriptor target = descr;
		// A rename is checked only for reference element types, and only when the resolved field
		// is itself neither primitive nor array.
		if (!resolved.isPrimitive() && !resolved.isArray() && !isPrimitiveType(descr)) {
			// analyze in detail what happened to field type
			String internalName = descr.getInternalName();
			String mapped = module.resolveRenamed(internalName, ownerName, classVisitor.getChangeSet());
			// rename is true when the module maps the element type to a different name within the
			// visited class's change set.
			rename = !internalName.equals(mapped);

			if (rename) {
				// the field's type was renamed, use the type of the resolved field instead
				TypeDescriptor desc = TypeDescriptor.getType(resolved.member.getDescriptor());
				if (desc.getSort() == TypeDescriptor.ARRAY) desc = desc.getElementType();
				target = TypeDescriptor.getObjectType('>' + desc.getInternalName());

				// For owners whose name contains this marker, the field type is loaded through the
				// owner's module and named by that owner's change set. If loading fails, the
				// resolved type prefixed with '>' is kept and the miss is logged.
				if (resolved.ownerInfo != null && resolved.ownerName.contains("$$M$_jr_")) {
					String nm = desc.getClassName();
					Class cl = resolved.ownerInfo.loadFromLoader(nm);
					if (cl != null) {
						String otherNm = ReloadRegistry.getChangeSetByName(resolved.ownerName).getClassName(cl);
						target = TypeDescriptor.getObjectType('>' + otherNm);
					} else {
						CoreLogger.getInstance("StaticField").info("could not find class for field type " + nm + " to be used in actual owner " + resolved.ownerName);
					}
				}
			}
		}

		// accessType is the type the calling code expects and finalType is the type the resolved
		// field has; both keep the original array depth.
		TypeDescriptor accessType = wrapInArrays(wrappings, descr);
		TypeDescriptor finalType = wrapInArrays(wrappings, target);

		// Bridges are used only for renamed types with caching on; otherwise the conversion code
		// is emitted inline.
		if (rename && bridgeCache != null) {
			// for static fields, also generate a bridge method
			BridgeKey key = new BridgeKey(opCode, resolved);

			// check if already have bridge method for which we know signature and name
			String bridge = bridgeCache.get(key);
			// The bridge keeps the caller's original field descriptor, so the call site's stack
			// shape matches the replaced instruction: no arguments and the value returned for a
			// get, the value taken and void returned for a put.
			String bridgeDescr = opCode == Opcodes.GETSTATIC ? "()" + fieldDesc : "(" + fieldDesc + ")V";

			if (bridge == null) {
				// Names are numbered by the current cache size, and gets and puts share one
				// counter. So the first bridge is _jr$$sg$0 or _jr$$sp$0, and the next one uses 1.
				bridge = opCode == Opcodes.GETSTATIC ?
						"_jr$$sg$" + bridgeCache.size() :
							"_jr$$sp$" + bridgeCache.size();

				// The bridge is written through the delegate visitor as a private synthetic static
				// method of the visited class, which is the class the call below targets.
				MethodVisitor mv = classVisitor.getDelegateVisitor().visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_STATIC, bridge, bridgeDescr, null, null);
				mv.visitCode();

				if (opCode == Opcodes.PUTSTATIC) {
					mv.visitVarInsn(Opcodes.ALOAD, 0); // get value argument
				}

				// construct field access in bridge method
				emitFieldAccess(mv, opCode, name, resolved, accessType, rename, finalType, finalType.getDescriptor());

				mv.visitInsn(opCode == Opcodes.PUTSTATIC ? Opcodes.RETURN : Opcodes.ARETURN);
				mv.visitMaxs(3, 2);
				mv.visitEnd();

				// The name is cached only once the method is complete, so later accesses with the
				// same opcode and field reuse it.
				bridgeCache.put(key, bridge);
			}

			// and make the intended calls change to static call to bridge method
			writer.visitMethodInsn(Opcodes.INVOKESTATIC, classVisitor.getInternalName(), bridge, bridgeDescr, false);
		} else {
			// direct field access, no bridge method
			emitFieldAccess(writer, opCode, name, resolved, accessType, rename, finalType, finalType.getDescriptor());
		}
		return true;
	}

	/**
	 * Adds one '[' per wrapping in front of the descriptor; for example, 2 and Lx/Y; give [[Lx/Y;.
	 * Zero returns the type unchanged.
	 */
	public static TypeDescriptor wrapInArrays(int wrappings, TypeDescriptor t) {
		if (wrappings == 0) return t;

		// wrap type in array dimensions
		String descStr =t.getDescriptor();
		StringBuilder accessDesc = new StringBuilder(descStr.length() + wrappings);
		while (wrappings-- > 0) accessDesc.append('[');
		accessDesc.append(descStr);
		return TypeDescriptor.getType(accessDesc.toString());
	}

	/**
	 * The boolean type parameter is the rename flag. For a put, the value on the stack is
	 * converted first and then stored in whatever way the field's modifiers allow. For a get, the
	 * value is loaded that way and converted afterwards.
	 */
	private void emitFieldAccess(MethodVisitor writer, int opCode, String name, ResolvedField resolved,
			TypeDescriptor accessType, boolean type, TypeDescriptor finalType, String fieldDesc) {
		if (opCode == Opcodes.PUTSTATIC) {
			if (type) {
				// convert the value to the renamed field type
				writer.visitLdcInsn(finalType);
				CastHooks.emitConvertForCast(writer);
				writer.visitTypeInsn(Opcodes.CHECKCAST, finalType.getInternalName());
			}

			// final fields are set through a helper call
			if (AccessFlags.isFinal(resolved.member.access)) {
				// Primitive values are boxed before the owner class constant and the field name
				// are pushed for the helper.
				if (resolved.isPrimitive()) {
					PrimitiveType.valueOf(resolved.member.getDescriptor()).emitBox(writer);
				}
				writer.visitLdcInsn(TypeDescriptor.getObjectType('>' + resolved.ownerInternalName()));
				writer.visitLdcInsn(name);
				FinalFieldCalls.emitPutFinalFieldFromOrigin(writer);
			} else if (AccessFlags.isPrivate(resolved.member.access) || AccessFlags.isProtected(resolved.member.access)) {
				// private and protected fields are set through the owner's accessor method
				writer.visitMethodInsn(Opcodes.INVOKESTATIC, '>' + resolved.ownerInternalName(),
						NameMangler.accessorPrefixName(name, false),
						NameMangler.accessorDescriptor(fieldDesc, false), false);
			} else {
				writer.visitFieldInsn(Opcodes.PUTSTATIC, '>' + resolved.ownerInternalName(), name, fieldDesc);
			}
		} else {
			// The helper is used only for final primitive fields when not before reload. Other
			// final fields, and final primitive fields before reload, fall through to the accessor
			// or to a plain GETSTATIC.
			if (AccessFlags.isFinal(resolved.member.access) && resolved.isPrimitive() && !ReloadState.beforeReload()) {
				// final primitive fields are read through a helper call and unboxed
				writer.visitLdcInsn(TypeDescriptor.getObjectType('>' + resolved.ownerInternalName()));
				writer.visitLdcInsn(name);
				FinalFieldCalls.emitGetFinalFieldFromOrigin(writer);
				PrimitiveType.valueOf(resolved.member.getDescriptor()).emitUnbox(writer);
			} else if (AccessFlags.isPrivate(resolved.member.access) || AccessFlags.isProtected(resolved.member.access)) {
				// private and protected fields are read through the owner's accessor method
				writer.visitMethodInsn(Opcodes.INVOKESTATIC, '>' + resolved.ownerInternalName(),
						NameMangler.accessorPrefixName(name, true),
						NameMangler.accessorDescriptor(fieldDesc, true), false);

			} else {
				// plain field read
				writer.visitFieldInsn(Opcodes.GETSTATIC, '>' + resolved.ownerInternalName(), name, fieldDesc);
			}

			if (type) {
				// convert the value back to the type the code expects
				writer.visitLdcInsn(accessType);
				CastHooks.emitConvertForCast(writer);

				// cast to the accessed type
				writer.visitTypeInsn(Opcodes.CHECKCAST, accessType.getInternalName());
			}
		}
	}

	/**
	 * The owner itself is searched first when it is the visited class; otherwise only the given
	 * owner's supertypes are searched. After that, each module of the found owner's group is
	 * checked for a class that declares the same field under that module's mangled name, and the
	 * first match in module order wins. If no module declares it, the base result is returned; if
	 * the field is not found at all, the result is null.
	 */
	private ResolvedField resolveField(String ownerName, String name, String fieldDesc) {
		ResolvedField direct = resolveDirect(ownerName, name, fieldDesc);
		if (direct != null) return direct;

		// look up the current class and its interfaces/superclasses first
		ResolvedField base = ownerName.equals(this.classVisitor.getInternalName()) ?
				resolveInOwner(ownerName, name, fieldDesc) :
				resolveInSuperTypes(ownerName, name, fieldDesc, this.classVisitor.getLoaderState());

		if (base == null) return null;

		// now see which module of the group holds the field
		ReloadModuleGroup group = base.ownerInfo.getContainer();
		// The marker is stripped so that each module can mangle the plain name its own way.
		String baseName = ReloadRegistry.stripMarker(base.ownerName);
		for (Module module : group.getModules()) {
			String mappedName = module.mangleName(baseName);
			ClassInfo cl = group.getSourceForName(mappedName);

			if (cl != null) {
				FieldInfo fieldInfo = cl.findField(base.member.getName(), base.member.getDescriptor());
				if (fieldInfo != null) return new ResolvedField(this, mappedName, fieldInfo, module);
			}
		}
		return base;
	}

	private ResolvedField resolveDirect(String ownerName, String name, String fieldDesc) {
		return null;
	}

	/**
	 * Checks the visited class's own fields first, then each interface in declaration order, then
	 * the superclass; the first hit wins.
	 */
	private ResolvedField resolveInOwner(String ownerName, String name, String fieldDesc) {
		Module module = this.classVisitor.getLoaderState();

		FieldInfo fi = this.classVisitor.getInfoMethods().findField(name, fieldDesc);
		if (fi != null) return new ResolvedField(this, this.classVisitor.getOriginalName(), fi, module);

		for (String iface : this.classVisitor.getInterfaces()) {
			ResolvedField resolved = resolveInSuperTypes(iface, name, fieldDesc, module);
			if (resolved != null) return resolved;
		}

		return resolveInSuperTypes(this.classVisitor.getSuperName(), name, fieldDesc, module);
	}

	/**
	 * Finds the group containing typename, moves the module into that group, and walks up the
	 * parent chain. In each module it loads the mangled name until a loaded class yields the
	 * field; if there is no group or no hit, it returns null.
	 */
	private ResolvedField resolveInSuperTypes(String typename, String name, String fieldDesc, Module module) {
		ReloadModuleGroup group = module.getContainer().findGroupForName(typename);
		if (group != null) {
			for (Module moduleToSearch = module.migrateTo(group); moduleToSearch != null; moduleToSearch = moduleToSearch.getParent()) {
				String mangledName = moduleToSearch.mangleName(typename);
				Class cl = moduleToSearch.loadFromLoader(mangledName);

				if (cl != null) {
					ResolvedField res = resolveInClass(cl, name, fieldDesc);
					if (res != null) return res;
				}
			}
		}
		return null;
	}

	/**
	 * Searches a loaded class through its defining module's class info, then its interfaces
	 * recursively, then its superclass. The search stops at Reloadable and Object, so fields
	 * declared there are never resolved.
	 */
	private ResolvedField resolveInClass(Class<?> cl, String name, String fieldDesc) {
		Module module = ReloadRegistry.getDefiningModule(cl);
		// A class without a defining module ends the search on its branch, including that class's
		// own interfaces and superclass.
		if (module == null) return null; // skip non-Reloadables

		ClassInfo dd = module.getContainer().getSourceForName(cl.getName());
		if (dd != null) {
			FieldInfo fi = dd.findField(name, fieldDesc);
			if (fi != null) {
				return new ResolvedField(this, cl.getName(), fi, module);
			}
		}

		for (Class<?> iface : cl.getInterfaces()) {
			ResolvedField res = resolveInClass(iface, name, fieldDesc);
			if (res != null) return res;
		}

		Class<?> superCl = cl.getSuperclass();
		if (superCl != null && superCl != Reloadable.class && superCl != Object.class) {
			return resolveInClass(superCl, name, fieldDesc);
		}
		return null;
	}

	final ReloadableClassVisitor2 classVisitor;

	/**
	 * Getter and setter names differ only in prefix; for example, count gives _jr$ig$count and
	 * _jr$ip$count.
	 */
	public static String accessorName(String name, boolean getter) {
		return (getter ? "_jr$ig$" : "_jr$ip$") + name;
	}

	public static boolean isSingleChar(String desc) {
		return desc.length() == 1;
	}

	public static boolean isPrimitiveType(TypeDescriptor t) {
		return isSingleChar(t.getDescriptor());
	}
}
