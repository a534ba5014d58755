/*
 * Adds a computed serial version hash to a class as two static final synthetic long fields,
 * _jr$$SID and serialVersionUID, which hold the same value. The SHA-1 for the hash comes from the
 * provider in ClassTransformer.bouncyCastleProvider.
 */
package com.talnolio.javarebel;

import java.security.MessageDigest;

class SerialIdInjector extends SerialVersionUIDAdder {

    final ClassTransformer fTransformer;

    public SerialIdInjector(ClassTransformer transformer, ClassVisitor cv) {
        super(cv);
        fTransformer = transformer;
    }

    @Override
    protected byte[] sha1(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-1",
                    ClassTransformer.bouncyCastleProvider).digest(bytes);
        } catch (Exception e) {
            // Any lookup or digest failure becomes an UnsupportedOperationException carrying only
            // the original exception's text.
            throw new UnsupportedOperationException(e.toString());
        }
    }

    @Override
    protected void addSVUID(long hash) {
        // 4120: static final synthetic
        FieldVisitor fieldVisitor = super.visitField(4120, "_jr$$SID", "J", null, hash);
        if (fieldVisitor != null)
            fieldVisitor.visitEnd();
        fieldVisitor = super.visitField(4120, "serialVersionUID", "J", null, hash);
        if (fieldVisitor != null)
            fieldVisitor.visitEnd();
    }
}
