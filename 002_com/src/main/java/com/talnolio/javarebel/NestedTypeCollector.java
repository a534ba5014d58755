/*
 * Reads the InnerClasses entries of a class being reloaded and loads related types through the
 * given loader. It loads the enclosing class when an entry describes the root class itself, and
 * each inner type named with the nested prefix. Names it loads are added to the shared visited
 * set.
 */
package com.talnolio.javarebel;

import java.util.Set;

class NestedTypeCollector extends DelegatingClassVisitor {

    final String rootName;
    final Set visited;
    final ClassLoader loader;
    final String nestedPrefix;

    NestedTypeCollector(ClassVisitor cv, String rootName, Set visited, ClassLoader loader, String nestedPrefix) {
        super(cv);

        this.rootName = rootName;
        this.visited = visited;
        this.loader = loader;
        this.nestedPrefix = nestedPrefix;
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
        if (outerName != null) {
            // Example: for root a/Outer$In with outerName a/Outer, the entry names the root, so
            // a/Outer is loaded once; if visited.add returns false, the load is skipped.
            if (rootName.equals(name) && rootName.startsWith(outerName) && visited.add(outerName)) {
                ClassLoadingHooks.loadClass(loader, outerName.replace('/', '.'));
            }
        }
        // An inner class that starts with the nested prefix is loaded once. visited blocks
        // repeats, and boot and registry names are skipped.
        if (name != null) {
            if (name.startsWith(nestedPrefix) && !visited.contains(name)) {
                if (!(BootstrapFilter.isJavaBootClass(name) || ThreadNameRegistry.isRegistered(name))) {
                    visited.add(name);
                    ClassLoadingHooks.loadClass(loader, name.replace('/', '.'));
                }
            }
        }
    }

}
