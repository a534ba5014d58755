/*
 * Rewrites the start of three class-loader methods so that injected bytecode runs before their own
 * code, and leaves all other methods untouched. visitCode picks findClass, findResource or
 * findResources by exact name and descriptor and emits a prologue into the wrapped visitor mv.
 * Each prologue either returns its own result or falls through to a label after which the original
 * body follows. The helper classes named in the emitted calls are resolved by loadClass on first
 * use and cached in static fields shared by all instances.
 */
package com.talnolio.javarebel;

public class ClassLoaderAdapter2 extends MethodAdapter implements Opcodes {

    /**
     * Name and descriptor of the visited method; together they decide which prologue, if any,
     * visitCode emits.
     */
    private String methodName;
    private String methodDesc;

    /**
     * Lazily filled caches of the classes the emitted calls refer to. Each is set by loadClass
     * when still null and is only used to derive owner names and descriptors.
     */
    static Class rebelClassLoaderClass;
    static Class rebelRuntimeClass;
    static Class reloaderClass;
    static Class integrationFactoryClass;
    static Class integrationClass;

    public ClassLoaderAdapter2(MethodVisitor mv, String methodName, String methodDesc) {
        super(mv);

        this.methodName = methodName;
        this.methodDesc = methodDesc;
    }

    /**
     * The prologue is emitted right after super.visitCode, so it precedes the method's own
     * instructions.
     */
    public void visitCode() {
        super.visitCode();

        // findClass prologue: registers this loader, then, synchronized on this, asks for a
        // reloadable class of the requested name and returns it if one is found.
        if (methodName.equals("findClass") && methodDesc.equals("(Ljava/lang/String;)Ljava/lang/Class;")) {
            mv.visitVarInsn(ALOAD, 0);
            // Register the class loader.
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.u")) : rebelClassLoaderClass),
                    "registerRebelClassLoader",
                    "(Ljava/net/URLClassLoader;)V");

            Label start = new Label();
            Label end = new Label();
            Label handler = new Label();
            // Catch-any entries (null type) follow javac's synchronized layout: the body, the
            // release path and the handler itself all route to handler, which releases the monitor
            // and rethrows.
            mv.visitTryCatchBlock(start, end, handler, null);

            Label isOurAlready = new Label();
            Label contRegular = new Label();
            mv.visitTryCatchBlock(isOurAlready, contRegular, handler, null);

            Label exitAbnormally = new Label();
            mv.visitTryCatchBlock(handler, exitAbnormally, handler, null);

            // Keeps a copy of this in slot 2, the first slot past this and the name argument, for
            // the MONITOREXIT calls; the other copy is consumed by MONITORENTER.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitInsn(DUP);
            mv.visitVarInsn(ASTORE, 2);
            mv.visitInsn(MONITORENTER);
            mv.visitLabel(start);

            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.u")) : rebelClassLoaderClass),
                    "isRebelClassLoader",
                    "(Ljava/lang/ClassLoader;)Z");
            // A false isRebelClassLoader result jumps to isOurAlready, which releases the monitor
            // and continues into the original body.
            mv.visitJumpInsn(IFEQ, isOurAlready);

