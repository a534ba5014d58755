package com.talnolio.javarebel;

/**
 * Wrapper around <code>CodeEmitter</code> that
 * skips local variable entries whose end label
 * is not resolved.
 *
 */
class IllegalStateTolerantAdapter extends MethodAdapter implements Opcodes {

    public IllegalStateTolerantAdapter(MethodVisitor mv) {
        super(mv);
    }

    /**
     * Only the end label is checked. An unresolved start label is passed on unchanged.
     */
    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
        try {
            // An unresolved label throws IllegalStateException here;
            // such an entry is simply left out.
            end.getOffset();
        } catch (IllegalStateException e) {
            return;
        }
        // Reached only when the end label has an offset.
        super.visitLocalVariable(name, desc, signature, start, end, index);
    }

}
