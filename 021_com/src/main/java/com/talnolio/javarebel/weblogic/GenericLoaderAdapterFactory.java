package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassLoaderAdapter3;
import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.ClassVisitor;

/**
 * GenericClassLoader gets the general ClassLoaderAdapter3 rewrite, unlike ChangeAwareClassLoader.
 */
final class GenericLoaderAdapterFactory implements WeblogicAdapterFactory {
    public final ClassVisitor createAdapter(ClassSource classSource) {
        return new ClassLoaderAdapter3(classSource);
    }
}
