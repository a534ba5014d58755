/*
 * Abstract view of a type through its name, superclass and interfaces, with subtype tests that
 * compare names rather than identities. implementsType checks each class up the superclass chain,
 * including interfaces of interfaces; extendsType walks the superclass chain; isAssignableFrom
 * combines the two.
 */
package com.talnolio.javarebel;

abstract class TypeNode2 {

    abstract TypeNode2 getSuper();

    abstract boolean isInterface();

    abstract String getName();

    abstract TypeNode2[] getInterfaces();

    boolean implementsType(TypeNode2 iface) {
        TypeNode2 base = this;
        while (base != null) {
            TypeNode2[] interfaces = base.getInterfaces();
            for (int i = 0; i < interfaces.length; ++i) {
                TypeNode2 implIface = interfaces[i];
                // Matches on name directly or through the interface's own superinterfaces.
                if (implIface.getName().equals(iface.getName()) || implIface.implementsType(iface))
                    return true;
            }
            base = base.getSuper();
        }
        return false;
    }

    boolean extendsType(TypeNode2 superType) {
        TypeNode2 base = this;
        while (base != null) {
            // Only strict ancestors match; a type never extends itself unless the same object is
            // passed to isAssignableFrom.
            if (base.getSuper() != null && base.getSuper().getName().equals(superType.getName()))
                return true;
            base = base.getSuper();
        }
        return false;
    }

    boolean isAssignableFrom(TypeNode2 type) {
        if (this == type)
            return true;
        if (type.extendsType(this))
            return true;
        // An interface is assignable from types that implement it. java.lang.Object is assignable
        // from interfaces, which have no superclass to reach it through.
        return isInterface() && type.implementsType(this)
                || type.isInterface() && "java.lang.Object".equals(getName());
    }
}
