package org.zeroturnaround.javarebel.classmate;

/**
 * A ClassMate type cache key that tells whether its cached type depends on a class.
 */
public interface JrResolvedTypeKey {

    /**
     * @return true if the key's erased type or one of its type parameters is the class or a
     *         subtype of it
     */
    boolean jrRefersTo(Class<?> klass);
}
