/*
 * Static helpers used while rewriting and defining classes. They map type descriptors to Class
 * objects through a loader, find the class in a hierarchy that owns an accessible method or field,
 * rewrite access-flag bits, list constructors and overridable methods, and emit bytecode through a
 * CodeEmitter. The emit helpers work together: pushArguments packs call arguments into an
 * Object[], the emitInvoke methods fetch REBEL_RUNTIME and call into it, emitClosureInvoke runs
 * the object that call returns, and the result is converted to the declared return type;
 * unpackArguments spreads an array back onto the stack. A NoClassDefFoundError is logged and
 * becomes DependencyException, and a ClassNotFoundException becomes an unchecked RuntimeException.
 * The only shared state is a set of Class objects cached lazily in static fields.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

/**
 * Holds static members only; nothing here creates an instance.
 */
public abstract class InstrumentUtil implements Opcodes {

    public static final String RUNTIME_DESCRIPTOR;
    /**
     * Eight primitive classes filled in by the static initializer. Void is absent, so
     * primitiveClass never returns Void.TYPE, and resolveType handles void separately.
     */
    private static Class[] PRIMITIVE_TYPES;
    /**
     * Lazy caches, each read through the pattern field == null ? (field = classForName(name)) :
     * field. The first use loads the class by name and later uses reuse it; a failed load surfaces
     * as NoClassDefFoundError.
     */
    private static Class btClass;
    private static Class runtimeClass;
    private static Class selfClass;
    private static Class closureHolderClass;
    private static Class closureClass;
    private static Class objectClass;

    static {
        // Resolves bt up front; the returned name is not used.
        TypeDescriptor.getInternalName(btClass == null ? (btClass = classForName("com.talnolio.javarebel.bt")) : btClass);
        // Descriptor of a no-argument method returning M: "()Lcom/talnolio/javarebel/M;".
        RUNTIME_DESCRIPTOR = new StringBuffer().append("()L").append(TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.M")) : runtimeClass)).append(";"
        ).toString();
        PRIMITIVE_TYPES = new Class[] {
            Boolean.TYPE, Byte.TYPE, Character.TYPE, Short.TYPE, Integer.TYPE, Long.TYPE, Float.TYPE, Double.TYPE
        };
    }

    /**
     * Logs t and then hands it to rethrow, which always throws, so this method never returns
     * normally. The return type only lets callers write throw logAndWrap(t).
     */
    public static RuntimeException logAndWrap(Throwable t) {
        RebelLogger.logException(t);
        return rethrow(t);
    }

