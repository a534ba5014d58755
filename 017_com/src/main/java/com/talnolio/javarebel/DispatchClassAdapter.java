/*
 * Turns a reloaded class into a generated class named by the resource's runtime internal name,
 * with rewritten method names and descriptors and int-keyed static selectors for dispatch. The
 * constructor loads the current class and registers the resource. visit rejects a changed
 * superclass and renames the class. visitMethod sends each concrete method through
 * VersionedMethodVisitor and, for constructors, may add a dispatch body. visitEnd appends
 * __jr_selector__, __jr_package_selector__, __jr_static_selector__ and
 * __jr_is_default_method_override__ before ending the delegate. Each selector does a lookupswitch
 * over getNameDescKey values; the three call selectors throw ClassCatalog.NO_SUCH_METHOD for
 * unknown keys, while the override check returns false.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DispatchClassAdapter
    extends ClassAdapter
    implements ReservedNames, Opcodes
{
    private final String className;

    private final ResourceContext2 source;

    /**
     * Resource entry for the class, supplying the first-loaded, latest and current class info used
     * for the superclass check, method lookup and selector tables.
     */
    private final ClassFileEntry classData;

    /**
     * The internal name the generated class is emitted under, and the owner of every invokestatic
     * in the selectors.
     */
    private final String ownerName;

    /**
     * The class as currently loaded by the context loader; buildDefaultOverrideCheck compares its
     * method access against the class info.
     */
    private final Class loadedClass;

    /**
     * Lazily filled Class caches, where new X[0].getClass().getComponentType() yields X's Class.
     * They are unsynchronized, but a race only repeats the lookup and stores the same Class.
     */
    static Class magicAccessorStubClass;

    static Class rebelException2Class;

    static Class pageCacheClass;

    static Class noSuchMethodErrorClass;

    public DispatchClassAdapter(ClassVisitor delegate, String className, ResourceContext2 source) {
        super(delegate);
        this.source = source;
        this.classData = source.getResourceInfo();
        this.ownerName = classData.getRuntimeInternalName();
        this.className = className;
        try {
            // The slash name becomes a binary name, e.g. "a/b/C" becomes "a.b.C". A missing class
            // surfaces as RebelClassNotFoundException, so no adapter exists without loadedClass.
            loadedClass = source.getClassLoader().loadClass(className.replace('/', '.'));
        }
        catch (ClassNotFoundException e) {
            throw new RebelClassNotFoundException(e);
        }
        // Registration happens only after the load has succeeded.
        classData.registerClass();
    }

    public void visit(final int version, int access, final String name, final String signature,
                      String superName, final String[] interfaces)
    {
        final ClassFileEntry entry = source.getResourceInfo();
        final String cached = entry.getFirstClass().superClassName;
        // A new superclass cannot be handled: if the class was first loaded extending a/B and now
        // extends a/C, SuperClassChangedError reports a.B and a.C.
        if (!superName.equals(cached)) {
            throw new SuperClassChangedError(className.replace('/', '.'), entry.getFirstClass().getSuperClassName(),
                superName.replace('/', '.'));
        }

        // Replace superName with the magic accessor stub when it is available
        if (JvmCapabilities.isMagicAccessorAvailable()) {
            Class componentType = magicAccessorStubClass;
            if (componentType == null) {
                componentType = (magicAccessorStubClass = new MagicAccessorStub[0].getClass().getComponentType());
            }
            // The stub's dotted name is converted to internal form and replaces the real
            // superclass in the output.
            superName = componentType.getName().replace('.', '/');
        }
        // The class is emitted under ownerName with fixed access 1025, whatever the original name
        // and access were, so the delegate never sees the original class name.
        super.visit(version, 1025, ownerName, signature, superName, interfaces);
    }

    public void visitEnd() {
        buildInstanceSelector();
        buildPackageSelector();
        buildStaticSelector();
        buildDefaultOverrideCheck();
        super.visitEnd();
    }

    /**
     * Lookupswitch keys must be in ascending order, so every selector sorts its methods by
     * getNameDescKey before building the key array.
     */
    private static void sortByIndex(List list) {
        Collections.sort(list, new IndexComparator());
    }

    /**
     * Build a static dispatch method.
     */
    private void buildStaticSelector() {
        CodeEmitter emitter = new CodeEmitter(4105,
            new MethodDescriptor("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;"), null, null, delegate);
        emitter.visitCode();

        Label tryStartLabel = new Label();
        emitter.visitLabel(tryStartLabel);
        emitter.visitJumpInsn(50001, tryStartLabel);

        List methods = new ArrayList();
        // Only static methods of the latest class version get a case here; instance methods go to
        // the other selectors.
        for (Iterator i = classData.getLatestClass().build().iterator(); i.hasNext();) {
            MethodInfo methodInfo = (MethodInfo) i.next();
            if (Modifier.isStatic(methodInfo.getAccess())) {
                methods.add(methodInfo);
            }
        }
        sortByIndex(methods);

        // Keys and labels are parallel arrays, where labels[j] is the case for methods.get(j);
        // sorted keys {7, 42} give two cases in that order.
        int[] labelKeys = new int[methods.size()];
        Label[] labels = new Label[methods.size()];
        Label defaultLabel = new Label();
        for (int j = 0; j < labels.length; j++) {
            labelKeys[j] = ((MethodInfo)methods.get(j)).getNameDescKey();
            labels[j] = new Label();
        }

        // Argument 0 is the int key that picks the method; argument 1 is the Object[] of call
        // arguments.
        emitter.loadArg(0);
        emitter.visitLookupSwitchInsn(defaultLabel, labelKeys, labels);
        for (int i = 0; i < labels.length; i++) {
            MethodInfo parsedMethod = (MethodInfo)methods.get(i);
            emitter.visitLabel(labels[i]);
            emitter.loadArg(1);
            AccessFlags.emitArgumentLoad(emitter, parsedMethod.getDescriptor());
            // The target is the rewritten static method on ownerName, while the argument loading
            // and the return opcode follow the original descriptor.
            emitter.visitMethodInsn(184, ownerName,
                    parsedMethod.rewriteForClass(className).getName(),
                    parsedMethod.rewriteForClass(className).getDescriptor(), false);
            emitter.visitReturn(TypeDescriptor.returnOpcode(parsedMethod.getDescriptor()));
            emitter.endCase();
        }

        // An unknown key ends in athrow (191) of the static ClassCatalog.NO_SUCH_METHOD, typed
        // RebelException2, instead of a new exception per call.
        emitter.visitLabel(defaultLabel);
        Class cls = pageCacheClass;
        if (cls == null)
            cls = pageCacheClass = new ClassCatalog[0].getClass().getComponentType();
        String type = TypeDescriptor.getInternalName(cls);
        StringBuffer buffer = new StringBuffer().append("L");
        Class cls2 = rebelException2Class;
        if (cls2 == null)
            cls2 = rebelException2Class = new RebelException2[0].getClass().getComponentType();
        // GETSTATIC (178) of the shared exception, with the descriptor built as "L" plus the
        // internal name plus ";".
        emitter.visitFieldInsn(178, type, "NO_SUCH_METHOD", buffer.append(TypeDescriptor.getInternalName(cls2)).append(";").toString());
        emitter.visitInsn(191);

        emitter.visitMaxs();
    }

    /**
     * Build an instance dispatch method.
     */
    private void buildInstanceSelector() {
        // Same shape as the static selector, but argument 1 is the receiver and argument 2 the
        // Object[].
        CodeEmitter emitter = new CodeEmitter(4105,
            new MethodDescriptor("__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"),
            null, null, delegate);
        emitter.visitCode();

        Label tryStartLabel = new Label();
        emitter.visitLabel(tryStartLabel);
        emitter.visitJumpInsn(65531, tryStartLabel);

        List methods = new ArrayList();
        for (Iterator i = classData.getLatestClass().build().iterator(); i.hasNext();) {
            MethodInfo methodInfo = (MethodInfo) i.next();
            if (!Modifier.isStatic(methodInfo.getAccess())) {
                methods.add(methodInfo);
            }
        }

        // Include constructors invocation when FullCapability is not available
        if (!JvmCapabilities.isFullCapabilityAvailable()) {
            // Without full capability, constructors are also dispatched through this selector and
            // share the key space with the instance methods.
            for (Iterator i = classData.getLatestClass().getConstructors().iterator(); i.hasNext();)
                methods.add(((MethodInfo) i.next()));
        }
        sortByIndex(methods);

        int[] labelKeys = new int[methods.size()];
        Label[] labels = new Label[methods.size()];
        Label defaultLabel = new Label();
        for (int j = 0; j < labels.length; j++) {
            labelKeys[j] = ((MethodInfo)methods.get(j)).getNameDescKey();
            labels[j] = new Label();
        }

        emitter.loadArg(0);
        emitter.visitLookupSwitchInsn(defaultLabel, labelKeys, labels);
        for (int i = 0; i < labels.length; i++) {
            MethodInfo parsedMethod = (MethodInfo)methods.get(i);
            emitter.visitLabel(labels[i]);
            emitter.visitJumpInsn(65531, labels[i]);
            emitter.loadArg(1);
            // Call arguments are pushed as the receiver, then the class literal of className, then
            // the array contents according to the descriptor.
            emitter.visitLdcClass(TypeDescriptor.classDescriptor(className));
            emitter.loadArg(2);
            AccessFlags.emitArgumentLoad(emitter, parsedMethod.getDescriptor());
            emitter.visitMethodInsn(184, ownerName,
                    parsedMethod.rewriteForClass(className).getName(),
                    parsedMethod.rewriteForClass(className).getDescriptor(), false);
            Label endTryLabel = new Label();
            emitter.visitLabel(endTryLabel);
            emitter.visitJumpInsn(65533, endTryLabel);
            emitter.visitReturn(TypeDescriptor.returnOpcode(parsedMethod.getDescriptor()));
            emitter.endCase();
        }

        emitter.visitLabel(defaultLabel);
        emitter.visitJumpInsn(65533, defaultLabel);
        Class cls = pageCacheClass;
        if (cls == null)
            cls = pageCacheClass = new ClassCatalog[0].getClass().getComponentType();
        String type = TypeDescriptor.getInternalName(cls);
        StringBuffer buffer = new StringBuffer().append("L");
        Class cls2 = rebelException2Class;
        if (cls2 == null)
            cls2 = rebelException2Class = new RebelException2[0].getClass().getComponentType();
        emitter.visitFieldInsn(178, type, "NO_SUCH_METHOD", buffer.append(TypeDescriptor.getInternalName(cls2)).append(";").toString());
        emitter.visitInsn(191);

        emitter.visitMaxs();
    }

    /**
     * Build a package-visible instance dispatch method.
     */
    private void buildPackageSelector() {
        CodeEmitter emitter = new CodeEmitter(4105,
            new MethodDescriptor("__jr_package_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;"),
            null, null, delegate);
        emitter.visitCode();

        Label tryStartLabel = new Label();
        emitter.visitLabel(tryStartLabel);
        emitter.visitJumpInsn(65531, tryStartLabel);

        List methods = new ArrayList();
        // Non-static methods only and, unlike __jr_selector__, never constructors.
        for (Iterator i = classData.getLatestClass().build().iterator(); i.hasNext();) {
            MethodInfo methodInfo = (MethodInfo) i.next();
            if (!Modifier.isStatic(methodInfo.getAccess())) {
                methods.add(methodInfo);
            }
        }
        sortByIndex(methods);

        int[] labelKeys = new int[methods.size()];
        Label[] labels = new Label[methods.size()];
        Label defaultLabel = new Label();
        for (int j = 0; j < labels.length; j++) {
            labelKeys[j] = ((MethodInfo)methods.get(j)).getNameDescKey();
            labels[j] = new Label();
        }

        emitter.loadArg(0);
        emitter.visitLookupSwitchInsn(defaultLabel, labelKeys, labels);
        for (int i = 0; i < labels.length; i++) {
            MethodInfo parsedMethod = (MethodInfo)methods.get(i);
            emitter.visitLabel(labels[i]);
            emitter.visitJumpInsn(65531, labels[i]);
            // Private and package-private methods are invoked directly. Public and protected ones
            // are forwarded to __jr_selector__ on the class itself via invokestatic (184).
            if (!Modifier.isPublic(parsedMethod.getAccess())
                && !Modifier.isProtected(parsedMethod.getAccess()))
            {
                emitter.loadArg(1);
                emitter.visitLdcClass(TypeDescriptor.classDescriptor(className));
                emitter.loadArg(2);
                AccessFlags.emitArgumentLoad(emitter, parsedMethod.getDescriptor());
                emitter.visitMethodInsn(184, ownerName,
                        parsedMethod.rewriteForClass(className).getName(),
                        parsedMethod.rewriteForClass(className).getDescriptor(), false);
                Label endTryLabel = new Label();
                emitter.visitLabel(endTryLabel);
                emitter.visitJumpInsn(65533, endTryLabel);
                emitter.visitReturn(TypeDescriptor.returnOpcode(parsedMethod.getDescriptor()));
                emitter.endCase();
            } else {
                // The key, receiver and array are passed on unchanged, and the Object result is
                // returned with areturn (176).
                emitter.loadArg(0);
                emitter.loadArg(1);
                emitter.loadArg(2);
                emitter.visitMethodInsn(184, ownerName, "__jr_selector__",
                        "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
                emitter.visitInsn(176);
                emitter.endCase();
            }
        }

        emitter.visitLabel(defaultLabel);
        emitter.visitJumpInsn(65533, defaultLabel);
        Class cls = pageCacheClass;
        if (cls == null)
            cls = pageCacheClass = new ClassCatalog[0].getClass().getComponentType();
        String type = TypeDescriptor.getInternalName(cls);
        StringBuffer buffer = new StringBuffer().append("L");
        Class cls2 = rebelException2Class;
        if (cls2 == null)
            cls2 = rebelException2Class = new RebelException2[0].getClass().getComponentType();
        emitter.visitFieldInsn(178, type, "NO_SUCH_METHOD", buffer.append(TypeDescriptor.getInternalName(cls2)).append(";").toString());
        emitter.visitInsn(191);

        emitter.visitMaxs();
    }

    /**
     * Adds a method with the following signature:
     * <code>public static boolean __jr_is_default_method_override__(int i);</code>
     */
    private void buildDefaultOverrideCheck() {
        CodeEmitter emitter = new CodeEmitter(4105,
                             new MethodDescriptor("__jr_is_default_method_override__", "(I)Z"),
                                      null, null, delegate);
        emitter.visitCode();

        Label tryStartLabel = new Label();
        emitter.visitLabel(tryStartLabel);
        emitter.visitJumpInsn(65533, tryStartLabel);

        List methods = new ArrayList();
        // Reads getClassInfo rather than getLatestClass, unlike the other selectors.
        for (Iterator i = classData.getClassInfo().build().iterator(); i.hasNext();) {
            MethodInfo methodInfo = (MethodInfo) i.next();
            if (!Modifier.isStatic(methodInfo.getAccess()) && AccessFlags.isPublicOrProtected(methodInfo.getAccess())) {
                // A method is listed only when the class info has it as non-static and public or
                // protected, while the loaded class has it non-static but neither public nor
                // protected. For example, public foo()V in the class info against package-private
                // foo()V in the loaded class makes foo's key return true; no match in the loaded
                // class leaves it out.
                MethodInfo nonStaticMethod = ClassScanner.findNonStaticMethod(loadedClass, methodInfo.getName(),
                    methodInfo.getDescriptor());
                if (nonStaticMethod != null) {
                    if (!AccessFlags.isPublicOrProtected(nonStaticMethod.getAccess())) {
                        methods.add(methodInfo);
                    }
                }
            }
        }
        sortByIndex(methods);

        int[] labelKeys = new int[methods.size()];
        Label[] labels = new Label[methods.size()];
        Label defaultLabel = new Label();
        for (int j = 0; j < labels.length; j++) {
            labelKeys[j] = ((MethodInfo)methods.get(j)).getNameDescKey();
            labels[j] = new Label();
        }

        emitter.loadArg(0);
        emitter.visitLookupSwitchInsn(defaultLabel, labelKeys, labels);

        for (int i = 0; i < labels.length; i++) {
            emitter.visitLabel(labels[i]);
            // Pushes 1 (true) for the listed keys; the default case below pushes 0 (false).
            emitter.visitInsn(4);
            emitter.endCase();
        }
        emitter.visitLabel(defaultLabel);
        emitter.visitInsn(3);
        emitter.endCase();

        emitter.visitMaxs();
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        // Abstract and native methods are copied as is.
        if ((access & 0x400) != 0 || (access & 0x100) != 0) {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }

        MethodInfo parsedMethod;
        // Special names are resolved as virtual methods of the current class info, and all other
        // names come from the latest class version.
        if (RebelNames.isSpecialName(name)) {
            parsedMethod = classData.getClassInfo().getVirtualMethod(name, desc);
        } else {
            parsedMethod = classData.getLatestClass().getMethod(name, desc);
        }
        // An interface's static initializer may be absent from the class info, so a MethodInfo is
        // built from the visited access, name and descriptor; any other unknown method aborts with
        // IllegalStateException.
        if (parsedMethod == null && "<clinit>".equals(name)) {
            ClassInfoBuilder infoBuilder = classData.getLatestClass();
            if (infoBuilder.isInterface) {
                parsedMethod = new MethodInfo(access, name, desc, exceptions);
            }
        }
        if (parsedMethod == null) {
            throw new IllegalStateException("Unexpected method " + name + desc + " in '" + className + "'");
        }
        MethodInfo rewrittenMethod = parsedMethod.rewriteForClass(className);

        MethodAdapter mv = null;

        // Produce the instance method
        if (!name.equals("<init>") || JvmCapabilities.isUnverifiableAvailable() && !JvmCapabilities.isFullCapabilityAvailable()) {
            mv = new VersionedMethodVisitor(
                delegate.visitMethod(rewrittenMethod.getAccess(), rewrittenMethod.getName(), rewrittenMethod.getDescriptor(), signature,
                    exceptions), className, source, access, rewrittenMethod.getName(), rewrittenMethod.getDescriptor());
        }

        // Produce the dispatch method
        if (name.equals("<init>") && (JvmCapabilities.isUnverifiableAvailable() || JvmCapabilities.isFullCapabilityAvailable())) {
            // mv is still null when full capability is on, with or without unverifiable, and the
            // constructor then gets an InitErrorEmitter body. mv is non-null only for unverifiable
            // without full, which leads to the tee below. With neither capability, null is
            // returned.
            if (mv == null) {
                mv = new ConditionalClassVisitor(delegate.visitMethod(access, name, desc, signature, exceptions),
                    false,
                    new InitErrorEmitter(this, access, name, desc),
                    null);
            } else {
                // ce receives a complete body up front that throws NoSuchMethodError with a
                // message such as "a/B.<init>(I)V", built from className, name and desc.
                MethodVisitor ce = delegate.visitMethod(access, name, desc, signature, exceptions);
                ce.visitCode();
                Label tryStartLabel = new Label();
                ce.visitLabel(tryStartLabel);
                ce.visitJumpInsn(50001, tryStartLabel);
                CodeEmitter me = new CodeEmitter(ce, access, name, desc);
                Class cls = noSuchMethodErrorClass;
                if (cls == null)
                    cls = noSuchMethodErrorClass = new NoSuchMethodError[0].getClass().getComponentType();
                me.visitNew(TypeDescriptor.getType(cls));
                me.dup();
                me.visitLdcInsn(new StringBuffer().append(className).append('.').append(name).append(desc).toString());
                Class cls2 = noSuchMethodErrorClass;
                if (cls2 == null)
                    cls2 = noSuchMethodErrorClass = new NoSuchMethodError[0].getClass().getComponentType();
                me.visitInvokeSpecial(TypeDescriptor.getType(cls2), MethodDescriptor.getMethod("void <init>(String)"));
                me.throwException();
                ce.visitMaxs(0, 0);
                // The constructor's events reach both the versioned visitor and ce through the
                // tee, wrapped with a VoidReturnEmitter on ce.
                mv = new ConditionalClassVisitor(new TeeMethodVisitorAdapter(mv, ce), true, null,
                                                 new VoidReturnEmitter(this, ce));
            }
        }
        return mv;
    }

    /**
     * Not forwarding drops InnerClasses entries from the generated class; visitOuterClass below
     * does the same for the enclosing-method record.
     */
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        // do nothing
    }

    public void visitOuterClass(String owner, String name, String desc) {
        // do nothing
    }

    /**
     * Static read access to the slash-form className given to the constructor.
     */
    static String getClassName(DispatchClassAdapter adapter) {
        return adapter.className;
    }
}
