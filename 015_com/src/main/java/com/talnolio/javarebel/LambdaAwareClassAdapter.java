/*
 * ReloadableClassVisitor variant that sets lambdaAware, clears wrapByDefault and takes its reload
 * switch from the constructor. needsSuperRename always returns false, and every returned method
 * visitor is wrapped in a RenamingMethodAdapter that uses this class as its class info.
 */
package com.talnolio.javarebel;

public class LambdaAwareClassAdapter extends ReloadableClassVisitor {

    private final boolean reloadable;

    public LambdaAwareClassAdapter(ClassVisitor cv,
                                   TypeCache loader, String symbolicName, boolean reloadable) {
        super(cv, loader, symbolicName);
        this.reloadable = reloadable;
        lambdaAware = true;
        wrapByDefault = false;
    }

    @Override
    public MethodVisitor visitMethod(int mode, String name, String desc, String sig, String[] exceps) {
        MethodVisitor mv = super.visitMethod(mode, name, desc, sig, exceps);
        return new RenamingMethodAdapter(mv, this);
    }

    @Override
    protected boolean reloadEnabled() {
        return reloadable;
    }

    @Override
    protected boolean needsSuperRename(int flags, String name) {
        return false;
    }
}
