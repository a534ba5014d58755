/*
 * Class visitor that records the class header in visit and serves it through ClassDescriptor,
 * while routing each method to a rewriter chosen by its name. Native and abstract methods pass
 * untouched. _jr$ig$ and _jr$ip$ methods are buffered by HookInliningMethod with this adapter as
 * their descriptor, and _jr$xHas and _jr$xSCr get generated bodies. Constructors go through
 * ConstructorAdapter, and other methods except <clinit> through MethodBodyAdapter. The descriptor
 * getters depend on visit having run, since superName, version and access are set only there.
 */
package com.talnolio.javarebel;

public class ReloadableClassAdapter extends ApiClassVisitor implements ClassDescriptor {

    private final String className;
    private final ClassContext classNode;
    private String superName;
    private boolean reloadable;
    private int version;
    /**
     * These are the class access flags from visit, separate from the per-method access parameter
     * of visitMethod.
     */
    private int access;

    public ReloadableClassAdapter(ClassBuilder cv, String className, ClassContext classNode, boolean reloadable) {
        super(cv);
        this.className = className;
        this.classNode = classNode;
        this.reloadable = reloadable;
    }

    @Override
    public void visit(int version, int access, String name, String sig, String superName, String[] ifaces) {
        super.visit(version, access, name, sig, superName, ifaces);
        this.superName = superName;
        this.version = version;
        this.access = access;
    }

    @Override
    public MethodBuilder visitMethod(int access, String name, String desc, String sig, String[] exceps) {
        // The writer's visitor is fetched first, so each wrapper forwards to it.
        MethodBuilder writer = super.visitMethod(access, name, desc, sig, exceps);
        // 1024: abstract
        if (AccessFlags.isNative(access) || AccessFlags.has(access, 1024)) {
            // Native and abstract methods have no code to rewrite, so no wrapper is added.
            return writer;
        }
        if (name.startsWith("_jr$")) {
            if (name.startsWith("_jr$ig$")) {
                // false selects a static hook call and true an instance hook that passes this.
                writer = new HookInliningMethod(writer, this, false, access, name, desc, sig, exceps);
            } else if (name.startsWith("_jr$ip$")) {
                writer = new HookInliningMethod(writer, this, true, access, name, desc, sig, exceps);
            } else if (name.equals("_jr$xHas")) {
                // The emitters return null so the original body is not visited and the generated
                // one replaces it.
                return emitHasFlag(writer);
            } else if (name.equals("_jr$xSCr")) {
                return emitSnapshotRestore(writer);
            }
        } else if (name.equals("<init>")) {
            writer = new ConstructorAdapter(writer, className, superName, access, name, desc, sig, exceps);
        } else if (!name.equals("<clinit>")) {
            writer = new MethodBodyAdapter(writer, this, access, name, desc, sig, exceps);
        }
        return writer;
    }

    private MethodBuilder emitHasFlag(MethodBuilder mv) {
        mv.visitCode();
        HookCodegen.emitHasFlag(mv, className, this);
        mv.visitEnd();
        return null;
    }

    private MethodBuilder emitSnapshotRestore(MethodBuilder mv) {
        mv.visitCode();
        HookCodegen.emitSnapshotRestore(mv, className, this);
        mv.visitEnd();
        return null;
    }

    @Override
    public String getClassName() { return className; }

    @Override
    public String getSuperName() {
        return superName;
    }

    @Override
    public CompanionSettings getCompanionSettings() {
        return classNode.getCompanionSettings();
    }

    @Override
    public boolean isCompanion() {
        return false;
    }

    @Override
    public String getOriginalName() { return className; }

    @Override
    public boolean isReloadable() { return reloadable; }

    @Override
    public int getVersion() { return version; }

    @Override
    public boolean isInterface() {
        return AccessFlags.isInterface(access);
    }

    @Override
    public boolean isEnum() {
        // 16384: enum
        return AccessFlags.has(access, 16384);
    }

    @Override
    public boolean isAnnotation() {
        return AccessFlags.isAnnotation(access);
    }

    /**
     * Patching is not skipped here, unlike in HiddenClassInfoAdapter.
     */
    @Override
    public boolean skipsPatching() {
        return false;
    }

    @Override
    public boolean isProxy() {
        return false;
    }
}
