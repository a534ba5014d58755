package com.talnolio.javarebel.weblogic;

import com.talnolio.javarebel.ClassSource;
import com.talnolio.javarebel.ClassVisitor;

/**
 * Creates the visitor that rewrites one WebLogic loader class into the given ClassSource.
 */
interface WeblogicAdapterFactory {
    ClassVisitor createAdapter(ClassSource classSource);
}
