/*
 * Builds, defines and caches a companion class for a loaded class. The companion's bytes are
 * produced by reading the host's own class file and passing it through a chain of visitors. The
 * result is cached per reload group, or in a global map when the class has no group.
 * invokeConstructor walks an instance's class hierarchy to find a constructor, then calls the
 * matching companion's static init with the instance, the constructor arguments and the results
 * set.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.talnolio.jrebelbase.ManagedBase;
import com.talnolio.jrebelbase.ManagedObject;
import com.talnolio.jrebelbase.methodhandle.LookupFactory;
import com.talnolio.reload.ClassVersion;
import com.talnolio.reload.ReloadModule;
import com.talnolio.reload.ReloadController;
import com.talnolio.reload.ReloadModuleGroup;
import org.zeroturnaround.javarebel.integration.util.EnvironmentUtil;
import org.zeroturnaround.javarebel.integration.util.IoUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class CompanionLoader {

    /**
     * Used only for classes that have no reload module group.
     */
    private static Map<Class<?>, Class<?>> companionCache = Collections.synchronizedMap(new Hashtable<>());

    public static boolean isCompanionClass(Class<?> companionClass) {
        // Relies on the "$$C$" marker that getCompanionClass puts into every companion name.
        return companionClass.getName().contains("$$C$");
    }

    /**
     * Returns (optionally) companion class for given class
     * @return null if no companion class is present or it could not be loaded
     */
    public static Class<?> getCompanionClass(Class<?> clazz) {
        // The root types of the hierarchy never get a companion.
        if (clazz == null || clazz == Object.class || clazz == ManagedObject.class || clazz == ManagedBase.class) {
            return null;
        }

        ReloadModuleGroup reloader = ReloadController.getReloaderForClass(clazz);
        ClassLoader classLoader = clazz.getClassLoader();
        String className = clazz.getName();
        String escapedName = AccessChecker.toResourceName(ReloadController.stripVersion(className));
        String companionName = ReloadController.insertBeforeMarker(className, "$$C$");

        // A cache hit skips reading and defining the class again.
        Map<Class<?>, Class<?>> cache = reloader != null ? reloader.getClassReplacements() : companionCache;

        Class<?> companionClass = cache.get(clazz);

        if (companionClass != null) {
            return companionClass;
        }

        ClassVersion classVersion = ClassVersion.forVersionedClass(clazz);
        if (classVersion != null) {
            // map the resource name back for a versioned class
            escapedName = classVersion.mapReverse(escapedName, classLoader);
        }
        String classFile = escapedName + ".class";
        InputStream classStream = null;
        try {
            // A null loader means the bootstrap loader, so the class file is read through the
            // system resources instead.
            classStream = classLoader == null ? ClassLoader.getSystemResourceAsStream(classFile) : classLoader.getResourceAsStream(classFile);
            byte[] originalRaw = IoUtil.getBytesAndClose(classStream);
            byte[] rw = generateCompanionBytes(clazz, companionName, originalRaw);
            // before Java 15 define the class directly, otherwise as a hidden nestmate class
            if (EnvironmentUtil.getJavaVersion() < 15) {
                companionClass = CompanionDefiner.define(classLoader, companionName, rw);
            } else {
                // On Java 15 and later, ClassOption and defineHiddenClass are reached by
                // reflection, so this class never links against types that older runtimes lack;
                // the hidden class is defined as a nestmate of the host's lookup class.
                MethodHandles.Lookup lookup = LookupFactory.lookupFor(clazz);
                Class<?> classOption = Class.forName("java.lang.invoke.MethodHandles$Lookup$ClassOption");
                Enum<?> nestmate = Enum.valueOf((Class) classOption, "NESTMATE");
                Object classOptions = Array.newInstance(classOption, 1);
                Array.set(classOptions, 0, nestmate);
                companionClass = ((MethodHandles.Lookup) ReflectionUtil.invoke(lookup, "defineHiddenClass", rw, false, classOptions)).lookupClass();
            }
            cache.put(clazz, companionClass);
            return companionClass;
        } catch (Throwable t) {
            // After a failure the cache is checked again, and on older runtimes a class already
            // defined under companionName in the loader is reused instead of reporting an error.
            companionClass = cache.get(clazz);
            if (companionClass == null && EnvironmentUtil.getJavaVersion() < 15) {
                if (classLoader != null) {
                    companionClass = ClassLoaderAccess.findLoadedClass(classLoader, companionName);
                } else {
                    try {
                        companionClass = Class.forName(companionName, false, ClassLoader.getSystemClassLoader());
                    } catch (ClassNotFoundException e) {
                    }
                }
            }
            if (companionClass == null) {
                // The failure is logged and the method falls through to return null.
                Logging.getLogger("Companion").error("Failed loading companion class", t);
            } else {
                return companionClass;
            }
        }
        return null;
    }

    private static byte[] generateCompanionBytes(Class<?> clazz, String companionName, byte[] rw) {
        ClassWriter originalClassWriter = new ClassWriter(3);
        ClassVisitor cw = originalClassWriter;

        ReloadModule group = ReloadController.getModuleFor(clazz);
        CompanionSettings settings = null;
	CompanionInfo info = null;
        String escapedName = companionName.replace('.', '/');
        // Without a module group, info and settings stay null and are passed to the visitors as
        // null.
        if (group != null) {
		info = new CompanionInfo(escapedName, group);
		group.getContainer().registerUnversioned(companionName);
		cw = CompanionClassWriter.wrap(originalClassWriter, escapedName, info);
		settings = group.getContainer().getClassDescriptor(clazz.getName());
        }

		// Bytes 6 and 7 of a class file hold the big-endian major version, e.g. 0x00 and 0x34 give
		// 52.
		int classVersion = rw[6] << 8 | rw[7] & 0xFF;

        // version at least 50, public access
        cw.visit(Math.max(classVersion, 50), 1, escapedName, null, ClassNames.OBJECT, null);

        // private synthetic no-argument constructor
        MethodVisitor mwc = cw.visitMethod(4098, "<init>", "()V", null, null);
        mwc.visitCode();
        MethodGuard.emit(mwc, 50001);
        // The constructor body loads this and calls Object's constructor, which needs one stack
        // slot and one local.
        mwc.visitVarInsn(25, 0); // ALOAD
        mwc.visitMethodInsn(183, ClassNames.OBJECT, "<init>", "()V", false);
        mwc.visitInsn(177); // RETURN
        mwc.visitMaxs(1, 1);
        mwc.visitEnd();

        ClassReader cr = new ClassReader(rw);

        // Visitors run in the order LambdaIdClassVisitor, then CompanionRewriter, then
        // CompanionMethodVisitor, then cw.
        CompanionMethodVisitor visitor = new CompanionMethodVisitor(cw, clazz.getName(),  companionName, info, settings, clazz);
        CompanionRewriter rewriter = new CompanionRewriter(visitor, companionName, visitor);
        cr.accept(new LambdaIdClassVisitor(rewriter), 4);

        // The bytes are taken from originalClassWriter, because cw may be a wrapper that writes
        // into it.
        byte[] b = originalClassWriter.toByteArray();

        return b;
    }

    /**
     * Constructs companion init method's method descriptor from host class name and that class constructor method descriptor.
     * @param methodCtorDesc host class constructor method descriptor
     * @param clazz host class name
     * @return companion init method descriptor
     */
    static String companionInitDescriptor(String clazz, String methodCtorDesc) {
        // The host type comes first, then the constructor's parameters, then Set. For example,
        // host "a/B" with "(I)V" gives "(La/B;ILjava/util/Set;)V".
        List<JavaType> list = new ArrayList<>();
        list.add(JavaType.getObjectType(clazz));
        list.addAll(Arrays.asList(JavaType.getArgumentTypes(methodCtorDesc)));
        list.add(JavaType.getObjectType("java/util/Set"));
        return JavaType.getMethodDescriptor(JavaType.VOID_TYPE, list.toArray(new JavaType[0]));
    }

    /**
     * Given an instance see if we can invoke the companion constructor of its class or of the
     * nearest superclass that has a matching constructor.
     * @param oInst the instance
     * @param companionResults Set containing the companions executed
     */
    public static void invokeConstructor(ManagedObject oInst, Set<Class<?>> companionResults) {
        // With nothing recorded in companionResults, no companion is run.
        if (companionResults==null || companionResults.isEmpty()) return;
        Class<?> clazz = oInst.getClass();
        Constructor<?> ctor = null;
        // Climbs superclasses until getConstructorAccessible succeeds; if a root type is reached
        // first, ctor stays null and runConstructorCompanion returns at once.
        while (clazz != Object.class && clazz != ManagedObject.class && clazz != ManagedBase.class) {
            try {
                ctor = ReflectionHelper.getConstructorAccessible(clazz);
                break;
            } catch (NoSuchMethodException e) {
                // try parent
                clazz = clazz.getSuperclass();
            }
        }
        // No constructor arguments are passed, so initArgs is empty.
        runConstructorCompanion(oInst, ctor, new Object[0], companionResults);
    }

    private static void runConstructorCompanion(ManagedObject oInst, Constructor<?> ctor, Object[] initArgs, Set<Class<?>> companionResults) {
        if (oInst==null || ctor==null || (companionResults==null || companionResults.isEmpty()))
            return;
        // The constructor must belong to a class in the instance's hierarchy, since the instance
        // is passed as init's first argument.
        if (!ctor.getDeclaringClass().isInstance(oInst))
            // the constructor specified is not part of the hierarchy of the |oInst| instance, will not work properly.
            return;
        try {
            Class<?> clazz = ctor.getDeclaringClass();
            Class<?> cClass = CompanionLoader.getCompanionClass(clazz);
            // in order of declaration
            Class<?>[] params = ctor.getParameterTypes();
            // The parameter layout matches companionInitDescriptor: the declaring class, then the
            // constructor's parameters, then Set.
            Class<?>[] companionParams = new Class<?>[params.length + 2];
            companionParams[0] = clazz;
            companionParams[companionParams.length - 1] = Set.class;
            System.arraycopy(params, 0, companionParams, 1, params.length);

            Method init = ReflectionHelper.getMethodAccessible(cClass, "init", companionParams);

            // The arguments follow the same layout, so initArgs has to line up one for one with
            // the constructor's parameters.
            Object[] companionArgs = new Object[initArgs.length + 2];
            companionArgs[0] = oInst;
            companionArgs[companionArgs.length - 1] = companionResults;
            System.arraycopy(initArgs, 0, companionArgs, 1, initArgs.length);
            // init is static, so the receiver is null.
            init.invoke(null, companionArgs);

        } catch (InvocationTargetException e) {
            // the exception was thrown by the invoked code, log its cause
            Logging.getLogger("Companion").warn("Running constructor companion failed", e.getCause());
        } catch (Throwable t) {
            // Any other failure, such as a missing companion or init method, is logged at info
            // level rather than as a warning.
            Logging.getLogger("Companion").info("Running constructor companion failed: " + t, t);
        }
    }
}
