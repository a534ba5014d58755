package com.talnolio.javarebel.tomcat;

import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.ClassVisitor;

/**
 * Creates the visitor that rewrites one loader class into the given ClassSource.
 */
interface ClassAdapterFactory {
    ClassVisitor createAdapter(ClassSource classSource);
}
