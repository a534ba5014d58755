/*
 * Rewrites a class as it streams through the visitor chain, so that its methods reach their code
 * through a replaceable accessor object. visit must come first: it rewrites the class access, adds
 * static bookkeeping fields and a generated __rebel_accessor__ method, and loads the super class
 * to fill pendingMethods with its method signatures. For abstract, bridge and ordinary methods,
 * visitMethod then removes the signature from pendingMethods and records it in processedMethods;
 * it records constructors separately and hands ordinary methods to a MethodDefiner. visitEnd emits
 * accessor dispatchers for the inherited methods still pending and registers the collected
 * ProxyInfo with the RebelRuntime.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class visitor rewrites a class so that its methods dispatch through a
 * generated accessor interface.
 * </p>
 * 
 * <p>
 * The accessor is obtained from {@link RebelRuntime} and is replaced whenever
 * the class's {@link ResourceWatcher} reports that the class was reloaded.
 * </p>
 */
public final class ReloadingClassVisitor2 extends ClassAdapter implements Opcodes {

    /**
     * Internal, slash-separated class name; dots replace slashes wherever a Java class name is
     * needed, so com/x/Foo becomes com.x.Foo.
     */
    final String className;
    /**
     * Runtime that creates accessors, supplies the class loader for the super class, decides
     * reloadability and receives the finished ProxyInfo.
     */
    private final RebelRuntime reloader;

    /**
     * Super class method signatures that this class has not declared. visit fills it, visitMethod
     * shrinks it, and visitEnd turns what is left into dispatchers; it stays empty for interfaces.
     */
    private Set pendingMethods = new HashSet();
    /**
     * Declared abstract, bridge and ordinary method signatures; visitEnd adds the pending ones and
     * publishes the result as the original methods.
     */
    private Set processedMethods = new HashSet();
    /**
     * Declared constructor signatures, which visitEnd publishes as the original constructors.
     */
    private Set constructors = new HashSet();
    /**
     * Owner used by the ___ super-call methods, the Marker constructors, and the INVOKESPECIAL or
     * INVOKESTATIC fallback taken when the accessor call fails.
     */
    private String superName;
    /**
     * Rewritten class access; visitEnd and visitField test its 0x200 bit to treat interfaces
     * differently.
     */
    private int classAccess;
    /**
     * True when the runtime reports that the super class cannot be reloaded; it is false until
     * visit has loaded the super class.
     */
    private boolean notReloadable;

    /**
     * Metadata collected during the visit and registered with the runtime in visitEnd.
     */
    private ProxyInfo classInfo;

    /**
     * The ProxyInfo is named with the dotted form of className, so com/x/Foo gives com.x.Foo.
     */
    public ReloadingClassVisitor2(ClassVisitor cv, String className, RebelRuntime classLoader) {
        super(cv);
        this.className = className;
        reloader = classLoader;
        classInfo = new ProxyInfo(className.replace('/', '.'));
    }