            // Calls getRebelClassLoader(this), then getRebelRuntime on the result, then
            // loadReloadableClass(name), leaving a Class or null.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.u")) : rebelClassLoaderClass),
                    "getRebelClassLoader",
                    "(Ljava/lang/ClassLoader;)" +
                            DescriptorUtil.getDescriptor(rebelRuntimeClass == null ? (rebelRuntimeClass = loadClass("com.talnolio.javarebel.gP")) : rebelRuntimeClass));
            // reloader.loadReloadableClass();
            mv.visitMethodInsn(INVOKEINTERFACE,
                    DescriptorUtil.getInternalName(rebelRuntimeClass == null ? (rebelRuntimeClass = loadClass("com.talnolio.javarebel.gP")) : rebelRuntimeClass),
                    "getRebelRuntime",
                    "()" +
                            DescriptorUtil.getDescriptor(reloaderClass == null ? (reloaderClass = loadClass("com.talnolio.javarebel.fQ")) : reloaderClass));
            mv.visitVarInsn(ALOAD, 1);
            mv.visitMethodInsn(INVOKEVIRTUAL,
                    DescriptorUtil.getInternalName(reloaderClass == null ? (reloaderClass = loadClass("com.talnolio.javarebel.fQ")) : reloaderClass),
                    "loadReloadableClass",
                    "(Ljava/lang/String;)Ljava/lang/Class;");
            // The result goes to slot 3; null takes the same exit as a false check, so the
            // original lookup runs.
            mv.visitVarInsn(ASTORE, 3);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitJumpInsn(IFNULL, isOurAlready);

            // The class is pushed before the monitor is released, so MONITOREXIT is inside the
            // protected range and ARETURN after end is not.
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(end);
            mv.visitInsn(ARETURN);

            mv.visitLabel(isOurAlready);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(contRegular);

            Label cont = new Label();
            mv.visitJumpInsn(GOTO, cont);

            // On entry the thrown value is on the stack; the monitor is pushed and released above
            // it, leaving the throwable for ATHROW.
            mv.visitLabel(handler);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(MONITOREXIT);
            mv.visitLabel(exitAbnormally);
            mv.visitInsn(ATHROW);
            mv.visitLabel(cont);
        }

        // findResource prologue, without a monitor: if the Integration from
        // IntegrationFactory.getInstance reports this loader's name as replaced, its findResource
        // URL is returned.
        if (methodName.equals("findResource") && methodDesc.equals("(Ljava/lang/String;)Ljava/net/URL;")) {
            Label isNotReplaced = new Label();
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory")) : integrationFactoryClass),
                    "getInstance",
                    "()" + DescriptorUtil.getDescriptor(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass));
            // Slot 3 keeps the Integration so the second call reuses it.
            mv.visitVarInsn(ASTORE, 3);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            // integration.isResourceReplaced(this, name)
            mv.visitMethodInsn(INVOKEINTERFACE,
                    DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass),
                    "isResourceReplaced",
                    "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z");
            mv.visitJumpInsn(IFEQ, isNotReplaced);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            // integration.findResource( obj, name );
            mv.visitMethodInsn(INVOKEINTERFACE,
                    DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass),
                    "findResource",
                    "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/net/URL;");
            mv.visitInsn(ARETURN);
            mv.visitLabel(isNotReplaced);
        }

        // findResources prologue: first registers this loader as findClass does, then the same
        // check as findResource, returning an Enumeration.
        if (methodName.equals("findResources") && methodDesc.equals("(Ljava/lang/String;)Ljava/util/Enumeration;")) {
            // Register the class loader.
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(rebelClassLoaderClass == null ? (rebelClassLoaderClass = loadClass("com.talnolio.javarebel.u")) : rebelClassLoaderClass),
                    "registerRebelClassLoader",
                    "(Ljava/net/URLClassLoader;)V");

            Label isNotReplaced = new Label();
            mv.visitMethodInsn(INVOKESTATIC,
                    DescriptorUtil.getInternalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory")) : integrationFactoryClass),
                    "getInstance",
                    "()" + DescriptorUtil.getDescriptor(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass));
            mv.visitVarInsn(ASTORE, 3);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            // integration.isResourceReplaced(this, name)
            mv.visitMethodInsn(INVOKEINTERFACE,
                    DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass),
                    "isResourceReplaced",
                    "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z");
            mv.visitJumpInsn(IFEQ, isNotReplaced);
            mv.visitVarInsn(ALOAD, 3);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitVarInsn(ALOAD, 1);
            // integration.findResources( obj, name );
            mv.visitMethodInsn(INVOKEINTERFACE,
                    DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass),
                    "findResources",
                    "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/util/Enumeration;");
            mv.visitInsn(ARETURN);
            mv.visitLabel(isNotReplaced);
        }
    }

    /**
     * Loads class by name.
     *
     * @param name Class name to load.
     * @return Loaded class.
     */
    static Class loadClass(String name) {
        // One-argument Class.forName resolves through this adapter's defining loader; a missing
        // class becomes an unchecked NoClassDefFoundError.
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
