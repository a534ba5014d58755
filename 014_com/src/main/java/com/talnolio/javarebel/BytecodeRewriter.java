/*
 * Decides, instruction by instruction, whether to emit a hooked replacement into the given
 * MethodVisitor. rewriteReferenceJump, rewriteInvoke and rewriteTypeInsn return true only when
 * they have fully replaced the instruction. On false the caller still emits the original
 * instruction. Some false paths first push adjusted operands, such as a monitor in place of the
 * receiver or unpacked reflection arguments. Many branches are switched by JRebelBootstrap flags
 * read at each call. The rest are stack and local-variable helpers: pushing int and Class
 * constants, loading or boxing a method's arguments from their local slots, and counting those
 * slots.
 */
package com.talnolio.javarebel;

import static com.talnolio.javarebel.ClassNameConstants.*;

public class BytecodeRewriter {

	/**
	 * Replaces an IF_ACMPEQ or IF_ACMPNE reference comparison with a hook that leaves an int, then
	 * branches on that int. The branch is taken when the int is zero for IF_ACMPEQ and nonzero for
	 * IF_ACMPNE. Any other opcode, or comparison hooks being off, gives false so the caller emits
	 * the original jump.
	 */
	public static boolean rewriteReferenceJump(MethodVisitor mw, int opcode, Label target) {
		if (!JRebelBootstrap.compareEnabled) {
			return false;
		}
		if (opcode == Opcodes.IF_ACMPEQ) {
			ObjectCompareHooks.emitIfAcmp(mw);
			mw.visitJumpInsn(Opcodes.IFEQ, target);
			return true;
		} else if (opcode == Opcodes.IF_ACMPNE) {
			ObjectCompareHooks.emitIfAcmp(mw);
			mw.visitJumpInsn(Opcodes.IFNE, target);
			return true;
		}
		return false;
	}

