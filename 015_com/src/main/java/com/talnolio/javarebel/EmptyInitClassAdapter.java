/*
 * Variant of ClassInitMethodAdapter whose emitInitHook emits no instructions, leaving all other
 * work to the base class.
 */
package com.talnolio.javarebel;

public class EmptyInitClassAdapter extends ClassInitMethodAdapter {
    public EmptyInitClassAdapter(MethodVisitor mv, ClassDescriptor classInfo, int access, int index, String name, String symbolicName) {
        super(mv, classInfo, access, index, name, symbolicName);
    }

    @Override
    protected void emitInitHook() {
    }
}
