/*
 * Class visitor that records the class name in visit. For each synchronized method it removes the
 * synchronized flag and wraps the downstream method visitor in a ReturnInjectingMethodAdapter,
 * given that name and the static flag. visit must run before visitMethod for owner to be set.
 */
package com.talnolio.javarebel;

public class OwnerTrackingAdapter
    extends ClassAdapter
    implements Opcodes
{

    public OwnerTrackingAdapter(ClassVisitor next)
    {
        super(next);
    }

    public void visit(int version, int access, String name, String signature, String superName, String interfaces[])
    {
        owner = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, 
            String exceptions[])
    {
        if((access & 0x20) != 0)
        {
            // 0x20 is ACC_SYNCHRONIZED: the flag is cleared and the method visitor wrapped
            access ^= 0x20;
            MethodVisitor next = super.visitMethod(access, name, desc, signature, exceptions);
            // 8 is ACC_STATIC; the XOR above touches only 0x20, so this bit is unchanged.
            boolean isStatic = (access & 8) != 0;
            return new ReturnInjectingMethodAdapter(next, owner, isStatic);
        } else
        {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }
    }

    private String owner;
}
