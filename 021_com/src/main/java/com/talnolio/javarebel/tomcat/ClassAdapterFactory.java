package com.talnolio.javarebel.tomcat;

import com.talnolio.javarebel.ClassWriter;
import com.talnolio.javarebel.ClassVisitor;

/**
 * Creates the visitor that rewrites one loader class into the given ClassWriter.
 */
interface ClassAdapterFactory {
    ClassVisitor createAdapter(ClassWriter classSource);
}
