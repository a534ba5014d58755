package com.talnolio.jrebelbase.facade;

/**
 * Gives access to the meta data of a class.
 */
public class MetaFacade {
    
    public static com.talnolio.jrebelbase.meta.ClassMeta getMeta(Class<?> clazz) {
        // This is the same result as ClassMeta.forClass.
        return com.talnolio.jrebelbase.meta.ClassMeta.forClass(clazz);
    }
}
