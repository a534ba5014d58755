/*
 * Abstract view of a class (name, superclass, interfaces) with type-relation checks. These compare
 * classes by name, walking superclass chains and, for interfaces, superinterfaces recursively.
 */
package com.talnolio.javarebel;

abstract class ClassInfo3 {

    abstract ClassInfo3 getSuperclass();
    abstract boolean    isInterface();
    abstract String     getName();
    abstract ClassInfo3[] getInterfaces();

    boolean implementsInterface(ClassInfo3 that) {
        for (ClassInfo3 target = this; target != null; target = target.getSuperclass()) {
            ClassInfo3[] interfaces = target.getInterfaces();
            for (int i = 0; i < interfaces.length; i++) {
                ClassInfo3 _interface = interfaces[i];
                if (_interface.getName().equals(that.getName())) {
                    return true;
                }
                if (_interface.implementsInterface(that)) {
                    return true;
                }
            }
        }
        return false;
    }

    boolean hasSuperclass(ClassInfo3 that) {
        for (ClassInfo3 target = this; target != null; target = target.getSuperclass()) {
            if (target.getSuperclass() != null && target.getSuperclass().getName().equals(that.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mind the direction: this returns true when that can be assigned to this. That holds when
     * this is the same object, a named superclass of that, an interface that implements, or
     * java.lang.Object while that is an interface.
     */
    boolean isAssignableTo(ClassInfo3 that) {
        // Same class
        if (this == that) {
            return true;
        }
        // Has superclass somewhere
        if (that.hasSuperclass(this)) {
            return true;
        }

        // Implements interface somewhere
        if (isInterface() && that.implementsInterface(this)) {
            return true;
        }

        // Interface comparison (even unrelated)
        if (that.isInterface() && "java.lang.Object".equals(getName())) {
            return true;
        }
        return false;
    }
}
