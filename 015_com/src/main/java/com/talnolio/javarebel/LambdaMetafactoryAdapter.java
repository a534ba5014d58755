/*
 * Class visitor for the lambda metafactory. It wraps the constructor in LambdaClassNameAdapter
 * and, below Java 15, spinInnerClass or generateInnerClass in AnonymousClassAdapter; every other
 * method passes through unchanged.
 */
package com.talnolio.javarebel;

public class LambdaMetafactoryAdapter extends ApiClassVisitor {
    public LambdaMetafactoryAdapter(ClassBuilder cv) { super(cv); }

    @Override
    public MethodBuilder visitMethod(int access, String name, String desc, String sig, String[] exceps) {
        MethodBuilder mv = super.visitMethod(access, name, desc, sig, exceps);

        if (name.equals("<init>")) {
            return new LambdaClassNameAdapter(this, mv);
        }
        if (RebelFlags.getJavaVersion() < 15 && (
                name.equals("spinInnerClass") ||
                        name.equals("generateInnerClass"))) {
            return new AnonymousClassAdapter(this, mv);
        }

        return mv;
    }
}