	/**
	 * Tests each case in order and the first match wins, matching on opcode, owner, name and exact
	 * descriptor. Registered native methods keep owner and descriptor but are called under the
	 * name from jniMangledName. The Object and Class sub-rewriters may return false after changing
	 * the stack, which leaves the original call to the caller.
	 */
	public static boolean rewriteInvoke(MethodVisitor mw, int opcode, String owner, String name, String desc, String classname) {
		if (NativeMethodRegistry.isRegistered(owner, name, desc)) {
			mw.visitMethodInsn(opcode, owner, NativeMethodRegistry.jniMangledName(name), desc, false);
			return true;
		} else if (opcode == Opcodes.INVOKESTATIC && JRebelBootstrap.dynamicEnabled &&
					name.equals("identityHashCode") && owner.equals("java/lang/System") &&
					desc.equals("(Ljava/lang/Object;)I")) {

			HashCodeHooks.emitGetIdentityHashCode(mw);
			return true;
		} else if (opcode == Opcodes.INVOKESTATIC && JRebelBootstrap.arrayEnabled &&
					name.equals("arraycopy") && owner.equals("java/lang/System") &&
					desc.equals("(Ljava/lang/Object;ILjava/lang/Object;II)V")) {

			ArrayHooks.emitArraycopy(mw);
			return true;
		} else if (opcode == Opcodes.INVOKESTATIC && JRebelBootstrap.arrayEnabled &&
					name.equals("set") && owner.equals("java/lang/reflect/Array") &&
					desc.equals("(Ljava/lang/Object;ILjava/lang/Object;)V")) {

			ArrayHooks.emitArraySet(mw);
			return true;
		} else if (opcode == Opcodes.INVOKEVIRTUAL && JRebelBootstrap.arrayEnabled &&
					name.equals("clone") && desc.equals("()Ljava/lang/Object;") &&
					owner.startsWith("[L")) {

			ArrayHooks.emitCloneArray(mw);
			return true;
		} else if (opcode == Opcodes.INVOKESTATIC && JRebelBootstrap.syncEnabled &&
					owner.equals("java/lang/Thread") && name.equals("holdsLock") && desc.equals("(Ljava/lang/Object;)Z")) {

			// The hook replaces the argument on top of the stack with its monitor, and the
			// unchanged holdsLock call is emitted here, hence true.
			MonitorCalls.emitGetMonitor(mw);
			mw.visitMethodInsn(opcode, owner, name, desc, false);
			return true;
		} else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(objectName)) {
			return rewriteWait(mw, opcode, owner, name, desc, classname);
		} else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(className)) {
			return rewriteClassCall(mw, opcode, owner, name, desc, classname);
		} else if ((opcode == Opcodes.INVOKEVIRTUAL || opcode == Opcodes.INVOKEINTERFACE) && 
									(   owner.equals(fieldName)
									 || owner.equals(constructorName)
									 || owner.equals(methodName)
									 || owner.equals(annotatedElementName)
									 || owner.equals(genericDeclarationName)
									)) {
			// When rewriteAnnotationCall rewrites a call, it ignores the original opcode and
			// always reissues the call as INVOKEINTERFACE on the annotated element or generic
			// declaration type.
			return rewriteAnnotationCall(mw, name, desc);
		} else if (opcode == Opcodes.INVOKEINTERFACE && (owner.equals("java/lang/management/ThreadMXBean") || owner.equals("com/ibm/lang/management/ThreadMXBeanImpl")) && name.equals("getThreadInfo") && desc.equals("(JI)Ljava/lang/management/ThreadInfo;")) {
			ThreadInfoCalls.emitGetThreadInfo(mw);
			return true;
		} else if (opcode == Opcodes.INVOKEINTERFACE && (owner.equals("java/lang/management/ThreadMXBean") || owner.equals("com/ibm/lang/management/ThreadMXBeanImpl")) && name.equals("getThreadInfo") && desc.equals("([JI)[Ljava/lang/management/ThreadInfo;")) {
			ThreadInfoCalls.emitGetThreadInfos(mw);
			return true;
		}
		return false;
	}

	/**
	 * Returns false with nothing emitted when reflection hooks are off or the name is not handled.
	 * A rewritten call runs on the element the hook supplies in place of the receiver, through the
	 * interface type rather than the concrete reflection class.
	 */
	private static boolean rewriteAnnotationCall(MethodVisitor mw, String name, String desc) {
		if (!JRebelBootstrap.reflectionEnabled) {
			return false;
		}
		if (name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
			// AccessibleObject class
			ReflectionCalls.emitGetCurrentAnnotatedElement(mw);
			mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, annotatedElementName, name, desc, true);
			ReloadFilterHooks.emitFilterAnnotations(mw);
			return true;
		} else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent")) {
			// AccessibleObject class
			ReflectionCalls.emitGetCurrentClass(mw);
			// The stack is receiver, then annotation class. The hook replaces the class on top,
			// SWAP lifts the receiver so it can be replaced, and the second SWAP restores the
			// receiver-below-argument order for the call.
			mw.visitInsn(Opcodes.SWAP);
			ReflectionCalls.emitGetCurrentAnnotatedElement(mw);
			mw.visitInsn(Opcodes.SWAP);
			mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, annotatedElementName, name, desc, true);
			return true;
		} else if (name.equals("getTypeParameters")) {
			// GenericDeclaration interface
			ReflectionCalls.emitGetCurrentGenericDeclaration(mw);
			mw.visitMethodInsn(Opcodes.INVOKEINTERFACE, genericDeclarationName, name, desc, true);
			return true;
		} else {
			return false;
		}
	}

	private static boolean rewriteWait(MethodVisitor mw, int opcode, String owner, String name, String desc, String classname) {
		if (!JRebelBootstrap.syncEnabled) {
			return false;
		}
		// For these no-argument calls the receiver is on top, so replacing it with its monitor is
		// enough. False makes the caller emit the original call on the monitor.
		if (desc.equals("()V") && (name.equals("notify") || name.equals("notifyAll") || name.equals("wait"))) {
			MonitorCalls.emitGetMonitor(mw);
			return false;
		} else if (name.equals("wait") && desc.equals("(J)V")) {
			// The stack is receiver, then a two-slot long. DUP2_X1 and POP2 move the long below
			// the receiver, and the hook replaces the receiver. DUP_X2 and POP then sink the
			// monitor under the long, giving monitor, timeout for wait(J).
			mw.visitInsn(Opcodes.DUP2_X1);
			mw.visitInsn(Opcodes.POP2);
			MonitorCalls.emitGetMonitor(mw);
			mw.visitInsn(Opcodes.DUP_X2);
			mw.visitInsn(Opcodes.POP);
			mw.visitMethodInsn(opcode, owner, name, "(J)V", false);
			return true;
		} else if (name.equals("wait") && desc.equals("(JI)V")) {
			// park both timeout arguments in a long[2] while the receiver is replaced by its monitor
			mw.visitInsn(Opcodes.ICONST_2);
			mw.visitIntInsn(Opcodes.NEWARRAY, Opcodes.T_LONG);
			mw.visitInsn(Opcodes.DUP_X1);
			mw.visitInsn(Opcodes.SWAP);
			mw.visitInsn(Opcodes.ICONST_0);
			mw.visitInsn(Opcodes.SWAP);
			mw.visitInsn(Opcodes.I2L);
			mw.visitInsn(Opcodes.LASTORE);

			// The stack is now receiver, millis, array, with nanos already in element 0. This
			// shuffle builds receiver, array, array, 1, millis, so the next LASTORE stores millis
			// in element 1 and one array reference survives.
			mw.visitInsn(Opcodes.DUP_X2);
			mw.visitInsn(Opcodes.DUP_X2);
			mw.visitInsn(Opcodes.POP);
			mw.visitInsn(Opcodes.ICONST_1);
			mw.visitInsn(Opcodes.DUP_X2);
			mw.visitInsn(Opcodes.POP);
			mw.visitInsn(Opcodes.LASTORE);

			mw.visitInsn(Opcodes.SWAP); //long[], object

			MonitorCalls.emitGetMonitor(mw); //long[], monitor
			// With monitor, array on the stack, element 1 is loaded and slid under the array by
			// DUP2_X1 and POP2. Element 0 is then loaded and narrowed back to int, rebuilding
			// monitor, millis, nanos for wait(JI).
			mw.visitInsn(Opcodes.SWAP);
			mw.visitInsn(Opcodes.DUP);
			mw.visitInsn(Opcodes.ICONST_1);
			mw.visitInsn(Opcodes.LALOAD);
			mw.visitInsn(Opcodes.DUP2_X1);
			mw.visitInsn(Opcodes.POP2);
			mw.visitInsn(Opcodes.ICONST_0);
			mw.visitInsn(Opcodes.LALOAD);
			mw.visitInsn(Opcodes.L2I);

			mw.visitMethodInsn(opcode, owner, name, "(JI)V", false);

			return true;
		} else {
			return false;
		}
	}

	/**
	 * classname is the class whose code is being rewritten; it exempts specific callers. False
	 * either means nothing was emitted, or, for the constructor, method, field/resource and
	 * annotation lookups, that operands were already exchanged so the caller's original call runs
	 * on them.
	 */
	private static boolean rewriteClassCall(MethodVisitor mw, int opcode, String owner, String name, String desc, String classname) {
		// getName is hooked regardless of feature flags, except inside the one named class.
		if (name.equals("getName") && !classname.equals("jrockit/proxy/java/lang/reflect/Array")) {
			ClassHooks.emitGetName(mw);
			return true;
		}
		// Exact descriptors are required, so other overloads of these names are left as they are.
		if (JRebelBootstrap.dynamicEnabled) {
			if (name.equals("isAssignableFrom") && desc.equals("(Ljava/lang/Class;)Z") &&
					!classname.equals("org/eclipse/virgo/kernel/userregion/internal/equinox/KernelBundleClassLoader")) {
				ClassHooks.emitIsAssignableFrom(mw);
				return true;
			}
			if (name.equals("isInstance") && desc.equals("(Ljava/lang/Object;)Z")) {
				ClassHooks.emitIsInstance(mw);
				return true;
			}
			if (name.equals("cast") && desc.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
				ClassHooks.emitCast(mw);
				return true;
			}
		}
		if (JRebelBootstrap.reflectionEnabled) {
			if (name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
				// class, class[]
				ReflectionCalls.emitConvertArgs(mw);
				// The converter leaves one methodSignatureName object. Its clazz and args fields are
				// unpacked back into receiver and parameter array, and false lets the original
				// call use them.
				mw.visitInsn(Opcodes.DUP);
				mw.visitFieldInsn(Opcodes.GETFIELD, methodSignatureName, "clazz", classDescriptor);
				mw.visitInsn(Opcodes.SWAP);
				mw.visitFieldInsn(Opcodes.GETFIELD, methodSignatureName, "args", "[" + classDescriptor);
				return false;
			} else if (name.equals("getMethod") || name.equals("getDeclaredMethod")) {
				ReflectionCalls.emitConvertArgsAndName(mw);
				// Unpacks the converter's single result into clazz, name, args, which is the
				// receiver-then-arguments order getMethod(String, Class[]) expects.
				mw.visitInsn(Opcodes.DUP);
				mw.visitFieldInsn(Opcodes.GETFIELD, methodSignatureName, "clazz", classDescriptor);
				mw.visitInsn(Opcodes.SWAP);
				mw.visitInsn(Opcodes.DUP);
				mw.visitFieldInsn(Opcodes.GETFIELD, methodSignatureName, "name", stringDescriptor);
				mw.visitInsn(Opcodes.SWAP);
				mw.visitFieldInsn(Opcodes.GETFIELD, methodSignatureName, "args", "[" + classDescriptor);
				return false;
			} else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent")) {
				// Class class
				ReflectionCalls.emitGetCurrentClass(mw);
				// Receiver and annotation class both pass through emitGetCurrentClass. Having no
				// return here, this case reaches the final return false and the caller emits the
				// call on the replaced values.
				mw.visitInsn(Opcodes.SWAP);
				ReflectionCalls.emitGetCurrentClass(mw);
				mw.visitInsn(Opcodes.SWAP);
			} else if (name.equals("getDeclaredField") || name.equals("getField")  ||
						name.equals("getResource") || name.equals("getResourceAsStream")) {
				// The receiver sits under the single String argument. SWAP exposes it to
				// emitGetCurrentClass and the second SWAP restores order before the caller emits
				// the original call.
				mw.visitInsn(Opcodes.SWAP);
				ReflectionCalls.emitGetCurrentClass(mw);
				mw.visitInsn(Opcodes.SWAP);
				return false;
			} else if (name.equals("getInterfaces") && desc.equals("()[Ljava/lang/Class;")) {
				// Class class
				mw.visitMethodInsn(opcode, owner, name, desc, false);
				ReloadFilterHooks.emitFilterInterfaces(mw);
				return true;
			} else if (name.equals("getSuperclass") && desc.equals("()Ljava/lang/Class;")) {
				ClassHooks.emitGetSuperclass(mw);
				return true;
			} else if (name.equals("getGenericSuperclass") && desc.equals("()Ljava/lang/reflect/Type;")) {
				ClassHooks.emitGetGenericSuperclass(mw);
				return true;
			} else if (!classname.equals("java/lang/Class") && desc.startsWith("()") && !name.startsWith("getName") && !name.startsWith("getClassLoader") &&
						(name.startsWith("get") || name.startsWith("is") || name.endsWith("newInstance"))) {
				ReflectionCalls.emitGetCurrentClass(mw);
				mw.visitMethodInsn(opcode, owner, name, desc, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true only after emitting a replacement CHECKCAST or INSTANCEOF. The stringName,
	 * className and enumName types, final or boot classes, a null visitor, dynamic hooks being off
	 * and other opcodes all give false with nothing emitted.
	 */
	public static boolean rewriteTypeInsn(MethodVisitor mv, int opcode, String type, ClassLoader loader) {
		if (type.equals(stringName) || type.equals(className) || type.equals(enumName) || ClassHierarchyUtil.isFinalOrBootClass(loader, type)) {
			return false;
		}

		if (mv != null && JRebelBootstrap.dynamicEnabled) {
			if (opcode == Opcodes.CHECKCAST || opcode == Opcodes.INSTANCEOF) {
				// Array types are already descriptors such as [Ljava/lang/String;, while an
				// internal name like java/util/List becomes Ljava/util/List; for the Class
				// constant. The conversion hook runs between that constant and the original
				// instruction.
				if (type.charAt(0) == '[') {
					mv.visitLdcInsn(TypeDescriptor.getType(type));
				} else {
					mv.visitLdcInsn(TypeDescriptor.getType("L" + type + ";"));
				}
				if (opcode == Opcodes.CHECKCAST) {
					CastHooks.emitConvertForCast(mv);
				} else {
					CastHooks.emitConvertForInstanceOf(mv);
				}
				mv.visitTypeInsn(opcode, type);
				return true;
			}
		}
		return false;
	}

	/**
	 * Chooses the shortest form. For -1..5 it adds value to ICONST_0, since ICONST_M1..ICONST_5
	 * are consecutive opcodes; otherwise BIPUSH for byte range, SIPUSH for short range, else LDC.
	 * E.g. 5 gives ICONST_5, 100 BIPUSH, 1000 SIPUSH, 40000 LDC.
	 */
	public static void pushInt(MethodVisitor mv, int value) {
		if (value >= -1 && value <= 5) {
			mv.visitInsn(Opcodes.ICONST_0 + value);
		} else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
			mv.visitIntInsn(Opcodes.BIPUSH, value);
		} else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
			mv.visitIntInsn(Opcodes.SIPUSH, value);
		} else {
			mv.visitLdcInsn(value);
		}
	}

	/**
	 * Slot 0 holds this for instance methods, and long and double take two slots. An instance (JI)
	 * method therefore loads the long from slot 1 and the int from slot 3.
	 */
	public static void loadArguments(MethodVisitor mv, TypeDescriptor[] arguments, boolean isStatic) {
		int i = isStatic ? 0 : 1;
		for (TypeDescriptor argument : arguments) {
			mv.visitVarInsn(argument.getOpcode(Opcodes.ILOAD), i);
			i += argument.getSize();
		}
	}

	/**
	 * A one-character descriptor is a primitive, so it is boxed, leaving a reference that can be
	 * stored into an Object array.
	 */
	public static void loadArgument(MethodVisitor mv, TypeDescriptor type, int position) {
		mv.visitVarInsn(type.getOpcode(Opcodes.ILOAD), position);
		if (type.getDescriptor().length() == 1) {
			PrimitiveType.valueOf(type.getDescriptor()).emitBox(mv);
		}
	}
	
	/**
	 * Composes method argument array. Leaves array on operand stack.
	 *
	 * @param mv         Method visitor
	 * @param arguments  Array of argument types
	 * @param isStatic   Indicates whether composed method is static
	 */
	public static void boxArguments(MethodVisitor mv, TypeDescriptor[] arguments, boolean isStatic) {
		pushInt(mv, arguments.length);
		mv.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Object");

		// The array index and the local slot advance separately. For a static (JI) method, index 1
		// reads slot 2 because the long in slot 0 takes two slots.
		int i = isStatic ? 0 : 1;
		for (int index = 0; index < arguments.length; index++) {
			TypeDescriptor argument = arguments[index];

			mv.visitInsn(Opcodes.DUP);
			pushInt(mv, index);
			loadArgument(mv, argument, i);
			mv.visitInsn(Opcodes.AASTORE);

			i += argument.getSize();
		}
	}

	/**
	 * Leaves a new Class[] holding one Class per type; primitives come from emitTypeField, all
	 * other types from an LDC class constant.
	 */
	public static void pushClassArray(MethodVisitor mw, TypeDescriptor[] types) {
		pushInt(mw, types.length);
		mw.visitTypeInsn(Opcodes.ANEWARRAY, "java/lang/Class");
		int index = 0;
		for (TypeDescriptor type : types) {
			mw.visitInsn(Opcodes.DUP);
			pushInt(mw, index);

			if (type.getDescriptor().length() == 1) {
				PrimitiveType.valueOf(type.getDescriptor()).emitTypeField(mw);
			} else {
				mw.visitLdcInsn(type);
			}

			mw.visitInsn(Opcodes.AASTORE);
			index++;
		}
	}

	/**
	 * Same choice for one type, except void is handled first and becomes Void.TYPE instead of
	 * going through PrimitiveType.
	 */
	public static void pushClassConstant(MethodVisitor mw, TypeDescriptor type) {
		if (type.getDescriptor().length() == 1) {
			if (type.getSort() == TypeDescriptor.VOID) {
				mw.visitFieldInsn(Opcodes.GETSTATIC, "java/lang/Void", "TYPE", "Ljava/lang/Class;");
			} else {
				PrimitiveType.valueOf(type.getDescriptor()).emitTypeField(mw);
			}
		} else {
			mw.visitLdcInsn(type);
		}
	}

	/**
	 * Counts the slots used by this plus the arguments, which is the first free local index. E.g.
	 * an instance (JLjava/lang/String;) method gives 1 + 2 + 1 = 4.
	 */
	public static int argumentSlots(TypeDescriptor[] arguments, boolean isStatic) {
		int i = isStatic ? 0 : 1;
		for (TypeDescriptor argument : arguments) {
			i += argument.getSize();
		}
		return i;
	}

	public static void emitMarkerA(MethodVisitor mv) {
		emitConditionalJump(mv, 0xFFFC);
	}
	
	public static void emitMarkerB(MethodVisitor mv) {
		emitConditionalJump(mv, 0xFFFB);
	}
	
	public static void emitMarkerC(MethodVisitor mv) {
		emitConditionalJump(mv, 0xFFFE);
	}
	
	public static void emitMarkerD(MethodVisitor mv) {
		emitConditionalJump(mv, 0xFFFD);
	}
	
	/**
	 * Emits a label followed by a jump, whose opcode is cond, back to that same label; emitMarkerA
	 * to D each pass a fixed cond here.
	 */
	public static void emitConditionalJump(MethodVisitor mv, int cond) {
		Label label = new Label();

		mv.visitLabel(label);
		mv.visitJumpInsn(cond, label);
	}

	/**
	 * Does nothing unless class-cast checking is enabled. It duplicates the top value, pushes the
	 * Class for type and swaps, so the hook gets the Class and the copy while the original value
	 * stays beneath.
	 */
	public static void emitClassNameCheck(MethodVisitor mw, String type) {
		if (FeatureSettings.isCheckClassCast()) {
			mw.visitInsn(Opcodes.DUP);
			mw.visitLdcInsn(TypeDescriptor.getObjectType(type));
			mw.visitInsn(Opcodes.SWAP);

			CastHooks.emitCheckClassCastException(mw);
		}
	}

	/**
	 * True only when one descriptor is a single primitive character and the other equals the
	 * object descriptor of that primitive's box class. Two multi-character descriptors give false.
	 * With two single-character ones, the second is compared against the first's box, so they
	 * never match.
	 */
	public static boolean matchesPrimitiveDescriptor(String descriptor1, String descriptor2) {
		if (descriptor1.length() != 1 && descriptor2.length() != 1) {
			return false;
		}

		String descriptor;
		char primitiveChar;
		if (descriptor1.length() == 1) {
			primitiveChar = descriptor1.charAt(0);
			descriptor = descriptor2;
		} else {
			primitiveChar = descriptor2.charAt(0);
			descriptor = descriptor1;
		}

		PrimitiveType targetPrimitive = PrimitiveType.fromChar(primitiveChar);

		return descriptor.equals(TypeDescriptor.getObjectType(targetPrimitive.boxInternalName).getDescriptor());
	}
}
