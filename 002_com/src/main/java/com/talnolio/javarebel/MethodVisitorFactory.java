package com.talnolio.javarebel;

/**
 * Class visitor that wraps every method visitor in an EmptyFrameAdapter.
 */
public class MethodVisitorFactory extends DelegatingClassVisitor {
    public MethodVisitorFactory(ClassVisitor writer) {
        super(writer);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name,
            String descriptor, String signature, String[] exceptions) {
        // Every method is wrapped, so no frame visit passes to the writer through this visitor.
        return new EmptyFrameAdapter(super.visitMethod(access, name,
                descriptor, signature, exceptions));
    }
}
