/*
 * Accepts only FileClassResource instances whose URL path ends in ".class"; any other resource,
 * including null, is rejected.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.support.FileClassResource;

final class FileClassFilter implements ClassFilter {
    public boolean matches(ClassLoader cl, String name, Resource cr) {
        if (!(cr instanceof FileClassResource))
            return false;
        if (!cr.toURL().getPath().endsWith(".class"))
            return false;

        return true;
    }
}