    public void visitSource(String source, String debug) {
        // The verified flag is true only when the source file name ends in .scala, in any letter
        // case, and the source name written downstream is always <generated>.
        classInfo.setVerified(source.toLowerCase().endsWith(".scala"));
        super.visitSource("<generated>", debug);
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // The access flags pass through toPublicAccess and clearFinalFlag before anything is
        // written, and the result is kept in classAccess for visitEnd and visitField.
        access = BytecodeEmitHelper.toPublicAccess(access);
        access = BytecodeEmitHelper.clearFinalFlag(access);
        this.classAccess = access;

        this.superName = superName;
        this.classInfo.setSuperName(superName);
        this.classInfo.setInterfaces(interfaces);
        // notReloadable is still false at this point; it is set again once the super class has
        // been inspected further down.
        this.classInfo.setUpToDate(notReloadable);

        super.visit(version, access, name, signature, superName, interfaces);
        // An interface gets at most the abstract bypass method and returns here. It therefore
        // gains no fields, no accessor method and no super class inspection, and pendingMethods
        // stays empty.
        if ((access & 0x200) != 0) {
            // interfaces only get an abstract bypass method
            if (RebelBootstrap.sameClassLoader && RebelBootstrap.bypassForbidden) {
                super.visitMethod(5121, "__rebel_bypass__", RebelInvokeDescriptors.invokeReturnDescriptor, null, null);
            }
            return;
        }

        // '__REBEL_FIELDS__' to store instances for lazy fields
        cv.visitField(4228, "__REBEL_FIELDS__", "Ljava/util/Map;", (String) null, (Object) null);

        // '__REBEL_FILE_ENTRY__' to figure out when to reload
        cv.visitField(4108, "__REBEL_FILE_ENTRY__", JavaType.getDescriptor(ResourceWatcher.class), (String) null,
                (Object) null);

        // '__REBEL_CLASS__' to figure out what to reload
        cv.visitField(4108, "__REBEL_CLASS__", JavaType.getDescriptor(Class.class), (String) null, (Object) null);

        // '__REBEL_ACCESSOR__' points to last found accessor
        cv.visitField(4108, "__REBEL_ACCESSOR__", "L" + className + "$$I;", (String) null, (Object) null);

        // For example, className com/x/Foo gives the accessor interface com/x/Foo$$I.
        final String accessorType = className + "$$I";

        // Generated static method that returns the current accessor, creating it on first use and
        // replacing it whenever the watcher reports a reload; addAccessorDispatch calls it at the
        // start of each dispatched call.
        MethodVisitor mv = cv.visitMethod(4108, "__rebel_accessor__", "()L" + accessorType + ";", null, null);

        mv.visitCode();
        Label start = new Label();
        mv.visitLabel(start);
        mv.visitLineNumber(1, start);
        mv.visitFieldInsn(178, className, "__REBEL_ACCESSOR__", "L" + accessorType + ";"); // GETSTATIC
        Label businessLogic = new Label();
        // A non-null accessor skips initialization and goes straight to the reload check.
        mv.visitJumpInsn(199, businessLogic); // IFNONNULL

        // first call: remember the class and create the accessor
        Label line2 = new Label();
        mv.visitLabel(line2);
        mv.visitLineNumber(2, line2);
        // The first DUP keeps a runtime reference for the getResourceMonitor call below. The
        // second DUP lets the loaded Class be stored in __REBEL_CLASS__ and still be passed to
        // newAccessor.
        BytecodeEmitHelper.emitRebelRuntimeLoad(mv, reloader);
        mv.visitInsn(89); // DUP
        BytecodeEmitHelper.emitClassForName(mv, className.replace('/', '.'));
        mv.visitInsn(89); // DUP
        mv.visitFieldInsn(179, className, "__REBEL_CLASS__", JavaType.getDescriptor(Class.class)); // PUTSTATIC

        // call newAccessor
        Label line3 = new Label();
        mv.visitLabel(line3);
        mv.visitLineNumber(3, line3);
        // Consumes the runtime and the Class and leaves the new accessor, which is cast to the
        // accessor interface and stored.
        mv.visitMethodInsn(182, JavaType.getInternalName(RebelRuntime.class), "newAccessor",
                "(Ljava/lang/Class;)Ljava/lang/Object;"); // INVOKEVIRTUAL
        mv.visitTypeInsn(192, accessorType); // CHECKCAST
        mv.visitFieldInsn(179, className, "__REBEL_ACCESSOR__", "L" + className + "$$I;");

        // look up the resource monitor of the class
        Label line4 = new Label();
        mv.visitLabel(line4);
        mv.visitLineNumber(4, line4);
        // The remaining runtime reference and the dotted class name produce the watcher that is
        // stored in __REBEL_FILE_ENTRY__.
        mv.visitLdcInsn(className.replace('/', '.'));
        mv.visitMethodInsn(182, JavaType.getInternalName(RebelRuntime.class), "getResourceMonitor",
                "(Ljava/lang/String;)" + JavaType.getDescriptor(ResourceWatcher.class));
        mv.visitFieldInsn(179, className, "__REBEL_FILE_ENTRY__", JavaType.getDescriptor(ResourceWatcher.class));

        // call check and reload
        mv.visitLabel(businessLogic);
        Label line5 = new Label();
        mv.visitLabel(line5);
        mv.visitLineNumber(5, line5);
        // Reached on every call, including the first one right after initialization.
        // checkAndReload receives the runtime and the dotted class name, and a false result jumps
        // past the reload.
        mv.visitFieldInsn(178, className, "__REBEL_FILE_ENTRY__", JavaType.getDescriptor(ResourceWatcher.class));
        BytecodeEmitHelper.emitRebelRuntimeLoad(mv, reloader);
        mv.visitLdcInsn(className.replace('/', '.'));
        mv.visitMethodInsn(182, JavaType.getInternalName(ResourceWatcher.class), "checkAndReload",
                "(" + JavaType.getDescriptor(RebelRuntime.class) + "Ljava/lang/String;)Z");
        Label line6 = new Label();
        mv.visitJumpInsn(153, line6); // IFEQ

        // reload: create a new accessor
        Label line7 = new Label();
        mv.visitLabel(line7);
        mv.visitLineNumber(6, line7);
        // A reload builds a new accessor from the Class kept in __REBEL_CLASS__ and overwrites the
        // old one, so later dispatches reach the reloaded code.
        BytecodeEmitHelper.emitRebelRuntimeLoad(mv, reloader);
        mv.visitFieldInsn(178, className, "__REBEL_CLASS__", JavaType.getDescriptor(Class.class));
        mv.visitMethodInsn(182, JavaType.getInternalName(RebelRuntime.class), "newAccessor",
                "(Ljava/lang/Class;)Ljava/lang/Object;");
        mv.visitTypeInsn(192, accessorType);
        mv.visitFieldInsn(179, className, "__REBEL_ACCESSOR__", "L" + className + "$$I;");

        // return result
        mv.visitLabel(line6);
        Label line8 = new Label();
        mv.visitLabel(line8);
        mv.visitLineNumber(7, line8);
        // Returns whichever accessor the field holds after the check, whether new or unchanged.
        mv.visitFieldInsn(178, className, "__REBEL_ACCESSOR__", "L" + accessorType + ";");
        mv.visitInsn(176); // ARETURN

        mv.visitMaxs(0, 0);
        mv.visitEnd();

        try {
            // The super class is loaded by its dotted name through the runtime's class loader; a
            // ClassNotFoundException is rethrown as RebelRuntimeException at the end of visit.
            final Class superClass = reloader.getClassLoader().loadClass(superName.replace('/', '.'));

            // study super class to see if we could reload with it
            notReloadable = !reloader.isReloadable(superClass);
            this.classInfo.setUpToDate(notReloadable);

            // All super class method signatures stay in signatures for the ___ methods, while only
            // the filtered subset replaces the empty initial pendingMethods.
            Set signatures = ReflectionUtils.getMethodSignatures(reloader, superClass);
            pendingMethods = ReflectionUtils.filterSignatures(signatures);

            if (RebelBootstrap.verifyEnabled) {
                Set constructorSignatures = ReflectionUtils.getConstructorSignatures(reloader, superClass);

                // for each super class constructor, add a constructor taking an extra marker argument
                for (Iterator it = constructorSignatures.iterator(); it.hasNext();) {
                    final MethodSignature3 signature2 = (MethodSignature3) it.next();
                    // Constructors whose descriptor already names Marker are skipped, so no
                    // constructor gets a second marker parameter.
                    if (signature2.getDescriptor().indexOf(Marker.class.getName().replace('.', '/')) == -1) {
                        final String superDesc = signature2.getDescriptor();

                        // add param after core elements
                        final JavaType[] coreArg = JavaType.getArgumentTypes(superDesc);

                        // Example: super descriptor (ILjava/lang/String;)V becomes
                        // (ILjava/lang/String;Lcom/talnolio/javarebel/Marker;)V.
                        JavaType[] arg = new JavaType[coreArg.length + 1];
                        System.arraycopy(coreArg, 0, arg, 0, coreArg.length);
                        arg[arg.length - 1] = JavaType.getType(Marker.class);

                        final String desc = JavaType.getMethodDescriptor(JavaType.getReturnType(superDesc), arg);
                        // Only the first coreArg.length arguments are loaded for the super
                        // constructor call, which leaves out the trailing Marker.
                        mv = cv.visitMethod(4100, "<init>", desc, null, null);
                        CodeBuilder code = new CodeBuilder(mv, 4100, desc);
                        code.visitCode();
                        code.loadThis();
                        code.loadArgRange(0, coreArg.length);
                        mv.visitMethodInsn(183, superName, "<init>", superDesc); // INVOKESPECIAL
                        code.returnVoid();
                        code.endMethod();
                    }
                }
            }

            // Every super class method, not just the filtered ones, gets a method with a ___
            // prefix whose body calls the super implementation through INVOKESPECIAL; for example,
            // toString becomes ___toString with the same descriptor.
            if (notReloadable) {
                // super class cannot be reloaded: add "___" prefixed methods calling the super implementation
                for (Iterator it = signatures.iterator(); it.hasNext();) {
                    final MethodSignature3 signature2 = (MethodSignature3) it.next();
                    mv = this.cv.visitMethod(4100, "___" + signature2.getName(), signature2.getDescriptor(), null, null);
                    CodeBuilder code = new CodeBuilder(mv, 4100, signature2.getDescriptor());
                    code.visitCode();
                    Label loadFieldLabel = new Label();
                    code.visitLabelInsn(0, loadFieldLabel);

                    // invoke super
                    code.loadThis();
                    code.loadArgs();
                    mv.visitMethodInsn(183, superName, signature2.getName(), signature2.getDescriptor());

                    code.returnVoid();
                    code.endMethod();
                }

                // With both bootstrap flags set, a concrete bypass method is added whose body
                // hands the runtime, this and the arguments to RebelRuntime.invokeVirtual.
                if (RebelBootstrap.sameClassLoader && RebelBootstrap.bypassForbidden) {
                    mv = cv.visitMethod(4097, "__rebel_bypass__", RebelInvokeDescriptors.invokeReturnDescriptor, null, null);
                    CodeBuilder code = new CodeBuilder(mv, 4097, RebelInvokeDescriptors.invokeReturnDescriptor);

                    code.visitCode();
                    Label L = new Label();
                    code.visitLabelInsn(0, L);
                    BytecodeEmitHelper.emitRebelRuntimeLoad(code, reloader);
                    code.loadThis();
                    code.loadArgs();
                    code.visitMethodInsn(182, JavaType.getInternalName(RebelRuntime.class), "invokeVirtual",
                            RebelInvokeDescriptors.invokeWithTargetDescriptor);

                    code.returnVoid();
                    code.endMethod();
                }
            }
        } catch (ClassNotFoundException e) {
            // Rethrown unchecked, which aborts the rewrite of this class.
            throw new RebelRuntimeException(e);
        }
    }

