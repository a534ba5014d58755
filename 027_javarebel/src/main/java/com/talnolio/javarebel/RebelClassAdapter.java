/*
 * Rewrites a class as it streams through the visitor chain so that its methods can be routed
 * through a replaceable accessor object of type className$$I. The header step adds synthetic
 * fields and a __rebel_accessor__ method that builds the accessor lazily and rebuilds it whenever
 * the class file entry reports a reload. It then loads the class named as super name to collect
 * inherited methods and constructors. visitMethod removes each declared method from the pending
 * set, and visitEnd emits an accessor-calling override for the rest. visitHeader must run before
 * the member visits, and visitEnd last, since it registers the gathered ClassMetadata with the
 * runtime.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class RebelClassAdapter extends ClassAdapter implements
		Opcodes {
	final String className;

	private final RebelRuntime runtime;

	/**
	 * Superclass methods still waiting for a generated override; visitMethod removes those the
	 * class declares and visitEnd generates the rest.
	 */
	private Set pendingMethods = new HashSet();

	/**
	 * Methods declared or already handled; visitEnd adds the generated ones and stores all of them
	 * in the metadata.
	 */
	private Set skippedMethods = new HashSet();

	private Set constructors = new HashSet();

	private String internalName;

	private int access;

	private boolean needsAccessors;

	private ClassMetadata classMetadata;

	public RebelClassAdapter(ClassVisitor cv, String className,
			RebelRuntime runtime) {
		super(cv);
		this.className = className;
		this.runtime = runtime;
		this.classMetadata = new ClassMetadata(className.replace('/', '.'));
	}

	public final void visitSource(String file, String debug) {
		// Replaces the source file name with "<generated>" and keeps the debug extension.
		super.visitSource("<generated>", debug);
	}

	public final void visitHeader(int version, int access, String name,
			String descriptor, String internalName, String[] exceptions) {
		// Class access is adjusted once here and kept in this.access, which later checks test for
		// the interface flag 0x200.
		this.access = InstrumentUtil.adjustFinalAccess(InstrumentUtil.adjustClassAccess(access));
		this.internalName = internalName;

		classMetadata.setSuperName(internalName);
		classMetadata.setInterfaces(exceptions);
		// Records the default false here; for non-interfaces it is overwritten once the superclass
		// has been loaded below.
		classMetadata.setNeedsAccessors(needsAccessors);

		super.visitHeader(version, this.access, name, descriptor, internalName,
				exceptions);

		// For an interface with bypass on, only a public abstract (1025 = 0x400 | 0x1)
		// __rebel_bypass__ declaration is added; in classes the body is generated only when
		// accessors are needed.
		if (((this.access & 0x200) != 0 && runtime.isBypassEnabled()) && runtime.isBypassSupported()) {
			super.visitMethod(1025, "__rebel_bypass__", InvokerSignature.invokerDescriptor, null, null);
		}
		
		if ((this.access & 0x200) == 0) {
			// Flags 4228 = synthetic | transient | protected make __REBEL_FIELDS__ an instance
			// field; the three following fields use 4108, which has static in place of transient.
			this.delegate.visitField(4228, "__REBEL_FIELDS__",
					"Ljava/util/Map;", null, null);

			this.delegate.visitField(4108, "__REBEL_FILE_ENTRY__", TypeUtil
					.getDescriptor(ClassFileEntry.class), null, null);
			this.delegate.visitField(4108, "__REBEL_CLASS__", TypeUtil
					.getDescriptor(Class.class), null, null);

			this.delegate.visitField(4108, "__REBEL_ACCESSOR__", "L"
					+ className + "$$I" + ";", null, null);

			// __rebel_accessor__(): creates the accessor on first use and
			// renews it when checkAndReload reports a change
			MethodVisitor constructor = delegate.visitMethod(
				12,
				"__rebel_accessor__", "()L" + className + "$$I" + ";", null, null);
			constructor.visitCode();
			Label bt0 = new Label();

			constructor.visitLineNumber(1, bt0);
			constructor.visitLabel(bt0);
			constructor.visitFieldInsn(178, className, "__REBEL_ACCESSOR__",
					"L" + className + "$$I" + ";");
			Label bt01 = new Label();
			// IFNONNULL (199) skips the one-time setup once the accessor field is set.
			constructor.visitJumpInsn(199, bt01);

			Label bt1 = new Label();
			constructor.visitLineNumber(2, bt1);
			constructor.visitLabel(bt1);
			InstrumentUtil.pushRuntime(constructor, runtime);
			// The first DUP keeps a runtime reference for getClassFileEntry, and the second DUP
			// keeps the Class after PUTSTATIC stores it. Trace: runtime, runtime, Class, Class;
			// PUTSTATIC leaves runtime, runtime, Class; newAccessor then leaves runtime, accessor.
			constructor.visitInsn(89);
			InstrumentUtil.pushClass(constructor, className
					.replace('/', '.'));
			constructor.visitInsn(89);
			constructor.visitFieldInsn(179, className, "__REBEL_CLASS__", TypeUtil
					.getDescriptor(Class.class));

			Label bt2 = new Label();
			constructor.visitLineNumber(3, bt2);
			constructor.visitLabel(bt2);
			constructor
					.visitMethodInsn(
						182,
						TypeDescriptor.getInternalName(RebelRuntime.class),
						"newAccessor",
						"(Ljava/lang/Class;)Ljava/lang/Object;");
			constructor.visitTypeInsn(192, className
					+ "$$I");
			constructor.visitFieldInsn(179, className, "__REBEL_ACCESSOR__", "L"
					+ className + "$$I" + ";");

			Label bt3 = new Label();
			constructor.visitLineNumber(4, bt3);
			constructor.visitLabel(bt3);
			constructor.visitLdcInsn(className
					.replace('/', '.'));
			// Consumes the runtime left by the first DUP together with the dotted class name, and
			// stores the result in __REBEL_FILE_ENTRY__.
			constructor.visitMethodInsn(
				182,
				TypeDescriptor.getInternalName(RebelRuntime.class),
				"getClassFileEntry",
				"(Ljava/lang/String;)" + TypeDescriptor.getDescriptor(ClassFileEntry.class));
			constructor.visitFieldInsn(179, className, "__REBEL_FILE_ENTRY__", TypeUtil
					.getDescriptor(ClassFileEntry.class));
			constructor.visitLabel(bt01);

			Label bt5 = new Label();
			constructor.visitLineNumber(5, bt5);
			constructor.visitLabel(bt5);

			constructor.visitFieldInsn(178, className, "__REBEL_FILE_ENTRY__", TypeUtil
					.getDescriptor(ClassFileEntry.class));
			InstrumentUtil.pushRuntime(constructor, runtime);
			constructor.visitLdcInsn(className
					.replace('/', '.'));
			constructor
					.visitMethodInsn(
						182,
						TypeDescriptor.getInternalName(ClassFileEntry.class),
						"checkAndReload",
						"(" + TypeDescriptor.getDescriptor(RebelRuntime.class)
								+ "Ljava/lang/String;)Z");
			Label bt6 = new Label();
			// IFEQ (153) jumps past the rebuild when checkAndReload returns false, so the cached
			// accessor is returned unchanged.
			constructor.visitJumpInsn(153, bt6);

			Label bt7 = new Label();
			constructor.visitLineNumber(6, bt7);
			constructor.visitLabel(bt7);

			InstrumentUtil.pushRuntime(constructor, runtime);
			constructor.visitFieldInsn(178, className, "__REBEL_CLASS__", TypeDescriptor.getDescriptor(Class.class));
			constructor
					.visitMethodInsn(
						182,
						TypeDescriptor.getInternalName(RebelRuntime.class),
						"newAccessor",
						"(Ljava/lang/Class;)Ljava/lang/Object;");
			constructor.visitTypeInsn(192, className + "$$I");
			constructor.visitFieldInsn(179, className, "__REBEL_ACCESSOR__",
					"L" + className + "$$I" + ";");

			constructor.visitLabel(bt6);

			Label bt8 = new Label();
			constructor.visitLineNumber(7, bt8);
			constructor.visitLabel(bt8);
			constructor.visitFieldInsn(178, className, "__REBEL_ACCESSOR__",
					"L" + className + "$$I" + ";");
			// ARETURN (176) returns whatever __REBEL_ACCESSOR__ now holds: the newly built,
			// rebuilt or cached accessor.
			constructor.visitInsn(176);
			constructor.visitMaxs(0, 0);
			constructor.visitEnd();

			try {
				// Loads the class named as super name in the header through the runtime's class
				// loader. A ClassNotFoundException ends the visit as a RuntimeException.
				Class clazz = runtime.getClassLoader().loadClass(
						internalName.replace('/', '.'));

				needsAccessors = !runtime.hasAccessors(clazz);
				classMetadata.setNeedsAccessors(needsAccessors);

				Set methods = InstrumentUtil.collectMethods(runtime, clazz);
				// pendingMethods keeps only the filtered subset, while the accessor loop below
				// uses every collected method.
				this.pendingMethods = InstrumentUtil.filterMethods(methods);

				if (runtime.isConstructorRewriteEnabled()) {
					Set accessors = InstrumentUtil.collectConstructors(runtime, clazz);
					for (Iterator i = accessors.iterator(); i.hasNext();) {
						MethodInfo mi = (MethodInfo) i.next();

						String md = mi.getDescriptor();
						int index = md
								.indexOf(BypassMarker.class
										.getName().replace('.', '/'));
						// Constructors whose descriptor already mentions BypassMarker are skipped,
						// so none gets a second marker parameter.
						if (index != -1) {
							continue;
						}
						String initDesc = md;
						String initName = "<init>";
						String clName = internalName;

						TypeUtil[] params = TypeUtil.getArgumentTypes(md);
						// Appends BypassMarker as the last parameter, so (ILjava/lang/String;)V
						// becomes (ILjava/lang/String;L.../BypassMarker;)V. The result is a
						// synthetic protected (4100) constructor that invokes the superclass
						// constructor with the original arguments.
						TypeUtil[] params2 = new TypeUtil[params.length + 1];
						System.arraycopy(params, 0, params2, 0, params.length);
						params2[params2.length - 1] = TypeUtil
								.getType(BypassMarker.class);
						TypeUtil returnType = TypeUtil.getReturnType(md);

						String mdAccess = TypeUtil
								.getMethodDescriptor(returnType, params2);

						constructor = this.delegate
								.visitMethod(
									4100,
									initName,
									mdAccess,
									null,
									null);

						CodeEmitter w = new CodeEmitter(constructor,
								4100, null, mdAccess);
						w.visitCode();
						w.loadThis();
						// loadArgs(0, params.length) stops before the marker, so the marker
						// argument is never forwarded.
						w.loadArgs(0, params.length);
						constructor.visitMethodInsn(183, clName, initName,
								initDesc);
						w.returnValue();
						w.endMethod();
					}

				}

				if (needsAccessors) {
					for (Iterator i = methods.iterator(); i.hasNext();) {
						MethodInfo mi = (MethodInfo) i.next();

						String clName = internalName;

						// For foo(I)V this emits a synthetic protected ___foo(I)V whose body calls
						// the superclass foo with INVOKESPECIAL, without virtual dispatch.
						constructor = this.delegate
								.visitMethod(
										4100,
										"___"
												+ mi.getName(),
										mi.getDescriptor(),
										null,
										null);

						String methodName = "___" + mi.getName();

						CodeEmitter w = new CodeEmitter(constructor,
								4100, null, mi.getDescriptor());
						w.visitCode();
						w.visitLineNumber(0, new Label());
						w.loadThis();
						w.loadArgs();
						constructor.visitMethodInsn(183, clName, mi
								.getName(), mi.getDescriptor());
						w.returnValue();
						w.endMethod();
					}

					if (runtime.isBypassEnabled() && runtime.isBypassSupported()) {
						// Public synthetic (4097) bypass body: pushes the runtime, this and the
						// arguments, then returns what runtime.invokeVirtual returns.
						final MethodVisitor v = this.delegate
							.visitMethod(
								4097,
								"__rebel_bypass__", InvokerSignature.invokerDescriptor, null, null);
						CodeEmitter w = new CodeEmitter(v,
								4097, null, InvokerSignature.invokerDescriptor);
						w.visitCode();
						w.visitLineNumber(0, new Label());
						InstrumentUtil.pushRuntime(w, runtime);
						w.loadThis();
						w.loadArgs();
						w.visitMethodInsn(182, TypeUtil
							.getInternalName(RebelRuntime.class), "invokeVirtual", RebelRuntime.INVOKE_VIRTUAL_DESCRIPTOR);
						w.returnValue();
						w.endMethod();
					}
				}
				
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}

		}
	}

	public final void visitEnd() {
		if ((access & 0x200) == 0) {

			// Each method still pending was collected from the superclass but not declared here,
			// so it gets a generated override whose body calls the accessor.
			for (Iterator i = pendingMethods.iterator(); i.hasNext();) {
				final MethodInfo mi = (MethodInfo) i.next();

				int methodAccess = InstrumentUtil.adjustMethodAccess(mi.getAccess());

				CodeEmitter mg = new CodeEmitter(super.visitMethod(
						methodAccess, mi.getName(), mi.getDescriptor(), null, mi.getExceptions()),
						methodAccess, null, mi.getDescriptor());
				
				generateAccessorCall(mg, methodAccess,
						mi.getName(),
						mi.getDescriptor());

				mg.visitMaxs(0, 0);
				mg.visitEnd();
			}
		}
		// Generated overrides count as handled, so the metadata lists them alongside the declared
		// ones, each stored as both key and value.
		skippedMethods.addAll(pendingMethods);

		Map skipped = new HashMap();
		for (Iterator i = skippedMethods.iterator(); i.hasNext();) {
			MethodInfo e = (MethodInfo) i.next();
			skipped.put(e, e);
		}

		classMetadata.setMethods(skipped);

		Map ctors = new HashMap();
		for (Iterator i = constructors.iterator(); i.hasNext();) {
			MethodInfo e = (MethodInfo) i.next();
			ctors.put(e, e);
		}

		classMetadata.setConstructors(ctors);

		runtime.registerMetadata(className, classMetadata);

		// Called last so that the generated overrides are visited before the class is closed.
		super.visitEnd();
	}

	public final MethodVisitor visitMethod(int access, String name,
			final String descriptor, String signature, String[] exceptions) {
		MethodInfo mi = new MethodInfo(access, name, descriptor, exceptions);

		// Abstract (0x400) and bridge (0x40) methods pass through unchanged and are never given a
		// generated override.
		if ((access & 0x400) != 0) {
			pendingMethods.remove(mi);
			skippedMethods.add(mi);
			return super.visitMethod(access, name, descriptor, signature,
					exceptions);
		}

		if ((access & 0x40) != 0) {
			pendingMethods.remove(mi);
			skippedMethods.add(mi);
			return super.visitMethod(access, name, descriptor, signature,
					exceptions);
		}

		// Constructors get adjusted access and are recorded; with rewriting off they fall through
		// to the plain visit at the end.
		if (name.equals("<init>")) {
			access = InstrumentUtil.adjustMemberAccess(access);

			constructors.add(mi);

			if (runtime.isConstructorRewriteEnabled()) {
				return new MethodWrapper(super.visitMethod(access,
						name, descriptor, signature, exceptions),
						new ConstructorRewriter(this, access, name, descriptor));
			}

		} else if (name.equals("<clinit>")) {
			return super.visitMethod(access, name, descriptor, signature,
					exceptions);
		} else {
			access = InstrumentUtil.adjustMethodAccess(access);

			MethodInfo accessorMethod = new MethodInfo(access, name, descriptor,
					exceptions);

			// A declared method must not also get a generated override. The removal only takes
			// effect if MethodInfo equality matches the collected entry, which here carries the
			// adjusted access.
			pendingMethods.remove(accessorMethod);
			skippedMethods.add(accessorMethod);

			return new MethodWrapper(super.visitMethod(access, name, descriptor, signature, exceptions),
					new DeferredMethodWriter(this, access, name, descriptor, signature, exceptions));
		}

		return super.visitMethod(access, name, descriptor, signature, exceptions);
	}

	// Delegates to the accessor; on AccessorException falls back to the
	// superclass method.
	private void generateAccessorCall(final CodeEmitter w, int access,
			final String name, final String descriptor) {
		w.visitCode();
		Label bt0 = new Label();
		w.visitLineNumber(0, bt0);

		String accessor = className + "$$I";
		// INVOKESTATIC (184) of __rebel_accessor__ leaves the accessor on the stack beneath this
		// and the arguments.
		w.visitMethodInsn(
				184,
				className,
				"__rebel_accessor__",
				"()L" + accessor + ";");

		if ((access & 8) == 0) {
			w.loadThis();
		}
		w.loadArgs();

		String accessorDesc = descriptor;
		if ((access & 8) == 0) {
			TypeUtil[] params = TypeUtil.getArgumentTypes(descriptor);
			TypeUtil[] params2 = new TypeUtil[params.length + 1];
			System.arraycopy(params, 0, params2, 1, params.length);
			params2[0] = TypeUtil.getObjectType(className);
			TypeUtil returnType = TypeUtil.getReturnType(descriptor);

			accessorDesc = TypeUtil.getMethodDescriptor(returnType, params2);
		}

		Label bt1 = new Label();
		Label bt2 = new Label();
		Label bt3 = new Label();
		// The handler covers only the INVOKEINTERFACE (185) between bt1 and bt2; other exception
		// types propagate.
		w
				.visitTryCatchBlock(
					bt1,
					bt2,
					bt3,
					TypeDescriptor.getInternalName(AccessorException.class));

		w.visitLabel(bt1);
		w.visitMethodInsn(185, accessor, name, accessorDesc);
		w.visitLabel(bt2);

		w.returnValue();
		w.visitLabel(bt3);

		// POP discards the caught exception. The fallback then calls the superclass method
		// directly, with INVOKESPECIAL (183) for instance methods and INVOKESTATIC (184) for
		// static ones.
		if ((access & 8) == 0) {
			w.pop();
			w.loadThis();

			w.loadArgs();
			w.visitMethodInsn(183, internalName, name, descriptor);
		} else {
			w.pop();

			w.loadArgs();
			w.visitMethodInsn(184, internalName, name, descriptor);
		}
		w.returnValue();
	}

	public final ChainableLoader visitField(int access, String name, String desc, String signature, Object value) {
		access = InstrumentUtil.adjustMemberAccess(access);

		if ((access & 8) == 0) {
			// Fields are recorded as descriptor plus name, so int count becomes "Icount".
			classMetadata.getInstanceFields().add(desc + name);
		} else {
			classMetadata.getStaticFields().add(desc + name);
		}

		// Outside interfaces, every field except serialVersionUID goes through adjustFinalAccess,
		// the same step the class access passes through.
		if ((this.access & 0x200) == 0 && !name.equals("serialVersionUID")) {
			access = InstrumentUtil.adjustFinalAccess(access);
		}

		return super.visitField(access, name, desc, signature, value);
	}

	public final void visitInnerClass(String name, String outerName, String innerName, int access) {
		// Inner class entries get the same adjustClassAccess step as the header.
		access = InstrumentUtil.adjustClassAccess(access);
		super.visitInnerClass(name, outerName, innerName, access);
	}
}
