/*
 * Supplies the GenericClassLoader rewrite for the WebLogic installer by wrapping the target
 * ClassWriter in ClassLoaderAdapter3.
 */
package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassLoaderAdapter3;
import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;

final class GenericLoaderAdapterFactory implements WeblogicAdapterFactory {
    public final ClassVisitor createAdapter(ClassWriter classSource) {
        return new ClassLoaderAdapter3(classSource);
    }
}