    /**
     * Must be the last call, because only now is it known which inherited methods the class did
     * not declare.
     */
    public void visitEnd() {
        if ((classAccess & 0x200) == 0) {
            // create dispatchers for inherited methods that the class does not declare
            for (Iterator it = pendingMethods.iterator(); it.hasNext();) {
                final MethodSignature3 signature = (MethodSignature3) it.next();
                final int methodAccess = BytecodeEmitHelper.toInnerClassAccess(signature.getAccess());

                final String methodName = signature.getName();
                final String methodDesc = signature.getDescriptor();

                final String signatureStr = null;
                final String[] methodExceptions = signature.getExceptions();

                String origDesc = methodDesc;

                int innerClassAccess = BytecodeEmitHelper.toInnerClassAccess(methodAccess);
                // The dispatcher keeps the inherited name, descriptor and exceptions, so calls
                // that would reach the super class method land here and go through the accessor
                // instead.
                MethodVisitor mv = super.visitMethod(innerClassAccess, methodName, methodDesc, signatureStr, methodExceptions);
                CodeBuilder code = new CodeBuilder(mv, innerClassAccess, origDesc);

                addAccessorDispatch(code, innerClassAccess, methodName, methodDesc);
                code.visitMaxs(0, 0);
                code.visitEnd();
            }
        }

        // The generated dispatchers count as original methods too, so the published map covers
        // both declared and inherited methods.
        processedMethods.addAll(pendingMethods);

        // Each signature maps to itself, and duplicates under MethodSignature3 equality collapse
        // into one entry.
        Map methodMap = new HashMap();
        for (Iterator it = processedMethods.iterator(); it.hasNext();) {
            final MethodSignature3 method = (MethodSignature3) it.next();
            methodMap.put(method, method);
        }
        classInfo.setOriginalMethods(methodMap);

        Map consMap = new HashMap();
        for (Iterator it = constructors.iterator(); it.hasNext();) {
            final MethodSignature3 method = (MethodSignature3) it.next();
            consMap.put(method, method);
        }
        // Once the constructors map is set, the ProxyInfo is registered under the slash-separated
        // className, while it carries the dotted name itself.
        classInfo.setOriginalConstructors(consMap);

        // register class descriptor
        reloader.putDescriptor(className, classInfo);
        super.visitEnd();
    }

