package com.talnolio.javarebel;

/**
 * Converts all &lt;syncrhonized&gt; methods to their equvalents that
 * wrap them in <code>MONITORENTER/MONITOREXIT</code> blocks.
 *
 */
public class AccessFlagAdapter extends ClassAdapter implements Opcodes {

    /**
     * Set in visit. SynchronizedMethodAdapter2 uses it as the lock owner for static methods.
     */
    private String className;

    public AccessFlagAdapter(ClassVisitor cv) {
        super(cv);
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        this.className = name;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if ((access & 0x20 /* ACC_SYNCHRONIZED */) != 0) {
            // The flag is cleared so explicit monitor instructions replace the implicit lock, not
            // add to it.
            access ^= 0x20;
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            if (mv == null) {
                // A dropped method needs no wrapping.
                return null;
            }
            // Static detection is unaffected by clearing 0x20.
            return new SynchronizedMethodAdapter2(mv, className, desc, (access & 8 /* ACC_STATIC */) != 0);
        } else {
            return super.visitMethod(access, name, desc, signature, exceptions);
        }
    }

}
