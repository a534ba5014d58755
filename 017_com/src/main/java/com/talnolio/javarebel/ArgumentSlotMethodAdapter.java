/*
 * Wraps each method whose argument slots number more than zero in a LocalTrackingAdapter, so that
 * the debug entries for those slots get rewritten.
 */
package com.talnolio.javarebel;

public class ArgumentSlotMethodAdapter extends ClassAdapter implements Opcodes {

    public ArgumentSlotMethodAdapter(ClassVisitor cv) {
        super(cv);
    }

    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
        // Slot count is the argument count plus one for this on instance methods; for example,
        // static ()V gives 0 and the visitor is returned unwrapped.
        int locals = TypeDescriptor.getArgumentTypes(desc).length;
        if ((access & ACC_STATIC) == 0) {
            locals++;
        }
        if (locals > 0) {
            return new LocalTrackingAdapter(mv, locals);
        }
        return mv;
    }

}