    public MethodVisitor visitMethod(final int methodAccess, final String methodName, final String methodDesc, final String methodSignature, final String[] methodExceptions) {
        MethodVisitor methodVisitor;
        // The same signature object serves for removal from pendingMethods and for recording, so
        // both rely on MethodSignature3 equality.
        MethodSignature3 signature = new MethodSignature3(methodAccess, methodName, methodDesc, methodExceptions);

        if ((methodAccess & 0x400) != 0) { // do not rewrite abstract methods
            pendingMethods.remove(signature); // no dispatcher is created for such methods
            processedMethods.add(signature);

            // Abstract methods keep their access and get no accessor rewriting.
            methodVisitor = super.visitMethod(methodAccess, methodName, methodDesc, methodSignature, methodExceptions);
        } else if ((methodAccess & 0x40) != 0) { // bridge methods are not rewritten either
            pendingMethods.remove(signature);
            processedMethods.add(signature);

            methodVisitor = super.visitMethod(methodAccess, methodName, methodDesc, methodSignature, methodExceptions);
        } else if (methodName.equals("<init>")) {
            // Constructors are recorded but never dispatched through the accessor, and their
            // access goes through toProtectedAccess.
            int access = BytecodeEmitHelper.toProtectedAccess(methodAccess);
            constructors.add(signature);

            if (RebelBootstrap.verifyEnabled) {
                // With verification on, the constructor is declared with the 0x1000 bit added, and
                // MethodVisitorAdapter combines its visitor with an AccessorInjector.
                methodVisitor = new MethodVisitorAdapter(super.visitMethod(access | 0x1000, methodName, methodDesc, methodSignature, methodExceptions),
                        new AccessorInjector(this, access, methodName, methodDesc));
            } else {
                methodVisitor = super.visitMethod(access, methodName, methodDesc, methodSignature, methodExceptions);
            }

        } else if (methodName.equals("<clinit>")) { // do not register clinit to pending, visit as usual

            // The static initializer keeps its access and is tracked in neither set, so it is
            // never dispatched or published.
            methodVisitor = super.visitMethod(methodAccess, methodName, methodDesc, methodSignature, methodExceptions);

        } else {
            // register method

            pendingMethods.remove(signature);
            processedMethods.add(signature);

            // Ordinary methods are declared with access from toInnerClassAccess. Their visitor is
            // wrapped with a MethodDefiner that receives this visitor and the method's details.
            final int inheritAccess = BytecodeEmitHelper.toInnerClassAccess(methodAccess);

            methodVisitor = super.visitMethod(inheritAccess, methodName,
                    methodDesc, methodSignature, methodExceptions);

            methodVisitor = new MethodVisitorAdapter(methodVisitor, new MethodDefiner(this, inheritAccess, methodName, methodDesc, methodSignature, methodExceptions));
        }

        return methodVisitor;
    }

