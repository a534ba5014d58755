/*
 * Routes each visited method to a rewriter: ordinary methods get a reload check on entry,
 * constructors get an attach call before returning, and the static initializer is left unchanged.
 */
package com.talnolio.javarebel;

/**
 * Class adapter for ListResourceBundle classes.
 *
 * Regular methods get a reload check, constructors get the bundle attached before returning.
 */
public class ClassAdapterRouter extends ClassAdapter implements Opcodes {

    public ClassAdapterRouter(ClassVisitor cv) {
        super(cv);
    }

    static Class bundleClass;

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Only constructors and the static initializer have names that start with "<".
        if (!name.startsWith("<")) {
            return new ReloadCheckVisitor(mv);
        }
        if ("<init>".equals(name)) {
            return new ConstructorBundleAttacher(mv);
        }
        return mv;
    }

    /**
     * Wraps the checked lookup failure in NoClassDefFoundError, keeping it as the cause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError();
            ncdfe.initCause(e);
            throw ncdfe;
        }
    }
}
