/*
 * Retargets the first no-argument INVOKESPECIAL of Object's constructor, in a class whose
 * superclass is Object or one of the two runtime base types. The target becomes rebelTypeName for
 * special classes and metaBaseObjectName otherwise. MethodCallRedirector then rewrites the call as
 * usual.
 */
package com.talnolio.javarebel;

public class SuperConstructorRedirector extends MethodCallRedirector {

    /**
     * Only the first matching call is changed; later ones pass through untouched.
     */
    private boolean constructorRedirected = false;

    public SuperConstructorRedirector(MethodVisitor delegate, ReloadableClassVisitor2 context) {
        super(delegate, context);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (!constructorRedirected
                && (context.getSuperName().equals(ClassNameConstants.objectName)
                || context.getSuperName().equals(ClassNameConstants.rebelTypeName)
                || context.getSuperName().equals(ClassNameConstants.metaBaseObjectName))
                && opcode == 183
                && desc.equals("()V")
                && name.equals("<init>")
                && !owner.equals(context.getInternalName())
                && owner.equals(ClassNameConstants.objectName)) {
            owner = context.special ? ClassNameConstants.rebelTypeName : ClassNameConstants.metaBaseObjectName;
            constructorRedirected = true;
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }

}