    /**
     * Every path ends in a throw. Errors and RuntimeExceptions are rethrown unchanged, an
     * InvocationTargetException is unwrapped recursively to its target, and anything else, checked
     * exceptions included, is wrapped in a new RuntimeException. Example: an
     * InvocationTargetException around an IOException recurses with the IOException, which reaches
     * the last line and is thrown wrapped.
     */
    public static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error)t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException)t;
        } else if (t instanceof InvocationTargetException) {
            // The recursive call itself always throws, so the wrap below is not reached for this
            // case.
            rethrow(((InvocationTargetException)t).getTargetException());
        }
        throw new RuntimeException(t);
    }

    /**
     * The system resource URL of this class looks like
     * jar:file:/p/x.jar!/com/.../InstrumentUtil.class. getPath drops "jar:", and the decoded text
     * from after the first ':' up to "!/" is the jar path, e.g. "/p/x.jar". Outside a jar there is
     * no "!/" and this throws.
     */
    public static File getJarFile() {
        String decodedPath;
        int firstBang;
        // The path is decoded before the "!/" search, so an escape such as %20 in the jar path
        // comes back as a space in the returned File.
        if ((firstBang = (decodedPath = URLDecoder.decode(ClassLoader.getSystemResource(new StringBuffer().append((selfClass == null ? (selfClass = classForName("com.talnolio.javarebel.InstrumentUtil")) : selfClass).getName().replace('.', '/')).append(".class").toString()).getPath())).indexOf("!/")) == -1
        ) {
            throw new RebelException("Could not locate JavaRebel JAR file!");
        } else {
            return new File(decodedPath.substring(decodedPath.indexOf(":") + 1, firstBang));
        }
    }

    /**
     * Same URL parsing as getJarFile(), but for any class, and it returns null instead of throwing
     * when the class file is not inside a jar.
     */
    public static File getJarFile(Class class1) {
        String decodedPath;
        int firstBang;
        if ((firstBang = (decodedPath = URLDecoder.decode(ClassLoader.getSystemResource(new StringBuffer().append(class1.getName().replace('.', '/')).append(".class").toString()).getPath())).indexOf("!/")) == -1
        ) {
            return null;
        } else {
            return new File(decodedPath.substring(decodedPath.indexOf(":") + 1, firstBang));
        }
    }

    /**
     * Converts each class to its internal name; as[i] matches aclass[i], and only the visiting
     * order runs backwards. An empty array gives an empty array.
     */
    private static String[] internalNames(Class aclass[]) {
        String as[] = new String[aclass.length];
        for (int i = aclass.length - 1; i >= 0; i--) {
            as[i] = TypeDescriptor.getInternalName(aclass[i]);
        }

        return as;
    }

    /**
     * Resolves each type in order through resolveType. The first type the loader cannot find
     * aborts the whole call, with the ClassNotFoundException wrapped in an unchecked
     * RuntimeException.
     */
    public static Class[] resolveTypes(TypeUtil atypeutil[], ClassLoader classloader) {
        Class aclass[] = new Class[atypeutil.length];
        for (int i = 0; i < atypeutil.length; i++) {
            try {
                aclass[i] = resolveType(atypeutil[i], classloader);
            } catch (ClassNotFoundException classnotfoundexception) {
                throw new RuntimeException(classnotfoundexception);
            }
        }

        return aclass;
    }

    /**
     * Chooses a Class by the type's sort. Sort 10 is loaded by class name through the given
     * loader. Sort 9 resolves the element type and wraps it once per dimension. Sort 0 is void.
     * Any other sort is looked up among the primitives by name.
     */
    public static Class resolveType(TypeUtil typeutil, ClassLoader classloader) throws
        ClassNotFoundException {
        if (typeutil.getSort() == 10) {
            return classloader.loadClass(typeutil.getClassName());
        }
        if (typeutil.getSort() == 9) {
            Class class1 = resolveType(typeutil.getElementType(), classloader);
            for (int i = 0; i < typeutil.getDimensions(); i++) {
                // Each pass makes a zero-length array of the current class and takes that array's
                // class, which adds one dimension. For example, element int with 2 dimensions
                // gives int[] and then int[][].
                class1 = Array.newInstance(class1, 0).getClass();
            }

            return class1;
        }
        if (typeutil.getSort() == 0) {
            return Void.TYPE;
        } else {
            // primitiveClass returns null for a name it does not know, so an unexpected sort
            // yields null rather than an exception.
            return primitiveClass(typeutil.getClassName());
        }
    }

    /**
     * Linear search of PRIMITIVE_TYPES by Class.getName; for example, "long" gives Long.TYPE. The
     * length test skips the loop for strings longer than eight characters, and every primitive
     * name is shorter. Returns null for anything else, "void" included.
     */
    public static Class primitiveClass(String s) {
        if (s.length() <= 8) {
            for (int i = 0; i < PRIMITIVE_TYPES.length; i++) {
                Class class1;
                if ((class1 = PRIMITIVE_TYPES[i]).getName().equals(s)) {
                    return class1;
                }
            }

        }
        return null;
    }

    /**
     * Parses the class bytes and renders them as text through TextPrinter into an in-memory
     * buffer. defineTransformed writes this text to the log when the JVM rejects generated bytes.
     * The writer is flushed before it is closed, so all printed output reaches the returned
     * string.
     */
    public static String dumpClass(byte abyte0[]) {
        ClassParser classreader = new ClassParser(abyte0);
        StringWriter stringwriter = new StringWriter();
        PrintWriter printwriter = new PrintWriter(stringwriter);
        classreader.accept(new TextPrinter(printwriter), 8);
        printwriter.flush();
        printwriter.close();
        stringwriter.flush();
        return stringwriter.getBuffer().toString();
    }

    public static LinkedList collectHierarchy(boolean flag, Class class1) {
        LinkedList linkedlist = new LinkedList();
        for (Class class2 = class1; class2 != null; class2 = class2.getSuperclass()) {
            if (flag) {
                // breadth-first walk over the class and all of its interfaces
                LinkedList pending;
                (pending = new LinkedList()).add(class2);
                while (pending.size() > 0) {
                    Class current = (Class)pending.removeFirst();
                    linkedlist.add(current);
                    Class aclass[] = current.getInterfaces();
                    for (int i = 0; i < aclass.length; i++) {
                        pending.add(aclass[i]);
                    }

                }
            } else {
                linkedlist.add(class2);
            }
        }

        return linkedlist;
    }

    /**
     * Compares the text before the last '.' of each name: a.b.C and a.b.D match, while a.b.C and
     * a.C do not. A default-package class (no '.') never matches anything, not even another
     * default-package class. Class loaders are not compared.
     */
    private static boolean samePackage(Class class1, Class class2) {
        int i;
        if ((i = class1.getName().lastIndexOf('.')) == -1
        ) {
            return false;
        }
        int j;
        if ((j = class2.getName().lastIndexOf('.')) == -1
        ) {
            return false;
        } else {
            return class1.getName().substring(0, i).equals(class2.getName().substring(0, j));
        }
    }

    /**
     * Answers whether class s (internal name with '/') has a constructor with descriptor s1. An
     * instrumented class is checked against its constructor map, using a probe key that carries
     * only <init> and the descriptor. Other classes are asked through getConstructor, which sees
     * public constructors only. A NoClassDefFoundError is logged and reported as
     * DependencyException.
     */
    public static boolean hasConstructor(M contextrebelruntime, String s, String s1)
        throws DependencyException {
        try {
            Class class4 = contextrebelruntime.getLoader().loadClass(s.replace('/', '.'));
            if (contextrebelruntime.isInstrumented(class4)) {
                return contextrebelruntime.getClassInfo(class4).constructorMap(contextrebelruntime).containsKey(new MethodInfo(0, "<init>", s1, null));
            }
            // Reaching here means the class is not instrumented. The descriptor's argument types
            // are resolved through the same loader to give getConstructor exact parameter classes.
            Class aclass[] = resolveTypes(TypeUtil.getArgumentTypes(s1), contextrebelruntime.getLoader());
            try {
                class4.getConstructor(aclass);
                return true;
            } catch (NoSuchMethodException ignore) {

            }
            return false;
        } catch (NoClassDefFoundError noclassdeffounderror) {
            RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + noclassdeffounderror.getMessage());
            RebelLogger.logStackTrace(noclassdeffounderror);
            throw new DependencyException();
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new RuntimeException(classnotfoundexception);
        }
    }

    /**
     * Searches only methods declared by class1 itself, not inherited ones. A match needs the exact
     * name, parameter classes and return class, so declared methods that differ only in return
     * type, such as bridge methods, are told apart. On failure the message reads like "int
     * com.x.Foo.bar(java.lang.String, int)".
     */
    public static Method findMethod(Class class1, String s, Class aclass[], Class class2)
        throws NoSuchMethodException {
        Method declaredMethods[] = class1.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; i++) {
            Method method;
            if ((method = declaredMethods[i]).getName().equals(s) &&
                Arrays.equals(method.getParameterTypes(), aclass) &&
                method.getReturnType().equals(class2)) {
                return method;
            }
        }

        throw new NoSuchMethodException(new StringBuffer().append(class2.getName()).append(" ").append(class1.getName()).append(".").append(s).append(paramString(aclass)).toString());
    }

    /**
     * A null array gives "()", and a null element prints as "null".
     */
    private static String paramString(Class aclass[]) {
        StringBuffer stringbuffer;
        (stringbuffer = new StringBuffer()).append("(");
        if (aclass != null) {
            for (int i = 0; i < aclass.length; i++) {
                if (i > 0) {
                    stringbuffer.append(", ");
                }
                Class class1 = aclass[i];
                stringbuffer.append(class1 == null ? "null" : class1.getName());
            }

        }
        stringbuffer.append(")");
        return stringbuffer.toString();
    }

    /**
     * Finds which class, from owner s upward, declares method s1 with descriptor s2 in a form that
     * caller class1 may access. The rule here and in findFieldOwner is: public, or static and
     * protected, or non-private with caller and owner in one package. A protected instance member
     * in another package therefore fails. Returns null when no class in the chain qualifies.
     */
    public static Class findMethodOwner(M contextrebelruntime, Class class1, String s, String s1,
                                        String s2) throws DependencyException {
        try {
            Class class4 = contextrebelruntime.getLoader().loadClass(s.replace('/', '.'));
            try {
                MethodInfo methodinfo;
                // For an instrumented start class, the runtime's method map is consulted first. If
                // the method is absent or inaccessible there, control falls through to the
                // reflection walk below, which starts again at the same class.
                if (contextrebelruntime.isInstrumented(class4) &&
                    (methodinfo = (MethodInfo)contextrebelruntime.getClassInfo(class4).methodMap(contextrebelruntime).get(new MethodInfo(0, s1, s2, null))) != null &&
                    (Modifier.isPublic(methodinfo.getModifiers()) ||
                        Modifier.isStatic(methodinfo.getModifiers()) &&
                            Modifier.isProtected(methodinfo.getModifiers()) ||
                        !Modifier.isPrivate(methodinfo.getModifiers()) && samePackage(class1, class4))) {
                    return class4;
                }
                Class aclass[] = resolveTypes(TypeUtil.getArgumentTypes(s2), contextrebelruntime.getLoader());
                Class class5 = resolveType(TypeUtil.getReturnType(s2), contextrebelruntime.getLoader());
                // Walks the superclass chain only; interfaces are not visited. A class is
                // inspected only if it is public or in the caller's package, and a
                // NoSuchMethodException just moves on to the next superclass.
                for (; class4 != null; class4 = class4.getSuperclass()) {
                    if (Modifier.isPublic(class4.getModifiers()) || samePackage(class1, class4)) {
                        try {
                            Method method;
                            if (Modifier.isPublic((method = findMethod(class4, s1, aclass, class5)).getModifiers()) ||
                                Modifier.isStatic(method.getModifiers()) &&
                                    Modifier.isProtected(method.getModifiers()) ||
                                !Modifier.isPrivate(method.getModifiers()) && samePackage(class1, class4)) {
                                return class4;
                            }
                        } catch (NoSuchMethodException ignore) {

                        }
                    }
                }

                return null;
            } catch (NoClassDefFoundError noclassdeffounderror) {
                RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + noclassdeffounderror.getMessage());
                RebelLogger.logStackTrace(noclassdeffounderror);
                throw new DependencyException();
            }
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new RuntimeException(classnotfoundexception);
        }
    }

    /**
     * Returns the first class, in collectHierarchy order from class2, that declares field s of
     * exactly type class3 with access allowed to class1 under the rule in findMethodOwner. flag
     * decides whether interfaces are searched. Classes that are neither public nor in the caller's
     * package are skipped, as are classes without the field. Returns null when nothing matches.
     */
    public static Class findFieldOwner(Class class1, Class class2, String s, Class class3, boolean flag)
        throws DependencyException {
        try {
            LinkedList linkedlist = collectHierarchy(flag, class2);
            while (linkedlist.size() > 0) {
                Class class4;
                if (Modifier.isPublic((class4 = (Class)linkedlist.removeFirst()).getModifiers()) || samePackage(class1, class4)) {
                    try {
                        Field field;
                        int i = (field = class4.getDeclaredField(s)).getModifiers();
                        // The type test uses identity, so a field whose type is a subtype, or a
                        // same-named class from another loader, does not match.
                        if (field.getType() == class3 &&
                            (Modifier.isPublic(i) ||
                            Modifier.isStatic(i) && Modifier.isProtected(i) ||
                            !Modifier.isPrivate(i) && samePackage(class1, class4))) {
                            return class4;
                        }
                    } catch (NoSuchFieldException nosuchfieldexception) {
                    }
                }
            }
            return null;
        } catch (NoClassDefFoundError noclassdeffounderror) {
            RebelLogger.logAndPrint("JavaRebel: A non-fatal exception has occured, it may mean that this dependency is missing - " + noclassdeffounderror.getMessage());
            RebelLogger.logStackTrace(noclassdeffounderror);
            throw new DependencyException();
        }
    }

    /**
     * Works on access bits as in java.lang.reflect.Modifier: 1 public, 2 private, 4 protected.
     * Clears private and protected, then sets public, leaving the other bits alone. For example,
     * private static 0x0A becomes 0x08 and then public static 0x09.
     */
    public static int toPublic(int i) {
        // Testing the bit before the XOR makes the XOR a clear; an unguarded XOR would set a bit
        // that was absent.
        if ((i & 2) != 0) {
            i ^= 2;
        }
        if ((i & 4) != 0) {
            i ^= 4;
        }
        i |= 1;
        return i;
    }

    /**
     * Clears private and adds protected unless public is already set. So public stays public,
     * while private and package access become protected. Example: private static final 0x1A
     * becomes 0x18, then 0x1C. Public 0x01 is returned unchanged.
     */
    public static int toProtected(int i) {
        if ((i & 2) != 0) {
            i ^= 2;
        }
        if ((i & 1) == 0) {
            i |= 4;
        }
        return i;
    }

    /**
     * Clears bit 16 (final) if set and keeps every other bit; for example, public final 0x11
     * becomes 0x01.
     */
    public static int clearFinal(int i) {
        if ((i & 16) != 0) {
            i ^= 16;
        }
        return i;
    }

    /**
     * Clears bits 32, 1024 and 16, which for a method mean synchronized, abstract and final, then
     * sends static methods through toProtected. Example: private static final 0x1A becomes 0x0A
     * and then 0x0C (protected static). Public static synchronized 0x29 ends as 0x09. A non-static
     * private method keeps its private bit.
     */
    public static int clearMethodFlags(int i) {
        if ((i & 32) != 0) {
            i ^= 32;
        }
        if ((i & 1024) != 0) {
            i ^= 1024;
        }
        if ((i & 16) != 0) {
            i ^= 16;
        }
        if ((i & 8) != 0) {
            i = toProtected(i);
        }
        return i;
    }

    /**
     * Emits inline code equal to try { Class.forName(s) } catch (ClassNotFoundException e) { throw
     * new NoClassDefFoundError(e.getMessage()); }, matching classForName. On the normal path, the
     * loaded Class is left on the stack at the done label.
     */
    public static void emitClassForName(CodeEmitter relative, String s) {
        EmitterBranchTarget tryStart = new EmitterBranchTarget();
        EmitterBranchTarget handler = new EmitterBranchTarget();
        EmitterBranchTarget done = new EmitterBranchTarget();
        // The protected range runs from tryStart up to handler, covering the push, the forName
        // call and the jump; handler is also the catch entry.
        relative.tryCatch(tryStart, handler, handler, "java/lang/ClassNotFoundException");
        relative.mark(tryStart);
        relative.push(s);
        relative.visitMethodInsn(184, "java/lang/Class", "forName", "(Ljava/lang/String;)Ljava/lang/Class;");
        relative.jump(167, done);
        relative.mark(handler);
        // JVM opcodes, starting with exception e on the stack. NEW gives [e, err], DUP_X1 (90)
        // gives [err, e, err], and SWAP (95) gives [err, err, e]. getMessage replaces e with its
        // message, the constructor consumes one err and the message, and ATHROW (191) throws the
        // err that remains.
        relative.visitTypeInsn(187, "java/lang/NoClassDefFoundError");
        relative.visitInsn(90);
        relative.visitInsn(95);
        relative.visitMethodInsn(182, "java/lang/Throwable", "getMessage", "()Ljava/lang/String;");
        relative.visitMethodInsn(183, "java/lang/NoClassDefFoundError", "<init>", "(Ljava/lang/String;)V");
        relative.visitInsn(191);
        relative.mark(done);
    }

    /**
     * Emits GETSTATIC (178) of field REBEL_RUNTIME, typed as M, on the class named by
     * getOwnerName. This pushes the runtime that the invoke helpers call into.
     */
    public static void emitRuntimeField(CodeEmitter relative, M contextrebelruntime) {
        relative.fieldInsn(178, contextrebelruntime.getOwnerName(), "REBEL_RUNTIME", TypeDescriptor.getDescriptor(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.M")) : runtimeClass));
    }

    /**
     * Pushes owner s, name s1 and descriptor s2 as strings and calls __rebel_bypass__ by
     * INVOKEINTERFACE (185) on type s. The object that call returns is run by emitClosureInvoke.
     */
    public static void emitBypassCall(CodeEmitter methodbuilder, M contextrebelruntime, String s, String s1, String s2) {
        methodbuilder.push(s);
        methodbuilder.push(s1);
        methodbuilder.push(s2);
        methodbuilder.invokeInsn(185, s, "__rebel_bypass__", RebelBypass.DESCRIPTOR);
        emitClosureInvoke(methodbuilder);
        // With boxing enabled, a method returning sort 10 keeps the raw Object from the closure.
        // Every other return type, arrays included, is converted.
        if (!contextrebelruntime.isBoxingEnabled() || TypeUtil.getReturnType(s2).getSort() != 10) {
            methodbuilder.convert(TypeUtil.getReturnType(s2));
        }
        // For a void descriptor (sort 0), a trailing pop discards the value left after convert.
        if (TypeUtil.getReturnType(s2).getSort() == 0) {
            methodbuilder.pop();
        }
    }

    /**
     * Calls M.invokeVirtual on the runtime from emitRuntimeField, passing the owner, name and
     * descriptor strings pushed here. The returned object then goes through emitClosureInvoke, and
     * the result is adapted as in emitBypassCall.
     */
    public static void emitInvokeVirtual(CodeEmitter methodbuilder, M contextrebelruntime, String s, String s1, String s2) {
        emitRuntimeField(methodbuilder, contextrebelruntime);
        methodbuilder.loadThis();
        methodbuilder.pop();
        methodbuilder.push(s);
        methodbuilder.push(s1);
        methodbuilder.push(s2);
        methodbuilder.invokeInsn(182, TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.M")) : runtimeClass), "invokeVirtual", M.INVOKE_VIRTUAL_DESCRIPTOR);
        emitClosureInvoke(methodbuilder);
        if (!contextrebelruntime.isBoxingEnabled() || TypeUtil.getReturnType(s2).getSort() != 10) {
            methodbuilder.convert(TypeUtil.getReturnType(s2));
        }
        if (TypeUtil.getReturnType(s2).getSort() == 0) {
            methodbuilder.pop();
        }
    }

    public static void emitInvokeStatic(CodeEmitter methodbuilder, M contextrebelruntime, String s, String s1, String s2) {
        emitRuntimeField(methodbuilder, contextrebelruntime);
        // A static call has no receiver: swap only moves the runtime below the argument array.
        methodbuilder.swap();
        methodbuilder.push(s);
        methodbuilder.push(s1);
        methodbuilder.push(s2);
        methodbuilder.invokeInsn(182, TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.M")) : runtimeClass), "invokeStatic", M.INVOKE_STATIC_DESCRIPTOR);
        emitClosureInvoke(methodbuilder);
        if (!contextrebelruntime.isBoxingEnabled() || TypeUtil.getReturnType(s2).getSort() != 10) {
            methodbuilder.convert(TypeUtil.getReturnType(s2));
        }
        if (TypeUtil.getReturnType(s2).getSort() == 0) {
            methodbuilder.pop();
        }
    }

    /**
     * Expects one object of type O on top and replaces it with the Object its closure returns.
     * Trace: DUP [o,o], closure [o,w], SWAP [w,o], DUP [w,o,o], target [w,o,t], SWAP [w,t,o],
     * params [w,t,p], then W.invoke(Object, Object[]) leaves [result]. The swaps keep o on top for
     * each GETFIELD (180) while the invoke arguments pile up below in order.
     */
    public static void emitClosureInvoke(CodeEmitter relative) {
        relative.visitInsn(89);
        relative.fieldInsn(180, TypeDescriptor.getInternalName(closureHolderClass == null ? (closureHolderClass = classForName("com.talnolio.javarebel.O")) : closureHolderClass), "closure", TypeDescriptor.getDescriptor(closureClass == null ? (closureClass = classForName("com.talnolio.javarebel.W")) : closureClass));
        relative.visitInsn(95);
        relative.visitInsn(89);
        relative.fieldInsn(180, TypeDescriptor.getInternalName(closureHolderClass == null ? (closureHolderClass = classForName("com.talnolio.javarebel.O")) : closureHolderClass), "target", "Ljava/lang/Object;");
        relative.visitInsn(95);
        relative.fieldInsn(180, TypeDescriptor.getInternalName(closureHolderClass == null ? (closureHolderClass = classForName("com.talnolio.javarebel.O")) : closureHolderClass), "params", "[Ljava/lang/Object;");
        relative.invokeInsn(185, TypeDescriptor.getInternalName(closureClass == null ? (closureClass = classForName("com.talnolio.javarebel.W")) : closureClass), "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
    }

    /**
     * Like emitInvokeVirtual, but it pushes four strings and calls invokeSuper. The return
     * handling reads the fourth string, s3, as the method descriptor.
     */
    public static void emitInvokeSuper(CodeEmitter methodbuilder, M contextrebelruntime, String s, String s1, String s2, String s3) {
        emitRuntimeField(methodbuilder, contextrebelruntime);
        methodbuilder.loadThis();
        methodbuilder.pop();
        methodbuilder.push(s);
        methodbuilder.push(s1);
        methodbuilder.push(s2);
        methodbuilder.push(s3);
        methodbuilder.invokeInsn(182, TypeDescriptor.getInternalName(runtimeClass == null ? (runtimeClass = classForName("com.talnolio.javarebel.M")) : runtimeClass), "invokeSuper", M.INVOKE_SUPER_DESCRIPTOR);
        emitClosureInvoke(methodbuilder);
        if (!contextrebelruntime.isBoxingEnabled() || TypeUtil.getReturnType(s3).getSort() != 10) {
            methodbuilder.convert(TypeUtil.getReturnType(s3));
        }
        if (TypeUtil.getReturnType(s3).getSort() == 0) {
            methodbuilder.pop();
        }
    }

    /**
     * Packs the arguments of descriptor s into a new Object[] of their count, or pushes null when
     * there are none. Values are taken from the last argument to the first, since the last is on
     * top; step i stores at index j - i - 1. Example: for (IJ)V, j is 2, so step 0 stores the long
     * at index 1 and step 1 stores the int at index 0. One-slot and two-slot values use different
     * emitter call sequences.
     */
    public static void pushArguments(CodeEmitter methodbuilder, String s) {
        TypeUtil atypeutil[];
        int j = (atypeutil = TypeUtil.getArgumentTypes(s)).length;
        if (j == 0) {
            methodbuilder.push((TypeUtil) null);
        } else {
            methodbuilder.push(j);
            methodbuilder.newArray(TypeUtil.getType(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass));
            for (int i = 0; i < j; i++) {
                if (atypeutil[j - i - 1].getSize() == 1) {
                    methodbuilder.dup2();
                    methodbuilder.swap();
                } else {
                    methodbuilder.loadThis();
                    methodbuilder.loadThis();
                    methodbuilder.pop();
                }
                methodbuilder.push(j - i - 1);
                if (atypeutil[j - i - 1].getSize() == 1) {
                    methodbuilder.swap();
                } else {
                    methodbuilder.loadThis();
                    methodbuilder.pop();
                }
                methodbuilder.load(atypeutil[j - i - 1]);
                methodbuilder.arrayStore(TypeUtil.getType(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass));
            }

        }
    }

    /**
     * Reverses the packing. With an Object[] on top, loads elements 0, 1, ... in order, converts
     * each to its argument type, and moves the array back on top each time, leaving the arguments
     * in call order beneath it. The final pop drops the array even for a descriptor with no
     * arguments, which pairs with the null that pushArguments pushes. For (IJ)V, an int and then a
     * long remain.
     */
    public static void unpackArguments(CodeEmitter methodbuilder, String s) {
        TypeUtil atypeutil[] = TypeUtil.getArgumentTypes(s);
        CodeEmitter returnbuilder = methodbuilder;
        int j;
        if ((j = atypeutil.length) != 0) {
            for (int i = 0; i < j; i++) {
                returnbuilder.dup();
                returnbuilder.push(i);
                returnbuilder.arrayLoad(TypeUtil.getType(objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass));
                returnbuilder.convert(atypeutil[i]);
                // The JVM swap works only on one-slot values, so a long or double uses a different
                // pair of stack operations to bring the array back on top.
                if (atypeutil[i].getSize() == 1) {
                    returnbuilder.swap();
                } else {
                    returnbuilder.dupX2();
                    returnbuilder.pop2();
                }
            }

        }
        returnbuilder.pop();
    }

    /**
     * For an instrumented class, the runtime's constructor map keys are copied into a new set.
     * Otherwise each declared constructor, of any access level, is described by reflection with
     * its modifiers, <init> descriptor and exception internal names. Superclass constructors are
     * not included.
     */
    public static Set collectConstructors(M contextrebelruntime, Class class1) {
        if (contextrebelruntime.isInstrumented(class1)) {
            return new HashSet(contextrebelruntime.getClassInfo(class1).constructorMap(contextrebelruntime).keySet());
        }
        HashSet hashset = new HashSet();
        Constructor declaredConstructors[] = class1.getDeclaredConstructors();
        for (int i = 0; i < declaredConstructors.length; i++) {
            hashset.add(new MethodInfo(declaredConstructors[i].getModifiers(), "<init>", TypeUtil.getConstructorDescriptor(declaredConstructors[i]),
                internalNames(declaredConstructors[i].getExceptionTypes())));
        }

        return hashset;
    }

    /**
     * Collects overridable methods: non-final, non-private, non-static. For an uninstrumented
     * class, it gathers the superclass's set recursively and lets each declared method replace an
     * inherited entry. At an instrumented class the recursion stops, and its filtered method map
     * stands in for that class and all its ancestors. Interfaces are not visited.
     */
    public static Set collectMethods(M contextrebelruntime, Class class1) {
        HashSet hashset = new HashSet();
        if (contextrebelruntime.isInstrumented(class1)) {
            Iterator iterator;
            for (iterator = (hashset = new HashSet(contextrebelruntime.getClassInfo(class1).methodMap(contextrebelruntime).keySet())).iterator(); iterator.hasNext();) {
                MethodInfo methodinfo;
                if (Modifier.isFinal((methodinfo = (MethodInfo)iterator.next()).getModifiers()) || Modifier.isPrivate(methodinfo.getModifiers()) || Modifier.isStatic(methodinfo.getModifiers())) {
                    iterator.remove();
                }
            }

            return hashset;
        }
        if (class1.getSuperclass() != null) {
            hashset.addAll(collectMethods(contextrebelruntime, class1.getSuperclass()));
        }
        Method declaredMethods[] = class1.getDeclaredMethods();
        for (int i = 0; i < declaredMethods.length; i++) {
            Method method;
            MethodInfo methodinfo1 = new MethodInfo((method = declaredMethods[i]).getModifiers(),
                method.getName(), TypeUtil.getMethodDescriptor(method), internalNames(method.getExceptionTypes()));
            // HashSet.add keeps an existing equal element, so removing first lets this class's
            // entry, with its own modifiers and exceptions, replace an equal inherited one. A
            // final, private or static redeclaration is then left out, which hides the inherited
            // method.
            hashset.remove(methodinfo1);
            if (!Modifier.isFinal(method.getModifiers()) && !Modifier.isPrivate(method.getModifiers()) && !Modifier.isStatic(method.getModifiers())) {
                hashset.add(methodinfo1);
            }
        }

        return hashset;
    }

    /**
     * Returns a new set and leaves the argument unchanged. It drops names starting with three
     * underscores, abstract or native entries, and finalize and runFinalizer. The loop iterates a
     * second copy, so removing from inheritable cannot disturb the iterator.
     */
    public static Set filterInheritable(Set set) {
        HashSet inheritable = new HashSet(set);
        for (Iterator iterator = (new HashSet(inheritable)).iterator(); iterator.hasNext();) {
            MethodInfo info;
            if ((info = (MethodInfo)iterator.next()).getName().startsWith("___") ||
                Modifier.isAbstract(info.getModifiers()) ||
                Modifier.isNative(info.getModifiers()) ||
                info.getName().equals("finalize") ||
                info.getName().equals("runFinalizer")) {
                inheritable.remove(info);
            }
        }

        return inheritable;
    }

    /**
     * Reads the class file, passes it through the adapter that methodadapterfactory wraps around a
     * ClassOutput, and defines the bytes as s1 through the rebel loader registered for
     * classloader, logging them under s. The stream is closed in finally. Failures go through
     * rethrow: errors such as ClassFormatError keep their type, and checked ones such as a missing
     * file become RuntimeException.
     */
    public static Class defineTransformed(ClassLoader classloader, String s, String s1,
                                          File file, MethodAdapterFactory methodadapterfactory) {
        Class class2;
        try {
            FileInputStream fileinputstream = new FileInputStream(file);
            try {
                ClassParser classreader = new ClassParser(new BufferedInputStream(fileinputstream));
                ClassOutput classwriter = new ClassOutput(1);
                classreader.accept(methodadapterfactory.createAdapter(classwriter), 8);
                byte abyte0[] = classwriter.toByteArray();
                try {
                    Class class1;
                    class2 = class1 = RebelClassLoaderRegistry.getRebelClassLoader(classloader).defineRebelClass(s1, abyte0);
                    RebelLogger.logBytes(s, abyte0);
                }
                catch (ClassFormatError classformaterror) {
                    // Writes a text rendering of the rejected bytes to the log before rethrowing,
                    // so the generated class can be inspected.
                    RebelLogger.writeEntry(dumpClass(abyte0));
                    throw classformaterror;
                }
                return class2;
            }
            finally {
                fileinputstream.close();
            }
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Generates getClassFile(String): skips server and framework packages, otherwise
    // returns the plain .class file found on disk or null.
    public static void emitGetClassFile(ClassVisitor classemitter) {
        // Access flag 1 makes the method public. Local 0 is this, local 1 is the class name and
        // local 2 will hold the URL, which is why visitMaxs declares three locals.
        CodeEmitter relative;
        (relative = classemitter.newMethod(1, "getClassFile", "(Ljava/lang/String;)Ljava/io/File;", null, null)).visitCode();
        // Each prefix test is ALOAD 1 (25), the prefix, then String.startsWith; IFNE (154) jumps
        // to skipped on a match. The last test uses IFEQ (153) to jump to lookup, so only a match
        // falls through to skipped.
        relative.visitVarInsn(25, 1);
        relative.push("weblogic.");
        relative.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
        EmitterBranchTarget skipped = new EmitterBranchTarget();
        relative.jump(154, skipped);
        relative.visitVarInsn(25, 1);
        relative.push("org.springframework.");
        relative.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
        relative.jump(154, skipped);
        relative.visitVarInsn(25, 1);
        relative.push("com.evermind.");
        relative.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
        relative.jump(154, skipped);
        relative.visitVarInsn(25, 1);
        relative.push("oracle.");
        relative.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
        relative.jump(154, skipped);
        relative.visitVarInsn(25, 1);
        relative.push("com.bea.");
        relative.visitMethodInsn(182, "java/lang/String", "startsWith", "(Ljava/lang/String;)Z");
        EmitterBranchTarget lookup = new EmitterBranchTarget();
        relative.jump(153, lookup);
        relative.mark(skipped);
        // skipped: ACONST_NULL (1) and ARETURN (176) return null.
        relative.visitInsn(1);
        relative.visitInsn(176);
        relative.mark(lookup);
        // Builds name.replace('.', '/') + ".class" (BIPUSH 16 pushes the chars 46 '.' and 47 '/')
        // and calls this.findResource, so the generated class must extend ClassLoader. For
        // example, com.x.Foo becomes com/x/Foo.class.
        relative.visitVarInsn(25, 0);
        relative.visitTypeInsn(187, "java/lang/StringBuffer");
        relative.visitInsn(89);
        relative.visitVarInsn(25, 1);
        relative.visitIntInsn(16, 46);
        relative.visitIntInsn(16, 47);
        relative.visitMethodInsn(182, "java/lang/String", "replace", "(CC)Ljava/lang/String;");
        relative.visitMethodInsn(184, "java/lang/String", "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
        relative.visitMethodInsn(183, "java/lang/StringBuffer", "<init>", "(Ljava/lang/String;)V");
        relative.push(".class");
        relative.visitMethodInsn(182, "java/lang/StringBuffer", "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
        relative.visitMethodInsn(182, "java/lang/StringBuffer", "toString", "()Ljava/lang/String;");
        relative.visitMethodInsn(182, "java/lang/ClassLoader", "findResource", "(Ljava/lang/String;)Ljava/net/URL;");
        // ASTORE (58) keeps the URL in local 2, and IFNULL (198) returns null when no resource is
        // found.
        relative.visitVarInsn(58, 2);
        relative.visitVarInsn(25, 2);
        EmitterBranchTarget notFound = new EmitterBranchTarget();
        relative.jump(198, notFound);
        // Only a file-protocol URL whose path ends in .class passes; IFEQ sends a false test to
        // notFound.
        relative.visitVarInsn(25, 2);
        relative.visitMethodInsn(182, "java/net/URL", "getProtocol", "()Ljava/lang/String;");
        relative.push("file");
        relative.visitMethodInsn(182, "java/lang/String", "equals", "(Ljava/lang/Object;)Z");
        relative.jump(153, notFound);
        relative.visitVarInsn(25, 2);
        relative.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
        relative.push(".class");
        relative.visitMethodInsn(182, "java/lang/String", "endsWith", "(Ljava/lang/String;)Z");
        relative.jump(153, notFound);
        relative.visitVarInsn(25, 2);
        relative.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
        relative.push(".wlnotdelete");
        relative.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
        // ICONST_M1 (2) pushes -1 to compare with indexOf. IF_ICMPNE (160) rejects paths
        // containing .wlnotdelete or _pages. The final IF_ICMPEQ (159) reaches found only when
        // jsp_servlet is absent, so a match falls into notFound.
        relative.visitInsn(2);
        relative.jump(160, notFound);
        relative.visitVarInsn(25, 2);
        relative.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
        relative.push("_pages");
        relative.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
        relative.visitInsn(2);
        relative.jump(160, notFound);
        relative.visitVarInsn(25, 2);
        relative.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
        relative.push("jsp_servlet");
        relative.visitMethodInsn(182, "java/lang/String", "indexOf", "(Ljava/lang/String;)I");
        relative.visitInsn(2);
        EmitterBranchTarget found = new EmitterBranchTarget();
        relative.jump(159, found);
        relative.mark(notFound);
        relative.visitInsn(1);
        relative.visitInsn(176);
        relative.mark(found);
        // found: returns new File(URLDecoder.decode(url.getPath())), so %20 becomes a space; for
        // example, file:/app/classes/com/x/Foo.class gives /app/classes/com/x/Foo.class.
        relative.visitTypeInsn(187, "java/io/File");
        relative.visitInsn(89);
        relative.visitVarInsn(25, 2);
        relative.visitMethodInsn(182, "java/net/URL", "getPath", "()Ljava/lang/String;");
        relative.visitMethodInsn(184, "java/net/URLDecoder", "decode", "(Ljava/lang/String;)Ljava/lang/String;");
        relative.visitMethodInsn(183, "java/io/File", "<init>", "(Ljava/lang/String;)V");
        relative.visitInsn(176);
        relative.visitMaxs(6, 3);
        relative.end();
    }

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError with the same message.
     * This lets the static initializer and the cache expressions call it without a throws clause.
     */
    private static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

}
