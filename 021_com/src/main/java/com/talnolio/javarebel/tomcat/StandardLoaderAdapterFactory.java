/*
 * Supplies the StandardClassLoader rewrite for the Tomcat installer by wrapping the target
 * ClassWriter in a ClassLoaderAdapter3.
 */
package com.talnolio.javarebel.tomcat;

import com.talnolio.javarebel.ClassLoaderAdapter3;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;

final class StandardLoaderAdapterFactory implements ClassAdapterFactory {
    public final ClassVisitor createAdapter(ClassWriter classSource) {
        return new ClassLoaderAdapter3(classSource);
    }
}
