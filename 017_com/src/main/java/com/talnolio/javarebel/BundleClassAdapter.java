/*
 * Bytecode class visitor that wraps two specific methods in property-bundle method adapters and
 * passes every other method through unchanged.
 */
package com.talnolio.javarebel;

public class BundleClassAdapter extends ClassAdapter implements Opcodes {

    public BundleClassAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);

        // Matches loadBundle(ClassLoader, String, Locale) returning Object and
        // handleGetBundle(String, String, boolean, ClassLoader) returning ResourceBundle;
        // overloads with other descriptors are left alone.
        if (name.equals("loadBundle") && "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/Object;".equals(desc)) {
            return new PropertyBundleInitAdapter(mv);
        } else if (name.equals("handleGetBundle") && "(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/util/ResourceBundle;".equals(desc)) {
            return new PropertyBundleInitSuffixAdapter(mv);
        } else {
            return mv;
        }
    }
}
