/*
 * Replaces the bodies of toString, hashCode and equals, matched by exact name and descriptor, with
 * a static call to a helper class that receives the receiver (and the argument for equals) and
 * returns its result. Every other method is handed, with its name, descriptor and the class
 * metadata, to MethodInvocationRewriter. The helper class is looked up once by name and cached in
 * a static field.
 */
package com.talnolio.javarebel;

/**
 * ClassVisitor that replaces toString, hashCode and equals of java.lang.reflect.Method with calls to the method helper
 * and rewrites the remaining methods.
 */
public class MethodOverrideAdapter extends ClassAdapter implements Opcodes {

    public MethodOverrideAdapter(ClassVisitor cv, ClassMetadata classInfo) {
        super(cv);
        this.classInfo = classInfo;
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mw = super.visitMethod(access, name, desc, signature, exceptions);
        // The new body is written straight to the output visitor: load this, invoke the static
        // helper, and return the String it gives back.
        if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
            mw.visitCode();
            mw.visitVarInsn(25, 0);
            mw.visitMethodInsn(
                184,
                TypeDescriptor.getInternalName(methodHelperClass == null ? methodHelperClass = classForName("com.talnolio.javarebel.ys")
                    : methodHelperClass), "toString", "(Ljava/lang/reflect/Method;)Ljava/lang/String;");
            mw.visitInsn(176);
            mw.visitMaxs(0, 0);
            mw.visitEnd();
            // Returning null means no visitor receives the original instructions, so only the
            // delegation body above is kept.
            return null;
        } else if (name.equals("hashCode") && desc.equals("()I")) {
            mw.visitCode();
            mw.visitVarInsn(25, 0);
            mw.visitMethodInsn(
                184,
                TypeDescriptor.getInternalName(methodHelperClass == null ? methodHelperClass = classForName("com.talnolio.javarebel.ys")
                    : methodHelperClass), "hashCode", "(Ljava/lang/reflect/Method;)I");
            mw.visitInsn(172);
            mw.visitMaxs(0, 0);
            mw.visitEnd();
            return null;
        } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
            mw.visitCode();
            mw.visitVarInsn(25, 0);
            // Loads this and the compared object as the helper's two arguments; the boolean result
            // is returned as an int.
            mw.visitVarInsn(25, 1);
            mw.visitMethodInsn(
                184,
                TypeDescriptor.getInternalName(methodHelperClass == null ? methodHelperClass = classForName("com.talnolio.javarebel.ys")
                    : methodHelperClass), "equals", "(Ljava/lang/reflect/Method;Ljava/lang/Object;)Z");
            mw.visitInsn(172);
            mw.visitMaxs(0, 0);
            mw.visitEnd();
            return null;
        }
        return new MethodInvocationRewriter(mw, name, desc, classInfo);
    }

    private final ClassMetadata classInfo;

    static Class methodHelperClass;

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
