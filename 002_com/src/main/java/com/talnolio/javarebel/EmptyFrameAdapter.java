package com.talnolio.javarebel;

/**
 * A method visitor that drops all frame visits.
 */
class EmptyFrameAdapter extends DelegatingMethodVisitor{
    public EmptyFrameAdapter(MethodVisitor next) {
        super(next);
    }

    /**
     * Frames are discarded whatever their type or contents.
     */
    @Override
    public void visitFrame(int type, int nLocal, Object[] local, int nStack,
            Object[] stack) {
        // no-op
    }
}
