/*
 * Wraps the method visitors of one class so that a method body goes through an ArrayFrameFixer
 * unless the method is native, has flag bit 1024 set, or the config reports an anonymous class.
 * The constructor takes the class filter from the config and builds one TypeHierarchyResolver on
 * its loader, and every wrapped method of the class shares it.
 */
package com.talnolio.javarebel;

public final class AccessorClassVisitor
        extends DelegatingClassVisitor {
    private final String className;
    private final TypeHierarchyResolver accessorRegistry;
    private final TypeCache classFilter;
    private final ExtendedClassVisitor rebelConfig;

    public AccessorClassVisitor(ClassVisitor classVisitor, String className, ExtendedClassVisitor config) {
        super(classVisitor);
        this.className = className;
        this.rebelConfig = config;
        this.classFilter = this.rebelConfig.getClassFilter();
        this.accessorRegistry = new TypeHierarchyResolver(this.classFilter.getLoader());
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor emitter = super.visitMethod(access, name, desc, signature, exceptions);
        // With no visitor from the delegate chain there is nothing to wrap.
        if (emitter == null) return null;

        if (AccessFlags.isNative(access) || AccessFlags.hasFlag(access, 1024) || this.rebelConfig.isAnonymousClass())
            return emitter;

        return new ArrayFrameFixer(emitter, this.className, access, name, desc, this.accessorRegistry, this.classFilter, this.rebelConfig);
    }
}
