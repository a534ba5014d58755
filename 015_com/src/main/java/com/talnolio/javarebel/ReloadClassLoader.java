package com.talnolio.javarebel;

/**
 * A TypeCache over the parent loader that also carries the change set the class is transformed
 * against.
 */
public class ReloadClassLoader extends TypeCache {

    private com.talnolio.reload.ClassVersion reloadContext;

    public ReloadClassLoader(ClassLoader parent, com.talnolio.reload.ClassVersion currVersion) {
        super(parent, false, false);
        this.reloadContext = currVersion;
    }

    public com.talnolio.reload.ClassVersion getReloadContext() {
        return reloadContext;
    }
}