    /**
     * Writes a body that fetches the accessor and calls the method on it, falling back to the
     * super class method with the same name and descriptor when that call throws
     * AccessorException. The static bit, 8, of innerClassAccess selects the instance or static
     * form.
     */
    private void addAccessorDispatch(CodeBuilder cg, int innerClassAccess, String methodName, String methodDesc) {
        cg.visitCode();
        Label L = new Label(); // line number
        cg.visitLabelInsn(0, L);

        final String accessorType = className + "$$I";

        // Fetching the accessor first also runs the reload check inside __rebel_accessor__.
        cg.visitMethodInsn(184, className, "__rebel_accessor__", "()L" + accessorType + ";"); // INVOKESTATIC

        // load stack
        if ((innerClassAccess & 8) == 0) cg.loadThis();
        // For an instance method, this is loaded before the arguments to match the extra first
        // parameter added to the descriptor below.
        cg.loadArgs();

        // setup descriptor: instance methods get the object as first argument,
        // static methods get a name suffix
        String invokedDescriptor = methodDesc;
        String invokedName = methodName;
        // Example: getName with (I)Ljava/lang/String; in com/x/Foo is invoked as
        // (Lcom/x/Foo;I)Ljava/lang/String; on com/x/Foo$$I, while a static count keeps its
        // descriptor and is invoked as count__RS__.
        if ((innerClassAccess & 8) == 0) {
            final JavaType[] coreArg = JavaType.getArgumentTypes(methodDesc);

            final JavaType[] args = new JavaType[coreArg.length + 1];
            System.arraycopy(coreArg, 0, args, 1, coreArg.length);
            args[0] = JavaType.getObjectType(className);

            invokedDescriptor = JavaType.getMethodDescriptor(JavaType.getReturnType(methodDesc), args);
        } else {
            invokedName = methodName + "__RS__";
        }

        Label tryStart = new Label();
        Label tryEnd = new Label();
        Label tryHandler = new Label();
        // The handler covers only the interface call, so an exception from fetching the accessor
        // is not caught here.
        cg.visitTryCatchBlock(tryStart, tryEnd, tryHandler, JavaType.getInternalName(AccessorException.class));

        // invoke through the accessor
        cg.visitLabel(tryStart);
        cg.visitMethodInsn(185, accessorType, invokedName, invokedDescriptor); // INVOKEINTERFACE
        cg.visitLabel(tryEnd);

        // A successful call returns here and never reaches the handler.
        cg.returnVoid();

        cg.visitLabel(tryHandler);
        if ((innerClassAccess & 8) == 0) {
            // on accessor failure, invoke the super method
            cg.prepareCall();
            // The instance fallback loads this and the arguments again and calls the super
            // implementation through INVOKESPECIAL.
            cg.loadThis();
            cg.loadArgs();
            cg.visitMethodInsn(183,
                    superName, methodName, methodDesc);
            cg.returnVoid();
            return;
        }

        // static method: invoke the super class's static method
        cg.prepareCall();
        // The static fallback calls the super class's static method of the same name and
        // descriptor.
        cg.loadArgs();
        cg.visitMethodInsn(184, superName, methodName,
                methodDesc);
        cg.returnVoid();
    }

