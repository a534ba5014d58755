package com.talnolio.javarebel.tomcat;

import com.talnolio.javarebel.ClassLoaderAdapter3;
import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.ClassVisitor;

/**
 * StandardClassLoader is rewritten with ClassLoaderAdapter3, the same adapter the webapp loader
 * gets.
 */
final class StandardLoaderAdapterFactory implements ClassAdapterFactory {
    public final ClassVisitor createAdapter(ClassSource classSource) {
        return new ClassLoaderAdapter3(classSource);
    }
}
