/*
 * Rewrites only the first invokespecial of the no-argument Object constructor, and only when the
 * declared superclass is Object or one of the two base classes. That call is retargeted to the
 * base class chosen by isSpecial. NEW instructions are not counted; the first matching call is
 * taken as the super call.
 */
package com.talnolio.javarebel;

/**
 * This visitor instruments constructors to call
 * the fake constructor instead of Object.
 */
public class SuperInitFixVisitor extends ExitInsnAdapter {

    private final AbstractClassInfo classInfo;
    /**
     * After one rewrite, every later call passes through unchanged.
     */
    private boolean superInitRewritten = false;

    public SuperInitFixVisitor(MethodVisitor delegate, AbstractClassInfo ci) {
        super(delegate);
        this.classInfo = ci;
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
        if (!superInitRewritten &&
          ((classInfo.getSuperName().equals(KnownNames.OBJECT_INTERNAL)) ||
           (classInfo.getSuperName().equals(KnownNames.VERSIONED_OBJECT_INTERNAL)) ||
           (classInfo.getSuperName().equals(KnownNames.RELOADABLE_OBJECT_INTERNAL)))) {

            // 183: invokespecial of the no-arg Object constructor
            if (opcode == 183 && desc.equals("()V") && name.equals("<init>") && !owner.equals(classInfo.getClassName())
                    && owner.equals(KnownNames.OBJECT_INTERNAL)) {
                owner = classInfo.isSpecial ?
                        KnownNames.VERSIONED_OBJECT_INTERNAL :
                        KnownNames.RELOADABLE_OBJECT_INTERNAL
                        ;
                superInitRewritten = true;
            }
        }
        super.visitMethodInsn(opcode, owner, name, desc, itf);
    }
}
