package com.talnolio.javarebel;

import java.util.Set;

/**
 * Loads the nested types of rootName referenced in its bytecode, using the shared visited set so
 * each is loaded once.
 */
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
    public void visitReference(String parentName, String methodName, String signature, int parameterCount) {
        if (methodName != null) {
            if (rootName.equals(parentName) && rootName.startsWith(methodName) && visited.add(methodName)) {
                ClassLoadingHooks.loadClass(loader, methodName.replace('/', '.'));
            }
        }
        // A referenced owner that starts with the nested prefix is loaded once. visited blocks
        // repeats, and boot and registry names are skipped.
        if (parentName != null) {
            if (parentName.startsWith(nestedPrefix) && !visited.contains(parentName)) {
                if (!(BootstrapFilter.isJavaBootClass(parentName) || ThreadStringRegistry.containsEntry(parentName))) {
                    visited.add(parentName);
                    ClassLoadingHooks.loadClass(loader, parentName.replace('/', '.'));
                }
            }
        }
    }

}
