/*
 * Generates, defines and caches a companion class for a reloadable class, and runs static init
 * methods on it in place of constructors. getCompanionClass reads the source class's bytes through
 * its loader. generateCompanionBytes then emits a public class extending Object, with a private
 * no-arg constructor and the source's members streamed through the reload adapters, which is
 * defined and cached per source class. The cache is the module group's class-replacement map when
 * the class has one, otherwise a shared fallback map. The invokeConstructor methods call the
 * companion's static init, whose parameters follow buildCompanionDescriptor: the instance, the
 * constructor arguments, then the visited Set.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.talnolio.jrebelbase.SharedStateObject;
import com.talnolio.jrebelbase.VersionedBase;
import com.talnolio.jrebelbase.methodhandle.MethodHandleBuilder;
import com.talnolio.reload.ClassVersions;
import com.talnolio.reload.MarkerContext;
import com.talnolio.reload.ReloadModuleGroup;
import com.talnolio.reload.ReloadSupport;

import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;

public class CompanionLoader {
  
  /**
   * Fallback cache from source class to companion, used only when ReloadSupport.forClass finds no
   * module group.
   */
  private static Map<Class<?>, Class<?>> companionCache = CollectionUtil.synchronizedMap(new WeakIdentityHashMap2());

  public static boolean isCompanionClass(Class<?> clazz) {
    return clazz.getName().contains("$$C$");
  }

  /**
   * Removes the "$$C$" marker and, if the name then holds a '/', cuts it at the last one. Classes
   * with no loader are looked up through the system loader.
   */
  public static Class<?> getSourceClass(Class<?> clazz) {
    ClassLoader cl = clazz.getClassLoader() != null
        ? clazz.getClassLoader()
        : ClassLoader.getSystemClassLoader();
    String name = clazz.getName().replace("$$C$", "");
    int idx = name.lastIndexOf('/');
    if (idx != -1) {
      name = name.substring(0, idx);
    }
    return ClassDefiner.tryLoad(cl, name);
  }

  public static Class<?> getCompanionClass(Class<?> clazz) {
		// Roots of the hierarchy never get a companion, and callers receive null.
		if (clazz == null || clazz == Object.class
				|| clazz == VersionedBase.class || clazz == SharedStateObject.class) {
			return null;
		}
		ReloadModuleGroup dv = ReloadSupport.forClass(clazz);
		ClassLoader classLoader = clazz.getClassLoader();

		String clazzName = clazz.getName();
		String sourceName = ReloadSupport
				.stripMarker(clazzName).replace('.', '/');
		// The companion name inserts "$$C$" before the reload marker, while sourceName has the
		// marker stripped and slashes in place of dots for the resource lookup.
		String name = ReloadSupport.insertBeforeMarker(clazzName,
				"$$C$");
		
		Map<Class<?>, Class<?>> cache;
		if(dv != null){
			cache = dv.getClassReplacements();
		} else {
			cache = companionCache;
		}
		
		Class<?> companionClass = cache.get(clazz);
		if (companionClass != null) {
			return companionClass;
		}
    // A class version may replace sourceName before it forms the resource path; for example, "a/B"
    // gives "a/B.class".
    ClassVersions classVersion = ClassVersions.getOrCreate(clazz);
    if (classVersion != null) {
      sourceName = classVersion.getBackwardName(sourceName, classLoader);
    }
    String classresource = sourceName + ".class";
    try {
      final InputStream is = (classLoader == null) ? ClassLoader
          .getSystemResourceAsStream(classresource) : classLoader
          .getResourceAsStream(classresource);
      byte[] classContent = IoUtil.getBytesAndClose(is);
      byte[] bytes = generateCompanionBytes(classVersion, clazz, name, classContent);
      // Before Java 15 the companion is defined by name in the source's loader; from 15 on it is
      // defined beside the source class from the bytes alone.
      if (EnvironmentUtil.getJavaVersion() < 15) {
    	  companionClass = ClassDefiner.defineClass(classLoader, name, bytes);
      } else {
    	  companionClass = ClassDefiner.defineNeighbor(clazz, bytes);
      }
      // Cached under the source class, so later calls skip reading and generating.
      cache.put(clazz, companionClass);
      return companionClass;
    } catch (final Throwable e) {
      // another thread may have defined the companion meanwhile
      companionClass = cache.get(clazz);
      // On older Java the name may already be defined in the loader, so a plain load by name is
      // tried. If that also fails, the original error is only traced.
      if(companionClass == null && EnvironmentUtil.getJavaVersion() < 15) {
    	  if (classLoader != null) {
    		  companionClass = ClassDefiner.tryLoad(classLoader, name);
    	  } else {
    		  try {
    			  companionClass = Class.forName(name, false, ClassLoader.getSystemClassLoader());
			} catch (ClassNotFoundException e1) {
			}
    	  }
      }
      if(companionClass != null) return companionClass;
      Logger2.getLogger("Companion").trace("Failed loading companion class", e);
    }
    // null means no companion could be read, built, defined or found; no exception escapes this
    // method.
    return null;
  }

  private static byte[] generateCompanionBytes(ClassVersions classVersion, Class<?> clazz, String name, byte[] classContent) {
    // The writer recomputes frames and maximums, which is why the reader below skips the source's
    // frames.
    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
    ClassVisitor w = cw;
    MarkerContext markerContext = ReloadSupport.getModule(clazz);
    String internalName = name.replace('.', '/');
    ClassInfo2 cinfo = null;
    MemberTable md = null;
    // Without a marker context the class is copied with no invocation hooks, no class info and no
    // patches.
    if (markerContext != null) {
    	cinfo = new ClassInfo2(internalName, markerContext);
    	markerContext.getLoader().markUnversioned(name);
    	w = ClassTransformPipeline.wrapWithInvocationHooks(cw,
        internalName, cinfo, classVersion);
    	md = markerContext.getLoader().getClassPatches(clazz.getName());	
    }
    // class file major version
    int clsVer = classContent[6] << 8 | classContent[7] & 0xFF;
    // Example: bytes 0x00 0x34 give 52; anything below the Java 6 version is raised to it.
    clsVer = Math.max(clsVer, Opcodes.V1_6); // Java 6 minimum
    w.visit(clsVer, Opcodes.ACC_PUBLIC, internalName, null/*signature*/,
        ClassSetHolder.OBJECT_NAME, null/*interfaces*/);
    {
      // private synthetic no-arg constructor
      MethodVisitor mv = w.visitMethod(Opcodes.ACC_PRIVATE | Opcodes.ACC_SYNTHETIC, "<init>", "()V", null, null);
      mv.visitCode();
      ClassReadUtil.readWith(mv, 50001);
      mv.visitVarInsn(Opcodes.ALOAD, 0);
      mv.visitMethodInsn(Opcodes.INVOKESPECIAL, ClassSetHolder.OBJECT_NAME,
          "<init>", "()V", false);
      mv.visitInsn(Opcodes.RETURN);
      mv.visitMaxs(1, 1);
      mv.visitEnd();
    }
    ClassReader cr = new ClassFileReader(classContent);
    // In the order the reader feeds them: the indy visitor chosen below, then
    // AccessorClassVisitor, then ReloadClassAdapter, then the possibly hooked writer.
    ReloadClassAdapter adapter = new ReloadClassAdapter(
        w, clazz.getName(), name, cinfo,
        md, clazz);
    ClassVisitor cv = new AccessorClassVisitor(
        adapter, name, adapter);

    // From Java 15 the adapter leaves lambda handles pointing into the source class, so the
    // bootstraps go through CompanionNameClassVisitor to the source-class lookup variants.
    boolean keepMethodNames = !adapter.isJava15OrLater();
    if(keepMethodNames){
      cv = new InvokeDynamicAdapter(cv);
    } else {
      cv = new CompanionNameClassVisitor(cv);
    }
    cr.accept(cv, ClassReader.SKIP_FRAMES);
    return cw.toByteArray();
  }

  /**
   * Descriptor of a companion init: the owner type, the given argument types and a Set, returning void.
   */
  static String buildCompanionDescriptor(String signature, String context) {
    // Example: signature "a/B" with context "(ILjava/lang/String;)V" gives
    // "(La/B;ILjava/lang/String;Ljava/util/Set;)V"; the context's return type is ignored.
    List<TypeDescriptor> r = new ArrayList<TypeDescriptor>();
    r.add(TypeDescriptor.getObjectType(signature));
    r.addAll(Arrays.asList(TypeDescriptor.getArgumentTypes(context)));
    r.add(TypeDescriptor.getObjectType("java/util/Set"));
    return TypeDescriptor.getMethodDescriptor(TypeDescriptor.VOID_TYPE, r.toArray(new TypeDescriptor[0]));
  }

  /**
   * A null or empty visited set means there is nothing to run. The walk starts at the instance's
   * runtime class and stops at the first class where SecureReflection finds an accessible
   * constructor, never reaching Object, VersionedBase or SharedStateObject. If none is found, ctor
   * stays null and the companion call does nothing; otherwise init gets no constructor arguments.
   */
  public static void invokeConstructor(VersionedBase instance, Set<Class<?>> visited) {
    if (visited == null || visited.isEmpty()) return;

    Constructor<?> ctor = null;
    final Class<?> cls = instance.getClass();
    // nearest class in the hierarchy that has a matching constructor
    for (Class<?> current = cls; current != Object.class && current != VersionedBase.class && current != SharedStateObject.class; current = current
        .getSuperclass()) {
      try {
        ctor = SecureReflection.findAccessibleConstructor(current);
        break;
      } catch (NoSuchMethodException ignore) {}
    }
    invokeCompanionConstructor(instance, ctor, new Object[] {}, visited);
  }

  /**
   * args and argTypes reach the companion's init as given, so they must already follow the init
   * layout of instance first and Set last. Failures are logged together with their cause and not
   * rethrown.
   */
  public static void invokeConstructor(Class<?> targetClass, Object[] args,
	Class<?>[] argTypes) {
		try {
			MethodHandleBuilder.findStaticOrThrow(
					getCompanionClass(targetClass), "init",
					Void.TYPE, argTypes).invokeWithArguments(args);
		} catch (Throwable e) {
			Logger2.getLogger("Companion").error("Running constructor companion failed: {}", e, e);
			final Throwable cause = e.getCause();
			if (cause != null) Logger2.getLogger("Companion").error("Wrapped inner issues", cause);
		}
	}

  /**
   * Example: constructor A(int) leads to init(A, int, Set), called with (instance, args...,
   * visited).
   */
  private static void invokeCompanionConstructor(VersionedBase instance, Constructor<?> ctor, Object[] args, Set<Class<?>> visited) {
    if (instance == null || ctor == null || visited == null || visited.isEmpty()) {
      return;
    }
    // An instance outside the constructor's class would not fit the init's first parameter.
    if (!ctor.getDeclaringClass().isInstance(instance)) return; // safety measure
    try {
      Class<?> sourceClazz = ctor.getDeclaringClass();
      Class<?> companionClazz = getCompanionClass(sourceClazz);
      Class<?>[] argTypes = ctor.getParameterTypes();
      Class<?>[] newArgTypes = new Class<?>[argTypes.length + 2];
      newArgTypes[0] = sourceClazz;
      newArgTypes[newArgTypes.length - 1] = Set.class;
      System.arraycopy(argTypes, 0, newArgTypes, 1, argTypes.length);
      MethodHandle constructorHandle = MethodHandleBuilder.findStaticOrThrow(
          companionClazz, "init", Void.TYPE, newArgTypes);
      Object[] newArgs = new Object[args.length + 2];
      // instance comes first: init(instance, args..., visited)
      newArgs[0] = instance;
      newArgs[newArgs.length - 1] = visited;
      System.arraycopy(args, 0, newArgs, 1, args.length);
      constructorHandle.invokeWithArguments(newArgs);
    } catch (final Throwable e) {
    	Logger2.getLogger("Companion").error("Running constructor companion failed: {}", e, e);
        final Throwable cause = e.getCause();
        if (cause != null) Logger2.getLogger("Companion").error("Wrapped inner issues", cause);
    }
  }

}
