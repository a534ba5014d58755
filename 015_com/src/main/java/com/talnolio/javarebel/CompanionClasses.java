/*
 * Finds or builds companion classes. getOrCreateCompanion returns a companion already loaded under
 * the derived name; otherwise it first recurses into the superclass, then reads the original class
 * bytes as a resource, instruments them and defines the result in the original's loader. At run
 * time initCompanion and invokeCompanionInit call the companion's static "init" reflectively with
 * the instance first and the tag set last, and emitInitCall emits the same call in bytecode. All
 * of these rely on initMethodDescriptor for the parameter shape.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.ReloadableObject;
import com.talnolio.jrebelbase.VersionedObject;
import com.talnolio.reload.ClassReloadContext;
import com.talnolio.reload.ModuleRegistry;
import com.talnolio.reload.ReloadModule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;

public class CompanionClasses {

	/**
	 * Any class whose name contains the "$$C$" marker counts as a companion.
	 */
	public static boolean isCompanionClass(Class<?> clazz) {
		return clazz.getName().contains("$$C$");
	}

	/**
	 * The companion marker goes before the last "$$M$_jr_" marker: "a.B" gives "a.B$$C$", and
	 * "a.B$$M$_jr_7" gives "a.B$$C$$$M$_jr_7".
	 */
	private static String companionName(String originalName) {
		if (originalName.contains("$$M$_jr_")) {
			int idx = originalName.lastIndexOf("$$M$_jr_");
			return originalName.substring(0, idx) + "$$C$" + originalName.substring(idx);
		}
		return originalName + "$$C$";
	}

	/**
	 * With a loader, only already-loaded classes are found. With a null loader, the system loader
	 * is asked without initializing, and a missing class yields null.
	 */
	private static Class<?> loadClassOrNull(ClassLoader cl, String name) {
		Class<?> loaded = null;
		if (cl != null) {
			loaded = ClassLoaders.findLoaded(cl, name);
		} else {
			try {
				loaded = Class.forName(name, false, ClassLoader.getSystemClassLoader());
			} catch (ClassNotFoundException ignore) {
			}
		}
		return loaded;
	}

	/**
	 * Returns null for null, Object and the two base classes, which also ends the superclass
	 * recursion. Any failure during generation is logged at trace level and also yields null.
	 */
	public static Class<?> getOrCreateCompanion(Class<?> originalClass) {
		if (originalClass == null || originalClass == Object.class
				|| originalClass == VersionedObject.class || originalClass == ReloadableObject.class) {
			return null;
		}
		ClassLoader originalLoader = originalClass.getClassLoader();
		String name = originalClass.getName();
		String internalName = ClassNames.toInternalName(ModuleRegistry.stripVersionSuffix(name));
		String companionName = companionName(name);
		// Have we already defined a companion for this class loaded by this class loader?
		Class<?> companion = loadClassOrNull(originalLoader, companionName);
		if (companion != null) {
			return companion;
		}
		// Make sure the superclass companion exists first
		getOrCreateCompanion(originalClass.getSuperclass());
		// Now really do the work: generate and define the companion class
		ReloadModule module = ModuleRegistry.getChangeset(originalClass);
		// With a reload module, the name is mapped back to the revision whose bytes are stored as
		// the resource.
		String internalRevisionedName = internalName;
		if (module != null) {
			internalRevisionedName = module.mapNameReverse(internalName, originalLoader);
		}
		String resource = internalRevisionedName + ".class";
		try {
			byte[] companionBytecode = null;
			if (originalLoader == null) {
				companionBytecode = FileUtil4.getBytesAndClose(ClassLoader.getSystemResourceAsStream(resource));
			} else {
				companionBytecode = FileUtil4.getBytesAndClose(originalLoader.getResourceAsStream(resource));
			}
			companionBytecode = instrumentCompanion(originalClass, companionName, companionBytecode);
			ClassDumper.getInstance().dumpClass(companionName, companionBytecode, DumpStage.INSTRUMENTED, originalLoader);
			return ClassLoaders.defineClass(originalLoader, companionName, companionBytecode);
		} catch (Throwable t) {
			RebelLogger.getInstance("Companion").trace("Failed loading companion class", t);
			return null;
		}
	}

	private static byte[] instrumentCompanion(final Class<?> originalClass, final String companionName, byte[] bytes) {
		FlagStack.pushTrue();
		try {
			// read the original class, instrument and write into buffer
			ClassWriter cw = new ClassWriter(3);
			ClassVisitor dst = cw;
			MethodTable companionIfaceState = null;
			ClassReloadContext module = ModuleRegistry.getModuleForClass(originalClass);
			if (module != null) {
				ClassMetadata metadata = new ClassMetadata(companionName, module);
				module.getContainer().registerCompanion(companionName);
				dst = ClassTransformer2.wrapWithClassInfo(cw, companionName.replace('.', '/'), module, metadata);
				companionIfaceState = module.getContainer().getMethodTable(originalClass.getName());
			}
			// Reads the major version from bytes 6 and 7 of the class-file header and raises it to
			// at least 50.
			int classver = (bytes[6] << 8) | (bytes[7] & 0xFF);
			classver = Math.max(classver, 50);
			// The companion always extends Object, whatever the original's superclass.
			dst.visit(classver, Opcodes.ACC_PUBLIC, companionName.replace('.', '/'), null, KnownNames.OBJECT_INTERNAL, null);

			MethodVisitor mv = dst.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "<init>", "()V", null, null);
			mv.visitCode();
			ReflectionCallRewriter.visitJumpToLabel(mv, 50001);
			mv.visitVarInsn(Opcodes.ALOAD, 0);
			mv.visitMethodInsn(Opcodes.INVOKESPECIAL, KnownNames.OBJECT_INTERNAL, "<init>", "()V", false);
			mv.visitInsn(Opcodes.RETURN);
			mv.visitMaxs(1, 1);
			mv.visitEnd();

			// The original bytes feed CompanionClassVisitor, which adds init methods and accessors
			// to the same writer.
			new ClassFileReader(bytes).accept(
					new CompanionClassVisitor(dst, originalClass.getName(), companionName, companionIfaceState, originalClass), 4);
			bytes = cw.toByteArray();

		} finally {
			FlagStack.pop2();
		}
		return bytes;
	}

	/**
	 * Prepends the instance type and appends java/util/Set: ("a/B", "(IJ)V") gives
	 * "(La/B;IJLjava/util/Set;)V". invokeCompanionInit builds the matching reflective parameter
	 * list.
	 */
	static String initMethodDescriptor(String originalInternalName, String nonInitializerMethodDescriptor) {
		List<TypeDescriptor> argTypes = new CopiedList<TypeDescriptor>();
		argTypes.add(TypeDescriptor.getObjectType(originalInternalName));
		argTypes.addAll(java.util.Arrays.asList(TypeDescriptor.getArgumentTypes(nonInitializerMethodDescriptor)));
		argTypes.add(TypeDescriptor.getObjectType("java/util/Set"));
		return TypeDescriptor.getMethodType(TypeDescriptor.VOID_TYPE, argTypes.toArray(new TypeDescriptor[0]));
	}

	public static void emitInitCall(MethodVisitor mv, String owner, String constrOrInitDesc) {
		FlagStack.pushFalse();
		try {
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, companionName(owner), "init", initMethodDescriptor(owner, constrOrInitDesc), false);
		} finally {
			FlagStack.pop2();
		}
	}

	/**
	 * Does nothing for a null or empty tag set. It walks up from the runtime class to the first
	 * class that declares a no-arg constructor; if none is found before Object or VersionedObject,
	 * the constructor stays null and the call returns at once.
	 */
	public static void initCompanion(VersionedObject instance, Set<Class<?>> tags) {
		if (tags == null || tags.isEmpty()) return;
		Class<?> thisClass = instance.getClass();
		// Find the no-arg constructor of this class or one of its superclasses.
		// If a class lacks a no-arg constructor, we go up the chain until we find one.
		Constructor<?> constructor = null;
		while (thisClass != Object.class && thisClass != VersionedObject.class) {
			try {
				constructor = thisClass.getDeclaredConstructor();
				break;
			} catch (NoSuchMethodException ignore) {
			}
			thisClass = thisClass.getSuperclass();
		}
		// Invoke the init method of the current companion class.
		invokeCompanionInit(instance, constructor, new Object[0], tags);
	}

	public static void invokeCompanionInit(VersionedObject instance, Constructor<?> constr, Object[] args, Set<Class<?>> tags) {
		if (instance == null || constr == null || tags == null || tags.isEmpty())  return;
		// The instance must be of the constructor's declaring class, or nothing is called.
		if (!constr.getDeclaringClass().isInstance(instance)) return;
		// A companion init that throws, or any other Exception, is ignored silently; only
		// non-Exception throwables are logged.
		try {
			Class<?> thisClass = constr.getDeclaringClass();
			Class<?> companionClass = CompanionClasses.getOrCreateCompanion(thisClass);
			// Recall that companion's init takes explicit 'this' as a first argument, and a Set<Class> as last argument
			Class<?>[] constrArgTypes = constr.getParameterTypes();
			// A constructor (int) gives the parameter types [declaring class, int, Set].
			Class<?>[] types = new Class[constrArgTypes.length + 2];
			types[0] = thisClass;
			types[types.length - 1] = Set.class;
			System.arraycopy(constrArgTypes, 0, types, 1, constrArgTypes.length);
			Method init = companionClass.getDeclaredMethod("init", types);
			init.setAccessible(true);
			Object[] initArgs = new Object[args.length + 2];
			initArgs[0] = instance;
			initArgs[initArgs.length - 1] = tags;
			System.arraycopy(args, 0, initArgs, 1, args.length);
			init.invoke(null, initArgs);
		} catch (InvocationTargetException ignore) {
			// Exceptions thrown by the companion init are ignored.
		} catch (Exception ignore) {
		} catch (Throwable t) {
			RebelLogger.getInstance("Companion").error("Constructor failed: " + t, t);
		}
	}

}
