/*
 * Visits an outer class once to gather what reloading needs. Each field goes into a MemberTable,
 * and static fields are also recorded on the class's ReloadModule when the loader's group and that
 * module can be found. Anonymous inner classes are scanned through an InnerClassFinder. In
 * visitEnd the inner-class references either become the group's rename set for the class or, when
 * collectDeferred is set, are added to the caller's collected set; the MemberTable is then
 * registered as the class binding.
 */
package com.talnolio.javarebel;

import java.util.Set;

final class InnerClassCollector extends ClassAdapter{

    private final InnerClassFinder fInnerClassFinder;
    public boolean isInterface;
    private final MemberTable fieldRecorder;
    final String className;
    final byte[] classBytes;
    final ClassLoader loader;
    final boolean collectDeferred;
    final Set collected;

    InnerClassCollector(ClassVisitor cv, String className, byte[] b,
            ClassLoader loader, boolean collectDeferred, Set collected) {
        super(cv);
        this.className = className;
        this.classBytes = b;
        this.loader = loader;
        this.collectDeferred = collectDeferred;
        this.collected = collected;
        fInnerClassFinder = new InnerClassFinder(ReloadRegistry.stripMarker(className), b);
        fieldRecorder = new MemberTable();
    }

    @Override
    public void visit(int version, int access, String name, String signature,
            String superName, String[] interfaces) {

        // 512: interface
        this.isInterface = AccessFlags.hasFlag(access, 512);
    }

    @Override
    public void visitInnerClass(String name, String outerName,
            String innerName, int access) {
        // Only anonymous inner classes of a class that is not itself anonymous are scanned: for
        // outer a/B the entry a/B$1 is scanned, while for outer a/B$1 the entry a/B$1$1 is
        // skipped.
        if(InnerClassFinder.isAnonymousClassName(name) && !InnerClassFinder.isAnonymousClassName(ReloadRegistry.stripMarker(className))) {
            fInnerClassFinder.scanInnerClass(name, className, ReloadRegistry.getModule(loader));
        }
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc,
            String signature, java.lang.Object value) {

        fieldRecorder.addMember(name, desc, access, value);
        if(AccessFlags.isStatic(access)) {
            ReloadModuleGroup mg = ReloadRegistry.getModule(loader);
            if(mg != null) {
                ReloadModule m = mg.findModule(className);
                if(m!= null) {
                    m.recordField(className, name, desc);
                }
            }
        }
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public void visitEnd() {
        ReloadModuleGroup target = ReloadRegistry.getModule(loader);
        Set icInfo = fInnerClassFinder.getInnerClasses();
        if(!icInfo.isEmpty()) {
            // The local shadows the field, so the rename set is keyed by the marker-stripped name
            // while putClassBinding below uses the field's name as given.
            String className = ReloadRegistry.stripMarker(this.className);

            if(!collectDeferred) {
                target.putRenameSet(className, icInfo);
            }
            else {
                this.collected.addAll(icInfo);
            }
        }

        // register the recorded members of this class
        target.putClassBinding(className, fieldRecorder);
    }

}
