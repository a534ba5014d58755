/*
 * Routes each method to a rewriting adapter and describes the class being written to those
 * adapters through ClassDescriptor4. visit records the superclass, class-file version and access
 * flags that the getters report, so it has to run before visitMethod. Native and abstract methods
 * pass unchanged. _jr$ig$ and _jr$ip$ methods get field-write rewriting, and two _jr$ helpers get
 * generated bodies. Constructors get redirection and other methods get field-access rewriting,
 * while static initializers are left alone.
 */
package com.talnolio.javarebel;

public class ReloadClassAdapter2 extends DelegatingClassVisitor implements ClassDescriptor4 {

    private final String className;
    private final ClassChange classInfo;
    private String superName;
    private boolean reloadable;
    private int version;
    private int access;

    public ReloadClassAdapter2(ClassVisitor next, String className, ClassChange classInfo, boolean reloadable) {
        super(next);
        this.className = className;
        this.classInfo = classInfo;
        this.reloadable = reloadable;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        this.superName = superName;
        this.version = version;
        this.access = access;
    }

    @Override
    public MethodVisitor visitMethod(int flags, String name, String desc, String signature, String[] exceptions) {
        MethodVisitor emitter = super.visitMethod(flags, name, desc, signature, exceptions);
        // 1024 is the class-file abstract flag; neither native nor abstract methods have code to
        // rewrite.
        if (AccessFlags.isNative(flags) || AccessFlags.hasFlag(flags, 1024)) {
            return emitter;
        }
        // A _jr$ name that matches none of the cases below is returned unwrapped.
        if (name.startsWith("_jr$")) {
            if (name.startsWith("_jr$ig$")) {
                // The boolean argument is false for _jr$ig$ methods and true for _jr$ip$ methods;
                // otherwise the two calls are the same.
                emitter = new FieldWriteAdapter(emitter, this, false, flags, name, desc, signature, exceptions);
            } else if (name.startsWith("_jr$ip$")) {
                emitter = new FieldWriteAdapter(emitter, this, true, flags, name, desc, signature, exceptions);
            } else if (name.equals("_jr$xHas")) {
                return emitHasCheck(emitter);
            } else if (name.equals("_jr$xSCr")) {
                return emitSetCheck(emitter);
            }
        } else if (name.equals("<init>")) {
            // The raw visitor is wrapped in a CodeEmitter first, so the constructor and field
            // adapters write through it.
            emitter = new ConstructorRedirectAdapter2(new CodeEmitter(emitter, flags, name, desc), className, superName, flags, name, desc, signature,
                    exceptions);
        } else if (!name.equals("<clinit>")) {
            emitter = new FieldAccessAdapter2(new CodeEmitter(emitter, flags, name, desc), this, flags, name, desc, signature, exceptions);
        }
        return emitter;
    }

    /**
     * Writes the whole _jr$xHas body through AccessorEmitter and returns null, so the method's
     * existing instructions are not visited.
     */
    private CodeEmitter emitHasCheck(MethodVisitor e) {
        e.visitCode();
        AccessorEmitter.emitStaticBody(e, className, this);
        e.visitEnd();
        return null;
    }

    /**
     * Writes the whole _jr$xSCr body through AccessorEmitter in the same way, returning null to
     * skip the existing instructions.
     */
    private CodeEmitter emitSetCheck(MethodVisitor e) {
        e.visitCode();
        AccessorEmitter.emitMethodBody(e, className, this);
        e.visitEnd();
        return null;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public String getSignature() {
        // Reports the superclass name recorded by visit, the same value that getSuperName returns.
        return superName;
    }

    @Override
    public MemberTable getOwnerInfo() {
        return classInfo.getFields();
    }

    @Override
    public String getSuperName() {
        return superName;
    }

    /**
     * Reports the reloadable flag given to the constructor.
     */
    @Override
    public boolean isPublic() {
        return reloadable;
    }

    @Override
    public int getClassVersion() {
        return version;
    }

    @Override
    public boolean isFinalClass() {
        return AccessFlags.isFinal(access);
    }

    @Override
    public boolean isEnumType() {
        // 16384 is the class-file enum flag.
        return AccessFlags.hasFlag(access, 16384);
    }

    @Override
    public boolean isInterfaceType() {
        return AccessFlags.isInterface(access);
    }

    /**
     * isAbstract, isBeforeReload and isCheckFinal always answer false, whatever access flags the
     * class has.
     */
    @Override
    public boolean isAbstract() {
        return false;
    }

    @Override
    public boolean isBeforeReload() {
        return false;
    }

    @Override
    public boolean isCheckFinal() {
        return false;
    }
}
