/*
 * Deferred callback that stores a method header and, when accepted, emits the owner's buffered
 * static field assignments into the given visitor through the owner's static accessor.
 */
package com.talnolio.javarebel;

class ClinitEmitCallback implements VisitorCallback {

    final int access;

    final String methodName;

    final String descriptor;

    final StaticInitInjectAdapter owner;

    ClinitEmitCallback(StaticInitInjectAdapter owner, int access, String methodName, String descriptor) {
        this.owner = owner;
        this.access = access;
        this.methodName = methodName;
        this.descriptor = descriptor;
    }

    public void accept(MethodVisitor mv) {
        StaticInitInjectAdapter.accessEmitStaticInitializers(owner, mv, access, methodName, descriptor);
    }
}