    @Override
    public ReloadTarget visitField(int access, String name, String desc,
            String signature, Object value) {
        // Field access goes through toProtectedAccess before both the name bookkeeping and the
        // final-flag check.
        access = BytecodeEmitHelper.toProtectedAccess(access);

        // Entries are the descriptor followed by the name, so an int field count gives Icount.
        // Fields without the static bit go to getClassNames, and static ones go to getFieldNames.
        if ((access & 8) == 0) {
            this.classInfo.getClassNames().add(desc + name);
        } else {
            this.classInfo.getFieldNames().add(desc + name);
        }

        // remove ACC_FINAL, except in interfaces and for the serial version field
        if ((classAccess & 0x200) == 0 && !name.equals("serialVersionUID")) {
            access = BytecodeEmitHelper.clearFinalFlag(access);
        }

        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public void visitInnerClass(String name, String outerName,
            String innerName, int access) {
        // Inner class entries get the same toPublicAccess treatment that visit gives the class
        // itself.
        super.visitInnerClass(name, outerName, innerName, BytecodeEmitHelper.toPublicAccess(access));
    }

    /**
     * Package-level entry to the private addAccessorDispatch for code outside this class that
     * holds a visitor instance.
     */
    static void emitAccessorDispatch(ReloadingClassVisitor2 visitor, CodeBuilder code, int access, String name,
            String desc, String signature, String[] exceptions) {
        visitor.addAccessorDispatch(code, access, name, desc);
    }
}
