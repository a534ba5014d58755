/*
 * Class visitor that rewrites selected methods: checkCerts gets a body that returns at once,
 * defineClass taking a byte array goes to DefineClassVisitor, defineClass taking a ByteBuffer goes
 * to ByteBufferIsDirectVisitor, and a method ending in checkPackageSigners with the (String,
 * String, Certificate[]) descriptor goes to CheckPackageSignersVisitor; all others pass through.
 */
package com.talnolio.javarebel;

public class SecureClassLoaderVisitor extends ClassAdapter implements Opcodes {

    public SecureClassLoaderVisitor(ClassVisitor cv) {
        super(cv);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (name.equals("checkCerts")) {
            MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
            mv.visitCode();
            mv.visitInsn(177); // return
            mv.visitMaxs(0, 0);
            mv.visitEnd();
            // Returning null drops the original checkCerts bytecode, leaving the single RETURN
            // emitted above as the whole body.
            return null;
        } else if (name.equals("defineClass")) {
            if (desc.equals("(Ljava/lang/String;[BIILjava/security/ProtectionDomain;)Ljava/lang/Class;")) {
                return new DefineClassVisitor(super.visitMethod(access, name, desc, signature, exceptions), name, desc);
            } else if (desc.equals("(Ljava/lang/String;Ljava/nio/ByteBuffer;Ljava/security/ProtectionDomain;)Ljava/lang/Class;")) {
                return new ByteBufferIsDirectVisitor(super.visitMethod(access, name, desc, signature, exceptions));
            }
        } else if (name.endsWith("checkPackageSigners") && desc.equals("(Ljava/lang/String;Ljava/lang/String;[Ljava/security/cert/Certificate;)V")) {
            return new CheckPackageSignersVisitor(this, super.visitMethod(access, name, desc, signature, exceptions));
        }
        // A defineClass with any other descriptor also reaches this line and is forwarded
        // unchanged.
        return super.visitMethod(access, name, desc, signature, exceptions);
    }

}
