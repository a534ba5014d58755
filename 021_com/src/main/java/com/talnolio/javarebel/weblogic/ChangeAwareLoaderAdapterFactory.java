/*
 * Wraps the writer in UpToDateClassAdapter, so the rewritten ChangeAwareClassLoader's upToDate
 * method always returns true.
 */
package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;

final class ChangeAwareLoaderAdapterFactory implements WeblogicAdapterFactory {
    public final ClassVisitor createAdapter(ClassWriter classSource) {
        return new UpToDateClassAdapter(classSource);
    }
}
