/*
 * Creates a companion copy of a class in that class's own loader, in which each constructor body
 * becomes an init method that can be replayed on an existing object, and calls those methods by
 * reflection. redefineClass names the copy via toCopyName and returns it if it is already loaded.
 * Otherwise it copies the superclasses first, rewrites the original class-file bytes through
 * InitInjectingVisitor, and defines the result through the reflective defineClass0 handle on
 * Proxy. invokeInit locates the copy's init method whose parameters are the declaring type, the
 * constructor's parameters and a Set, and calls it. ReentryFlags.generating is raised while bytes
 * are built, and emitInitCall lowers it while it emits a call.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Set;

public class ClassDefiner {

    /**
     * Set before defineClass runs, so after a failed definition it still holds the bytes that
     * failed.
     */
    public static byte[] lastDefinedBytes = null;

    /**
     * Resolved once when the class initializes; it is null when Proxy declares no such method.
     */
    private static final Method defineClass0Method = lookupDefineClass0();

    private static Method lookupDefineClass0() {
        try {
            Method r = Proxy.class.getDeclaredMethod("defineClass0", ClassLoader.class, String.class, byte[].class, int.class, int.class);
            r.setAccessible(true);
            return r;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return null;
        }
    }

    // the copy marker goes before the last method marker, if there is one
    private static String toCopyName(String name) {
        // Example: a.B$$M$_jr_1 becomes a.B$$C$$$M$_jr_1, and a.B becomes a.B$$C$.
        if (name.contains("$$M$_jr_")) {
            int i = name.lastIndexOf("$$M$_jr_");
            return name.substring(0, i) + ("$$C$" + name.substring(i));
        } else {
            return name + ("$$C$");
        }
    }

    /**
     * With a real loader, asks ClassDefiner3.loadedClassOf; for the boot loader it uses
     * Class.forName through the system loader without initializing, and returns null when the
     * class is not found.
     */
    private static Class<?> getLoadedClass(ClassLoader cl, String name) {
        if (cl != null) {
            return ClassDefiner3.loadedClassOf(cl, name);
        } else {
            try {
                return Class.forName(name, false, ClassLoader.getSystemClassLoader());
            } catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    /**
     * Defines a copy class named by toCopyName in the type's own loader, or returns the copy
     * already loaded. Superclasses are copied first, recursively, stopping at null, Object,
     * Reloadable or MetaBaseObject. Returns null on any failure.
     */
    public static Class redefineClass(Class<?> type) {
        if (type == null || type == Object.class || type == Reloadable.class || type == MetaBaseObject.class) {
            return null;
        }
        ClassLoader loader = type.getClassLoader();

        String name = type.getName();
        // realName drops the reload marker so the original class file is read, while copyName is
        // derived from the full name.
        String realName = ReloadRegistry.stripMarker(name);
        String copyName = toCopyName(name);

        Class<?> existing = getLoadedClass(loader, copyName);
        if (existing != null) {
            return existing;
        }

        // Superclass copies are defined first; the result is ignored, and a failure there does not
        // stop this class.
        redefineClass(type.getSuperclass());

        String originalFileName = realName.replace('.', '/') + ".class";
        byte[] byteCode;
        try {
            // Classes from the boot loader, with a null loader, are read from the system
            // resources.
            InputStream stream = loader == null ? ClassLoader.getSystemResourceAsStream(originalFileName) : loader.getResourceAsStream(originalFileName);
            byte[] originalCode = StreamUtil.toBytes(stream);
            byteCode = buildTransformedClass(type, copyName, originalCode);
            lastDefinedBytes = byteCode;
            ClassDumper.getInstance().dumpClass(copyName, byteCode, true, loader);

            // Any failure in reading, building, dumping or defining is printed, and the method
            // then returns null.
            return defineClass(loader, copyName, byteCode);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;

    }

    public static Class<?> defineClass(ClassLoader loader, String name, byte[] byteCode) throws IllegalAccessException, InvocationTargetException {
        // The receiver is null because the reflected method is called statically, and the whole
        // array is defined.
        return (Class<?>) defineClass0Method.invoke(null, loader, name, byteCode, 0, byteCode.length);
    }

    /**
     * Emits a synthetic no-arg constructor that calls the base class constructor, then feeds the
     * original bytes through InitInjectingVisitor. When the type's module is known, the copy is
     * registered with it, the emitter is wrapped for it, and its member table is reused; otherwise
     * the visitor builds its own table. The finally resets the flag even when reading throws.
     */
    private static byte[] buildTransformedClass(Class<?> type, String copyName, byte[] originalCode) {
        ReentryFlags.generating.set(true);
        try {
            ByteClassWriter cw = new ByteClassWriter(3);
            ClassEmitter v = cw;
            ReloadModule module = ReloadRegistry.getDefiningModule(type);
            MemberTable memberInfo = null;
            if (module != null) {
                module.getClassRegistry().addClass(copyName);
                v = ClassTransformer.wrapForGroup(cw, copyName.replace('.', '/'), module);
                memberInfo = module.getClassRegistry().getMemberTable(type.getName());
            }
            // class file major version, at least 50
            int version = originalCode[6] << 8 | originalCode[7];
            int outVersion = Math.max(version, 50);
            // The superclass of the copy is always RuntimeNames.BASE_CLASS_NAME, not the original
            // superclass.
            v.visit(outVersion, 1, copyName.replace('.', '/'), null, RuntimeNames.BASE_CLASS_NAME, null);
            MethodVisitor mv = v.visitMethod(4098, "<init>", "()V", null, null);
            mv.visitCode();
            mv.visitVarInsn(25, 0);
            mv.visitMethodInsn(183, RuntimeNames.BASE_CLASS_NAME, "<init>", "()V");
            mv.visitInsn(177);
            mv.visitMaxs(1, 1);
            mv.visitEnd();
            new ClassFileReader(originalCode).accept(new InitInjectingVisitor(v, type.getName(), copyName, memberInfo, type), 4);
            return cw.toByteArray();
        } finally {
            ReentryFlags.generating.set(false);
        }
    }


    /**
     * Example: owner a/B and descriptor (ILjava/lang/String;)V give
     * (La/B;ILjava/lang/String;Ljava/util/Set;)V.
     */
    static String buildInitDescriptor(String ownerName, String baseDesc) {
        return "(L" + ownerName + ";" +
            baseDesc.substring(1, baseDesc.indexOf(')')) +
            "Ljava/util/Set;)V";
    }

    public static void emitInitCall(MethodVisitor e, String ownerName, String baseDesc) {
        // The flag is lowered only for this emit, and the caller's value is put back afterwards
        // rather than cleared.
        boolean savedReentry = ReentryFlags.generating.get();
        ReentryFlags.generating.set(false);
        e.visitMethodInsn(184, toCopyName(ownerName), "init", buildInitDescriptor(ownerName, baseDesc));
        ReentryFlags.generating.set(savedReentry);
    }

    /**
     * Uses the nearest class up the hierarchy that declares a no-arg constructor, below Object and
     * Reloadable. If none is found, invokeInit gets null and does nothing.
     */
    public static void initInstance(Reloadable object, Set<Class<?>> classesToLoad) {
        // With nothing to load there is no work, so no constructor lookup happens.
        if (classesToLoad == null || classesToLoad.isEmpty()) {
            return;
        }
        Constructor<?> c = null;
        Class<?> type = object.getClass();
        // Takes the first class upward that declares a no-arg constructor of any access.
        while (type != Object.class && type != Reloadable.class) {
            try {
                c = type.getDeclaredConstructor();
                break;
            } catch (NoSuchMethodException e) {
                type = type.getSuperclass();
            }
        }
        invokeInit(object, c, new Object[0], classesToLoad);
    }

    /**
     * Returns silently for a null object or constructor, an empty set, or an object that is not an
     * instance of the declaring class. Parameters become [declaring type, constructor params, Set]
     * and arguments become [object, args, set], so (int, String) looks up init(Type, int, String,
     * Set). Exceptions, including those thrown inside init, are dropped, and only Errors are
     * printed.
     */
    public static void invokeInit(Reloadable object, Constructor<?> constructor, Object[] args, Set<Class<?>> classesToLoad) {
        if (object == null || constructor == null) {
            return;
        }
        if (classesToLoad == null || classesToLoad.isEmpty()) {
            return;
        }
        if (!constructor.getDeclaringClass().isInstance(object)) {
            return;
        }
        try {
            Class<?> type = constructor.getDeclaringClass();
            Class<?> reflectionCopy = redefineClass(type);
            Class<?>[] types = constructor.getParameterTypes();
            Class<?>[] initTypes = new Class<?>[types.length + 2];
            initTypes[0] = type;
            initTypes[initTypes.length - 1] = Set.class;
            System.arraycopy(types, 0, initTypes, 1, types.length);
            Method init = reflectionCopy.getDeclaredMethod("init", initTypes);
            init.setAccessible(true);
            Object[] initArgs = new Object[args.length + 2];
            initArgs[0] = object;
            initArgs[initArgs.length - 1] = classesToLoad;
            System.arraycopy(args, 0, initArgs, 1, args.length);
            init.invoke(null, initArgs);
        } catch (InvocationTargetException e) {
        } catch (Exception e) {
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
