/*
 * Generates a public class, named by the entry's versioned internal name, whose three selectors
 * and __rebel_clinit forward by invokestatic to same-named static methods on the runtime class.
 * Its constructor passes each new instance to the owner's static __jr_update__. With full
 * capability the class implements RebelSelectors directly. Otherwise it implements the owner's
 * indexed interface and adds delegates with true has-checks for non-abstract indexed members and
 * constructors, false has-checks for members left without a delegate, and a forwarding
 * __jr_is_default_method_override__. Each instance serves one call of generate.
 */
package com.talnolio.javarebel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SelectorClassGenerator implements Opcodes {

    private final ClassWriter classWriter = new ClassWriter(1);
    private final String ownerName;
    private final ClassFileEntry classInfo;
    /**
     * Starts as a copy of the indexed members. addDelegate removes each member it handles, so
     * after the first two loops of addMethodDelegates only members needing a false has-check
     * remain.
     */
    private final Set pendingMethods;
    
    /**
     * Caches RebelSelectors' Class once it is first needed.
     */
    static Class objectClass;

    public static byte[] generate(String ownerName, ClassFileEntry classInfo) {
        SelectorClassGenerator scg = new SelectorClassGenerator(ownerName, classInfo);
        return scg.buildClass();
    }

    private SelectorClassGenerator(String ownerName, ClassFileEntry classInfo) {
        this.ownerName = ownerName;
        this.classInfo = classInfo;
        this.pendingMethods = new HashSet(classInfo.getClassInfo().getIndexedMembers());
    }

    private byte[] buildClass() {
        String RebelSelectorsInternalName;
        // The chosen name is both the implemented interface and the parameter type of
        // __jr_update__ in addConstructor, so the two always agree.
        if (JvmCapabilities.isFullCapabilityAvailable()){
          Class aClass = objectClass == null ? objectClass = new RebelSelectors[0].getClass().getComponentType() : objectClass;
          RebelSelectorsInternalName = TypeDescriptor.getInternalName(aClass);
        } else {
          RebelSelectorsInternalName = RebelNames.markIndexed(ownerName);
        }

        // Version 49 (Java 5) when the first class's version is Java 5 or later, else 47. Access 33
        // is ACC_PUBLIC | ACC_SUPER.
        classWriter.visit(BytecodeHelper2.isJava5OrLater(classInfo.getFirstClass().version) ? 49 : 47, 33, 
            classInfo.getVersionedInternalName(),
            null, "java/lang/Object", new String[]{RebelSelectorsInternalName});
        // "<generated>" is the source file name that stack traces show for frames in this class.
        classWriter.visitSource("<generated>", null);

        addSelector();
        addPackageSelector();
        addStaticSelector();
        addClinit(classInfo.getLatestClass().isInterface);
        // Without full capability, the indexed interface declares the per-member methods and the
        // default-method check, so this class supplies their bodies.
        if (!JvmCapabilities.isFullCapabilityAvailable()) {
          addMethodDelegates();
          addDefaultMethodCheck();
        }
        addConstructor(RebelSelectorsInternalName);
        byte[] data = classWriter.toByteArray();
        return data;
    }

    private void addStaticSelector() {
        MethodDescriptor md = new MethodDescriptor("__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;");
        // Access 4097 is ACC_PUBLIC | ACC_SYNTHETIC. Opcode 184 is invokestatic, so the runtime
        // class must have a static method with exactly this name and descriptor, or the call fails
        // at run time.
        CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        Label l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50001, l0);
        methodEmitter.loadArgs();
        methodEmitter.visitMethodInsn(184, this.classInfo.getRuntimeInternalName(), 
            "__jr_static_selector__", "(I[Ljava/lang/Object;)Ljava/lang/Object;", false);
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();
    }

    private void addSelector() {
        MethodDescriptor md = new MethodDescriptor("__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
        CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        Label l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50001, l0);
        methodEmitter.loadArgs();
        methodEmitter.visitMethodInsn(184, this.classInfo.getRuntimeInternalName(), 
            "__jr_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();
    }

    private void addPackageSelector() {
        MethodDescriptor md = new MethodDescriptor("__jr_package_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;");
        CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        Label l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50001, l0);
        methodEmitter.loadArgs();
        methodEmitter.visitMethodInsn(184, this.classInfo.getRuntimeInternalName(), 
            "__jr_package_selector__", "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();
    }

    private void addMethodDelegates() {
        for (Iterator it = classInfo.getLatestClass().getIndexedMembers().iterator(); it.hasNext(); ) {
            MethodInfo mi = (MethodInfo) it.next();
            // 0x400 is ACC_ABSTRACT. Abstract members and <clinit> get no delegate, stay in
            // pendingMethods, and receive a false has-check.
            if (!mi.getName().equals("<clinit>") && ((mi.getAccess() & 0x400) == 0)) {
                addDelegate(mi.getAccess(), mi.getName(), mi.getDescriptor(), mi.getExceptions());
            }
        }

        for (Iterator it = classInfo.getLatestClass().getConstructors().iterator(); it.hasNext(); ) {
            MethodInfo mi = (MethodInfo) it.next();
            // Constructors become "__init__" delegates, matching the names
            // AccessorInterfaceBuilder declares for them.
            addDelegate(mi.getAccess(), "__init__", mi.getDescriptor(), mi.getExceptions());
        }

        // methods without a delegate only get a check that returns false
        for (Iterator it = pendingMethods.iterator(); it.hasNext(); ) {
            MethodInfo mi = (MethodInfo)it.next();

            int access = mi.getAccess();
            String descriptor = mi.getDescriptor();
            String name = mi.getName();
            // The same rewrite as in addDelegate, so this has-check name matches the one the
            // indexed interface declares for the member.
            if ((access & 8) == 0) {
                descriptor = TypeUtil.prependReceiverType(ownerName, descriptor);
            } else {
                name = RebelNames.markRsSuffix(name);
            }

            MethodDescriptor md = new MethodDescriptor(RebelNames.makeHasName(name, descriptor), "()Z");
            CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

            methodEmitter.visitCode();
            Label l0 = new Label();
            methodEmitter.visitLabel(l0);
            methodEmitter.visitLineNumber(50001, l0);
            // Returns false, marking that this member has no delegate in this class.
            methodEmitter.push(false);
            methodEmitter.returnValue();
            methodEmitter.visitMaxs(0, 0);
            methodEmitter.visitEnd();
        }
    }

    private void addDefaultMethodCheck() {
        MethodDescriptor md = new MethodDescriptor("__jr_is_default_method_override__", "(I)Z");
        CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        Label l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50001, l0);
        methodEmitter.loadArgs();
        methodEmitter.visitMethodInsn(184, this.classInfo.getRuntimeInternalName(), 
            "__jr_is_default_method_override__", "(I)Z", false);
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();
    }

    private void addDelegate(int access, String name, String descriptor, String[] exceptions) {
        // cleanup already handled methods before anything else
        pendingMethods.remove(new MethodInfo(access, name, descriptor, exceptions));

        // The removal above uses the name and descriptor before this rewrite, and matching follows
        // MethodInfo equality; an entry that matches nothing leaves the set unchanged. Both the
        // delegate and its static target on the runtime class use the rewritten signature.
        if ((access & 8) == 0) {
            descriptor = TypeUtil.prependReceiverType(ownerName, descriptor);
        } else {
            name = RebelNames.markRsSuffix(name);
        }

        MethodDescriptor md = new MethodDescriptor(name, descriptor);
        CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        Label l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50002, l0);
        methodEmitter.loadArgs();
        methodEmitter.visitMethodInsn(184, this.classInfo.getRuntimeInternalName(), 
            name, descriptor, false);
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();

        // The has-check name is derived from the rewritten name and descriptor, and it returns
        // true because a delegate now exists.
        md = new MethodDescriptor(RebelNames.makeHasName(name, descriptor), "()Z");
        methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50001, l0);
        methodEmitter.push(true);
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();
    }

    private void addConstructor(String RebelSelectorsInternalName) {
        MethodVisitor ce = classWriter.visitMethod(4097, "<init>", "()V", null, null);

        ce.visitCode();
        Label l0 = new Label();
        ce.visitLabel(l0);
        ce.visitLineNumber(50001, l0);
        // Opcode 25 is aload and slot 0 holds this. It is loaded once for Object.<init> (183,
        // invokespecial) and again as the argument to __jr_update__, which fits visitMaxs(1, 1).
        ce.visitVarInsn(25, 0);
        ce.visitMethodInsn(183, "java/lang/Object", "<init>", "()V", false);
        ce.visitVarInsn(25, 0);
        ce.visitMethodInsn(184, ownerName, "__jr_update__", "(L" + RebelSelectorsInternalName + ";)V", false);
        ce.visitInsn(177);
        ce.visitMaxs(1, 1);
        ce.visitEnd();
    }

    private void addClinit(boolean isInterface) {
        MethodDescriptor md = new MethodDescriptor("__rebel_clinit", "()V");
        CodeEmitter methodEmitter = new CodeEmitter(4097, md, null, null, classWriter);

        methodEmitter.visitCode();
        Label l0 = new Label();
        methodEmitter.visitLabel(l0);
        methodEmitter.visitLineNumber(50001, l0);
        // Only interface owners forward to the runtime class's __rebel_clinit; for any other class
        // the method simply returns.
        if (isInterface) {
            methodEmitter.visitMethodInsn(184, this.classInfo.getRuntimeInternalName(), "__rebel_clinit", "()V", false);
        }
        methodEmitter.returnValue();
        methodEmitter.visitMaxs(0, 0);
        methodEmitter.visitEnd();
    }

}
