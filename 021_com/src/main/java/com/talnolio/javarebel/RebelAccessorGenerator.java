/*
 * Builds and defines at runtime a class implementing Invoker whose invoke(Object, Object[]) calls
 * a static method. It unboxes each array element onto the stack in order, invokes target.name with
 * descriptor desc, boxes the result and returns it. Class names come from a synchronized counter,
 * and the bytecode is dumped through the Core logger before the host defines the class.
 */
package com.talnolio.javarebel;

/**
 * Generates accessor classes whose <code>invoke</code> method calls a static
 * method with the arguments taken from an <code>Object[]</code>.
 */
public final class RebelAccessorGenerator implements Opcodes {

	/**
	 * Shared across calls and read only inside the synchronized nextName, so generated names are
	 * distinct: RebelMethodAccessor1, RebelMethodAccessor2 and so on.
	 */
	private static long counter = 1;

	private static synchronized String nextName() {
		return "RebelMethodAccessor" + (counter++);
	}

	public static Class generate(RebelRuntimeHost host, int callType, String target, String name, String desc) {
		String className = nextName();
		String superClassName = "java/lang/Object";
		// Invoker is looked up on first use and cached in objectClass.
		String[] interfaceNames = new String[] { TypeDescriptor.getInternalName(objectClass == null ? (objectClass = loadClass("com.talnolio.javarebel.Invoker")) : objectClass) };

		String internalDesc = "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
		// COMPUTE_MAXS makes the writer compute the stack and local sizes, which is why invoke
		// passes visitMaxs(0, 0).
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		// class file version 48, ACC_PUBLIC | ACC_SUPER
		cw.visit(V1_4, ACC_PUBLIC | ACC_SUPER, className, null, superClassName, interfaceNames);
		cw.visitSource("<generated>", null);

		{ // default Constructor
		// ACC_PUBLIC | ACC_SYNTHETIC
		MethodVisitor cv = cw.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "<init>", "()V", null, null);
		cv.visitCode();
		cv.visitVarInsn(ALOAD, 0);
		cv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
		cv.visitInsn(RETURN);
		cv.visitMaxs(1, 1);
		cv.visitEnd();
		}

		{ // Invokation
			MethodVisitor cv = cw.visitMethod(ACC_PUBLIC | ACC_SYNTHETIC, "invoke", internalDesc, null, null);

			{ // invoke Body
				CodeEmitter b = new CodeEmitter(cv, ACC_PUBLIC, "invoke", internalDesc);

				cv.visitCode();

				// Start label
				Label l0 = new Label();
				cv.visitLineNumber(0, l0);
				cv.visitLabel(l0);

				// Load the argument array
				int arg = 2;
				// Local 2 is the Object[] parameter; local 1, the first Object parameter, is never
				// loaded.
				cv.visitVarInsn(ALOAD, arg++);

				TypeDescriptor[] argTypes = TypeDescriptor.getArgumentTypes(desc);

				// Each element is unboxed and left below the array, which is dropped at the end.
				for (int i = 0; i < argTypes.length; i++) {
					// For desc (IJ)V: [arr] becomes [arr, int] and a swap gives [int, arr]. The
					// long then gives [int, arr, long], and dup2X1 plus pop2 leave [int, long,
					// arr].
					b.dup();
					b.push(i);
					b.arrayLoad(TypeDescriptor.getType(Object.class));
					b.unbox(argTypes[i]);
					if (argTypes[i].getSize() == 1) {
						b.swap();
					} else {
						b.dup2X1();
						b.pop2();
					}
				}
				// This drops the array, leaving exactly the unboxed arguments for INVOKESTATIC.
				b.pop();

				cv.visitMethodInsn(INVOKESTATIC, target, name, desc);
				b.box(TypeDescriptor.getReturnType(desc));
				b.returnValue();

				cv.visitMaxs(0, 0);
				cv.visitEnd();
			}
		}

		cw.visitEnd();
		byte[] bytecode = cw.toByteArray();
		RebelLogger.getInstance("Core").dump(className, bytecode);

		return host.defineRebelClass(className, bytecode);
	}

	private static Class objectClass;

	/**
	 * A missing class becomes a NoClassDefFoundError carrying the same message.
	 */
	private static Class loadClass(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
