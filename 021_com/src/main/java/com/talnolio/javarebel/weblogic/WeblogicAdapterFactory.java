package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;

/**
 * Creates the visitor that rewrites one WebLogic loader class into the given ClassWriter.
 */
interface WeblogicAdapterFactory {
    ClassVisitor createAdapter(ClassWriter classSource);
}
