/*
 * Turns a class file into its copy class: each constructor becomes an init method taking the
 * original instance, the constructor's parameters and a Set, and every other method is left out.
 * Fields pass through and are recorded into a new member table when none was supplied. The first
 * constructors run through MethodBodyScanner, which reports reload targets through onScanComplete.
 * visitEnd uses those targets to add an init for classes without a no-arg constructor and one
 * suffixed init per target. getOrCreateLambdaBridge and rewriteLambdaArgs add bridge methods that
 * reach members reflectively.
 */
package com.talnolio.javarebel;

import java.util.HashMap;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

class InitInjectingVisitor extends ClassVisitor implements ScanResultListener {

    /**
     * Every generated method is emitted straight to this emitter rather than through super.
     */
    private final ClassVisitor delegate;
    /**
     * The copy's internal name, used to tell whether a lambda implementation already lives in the
     * copy.
     */
    final String internalName;
    /**
     * The original internal name without the reload marker; it is the owner type in init
     * descriptors.
     */
    final String baseName;
    private final MemberTable classInfo;
    private final Class<?> originalClass;

    String superName;
    /**
     * Maps target class, method and bridge descriptor to the bridge name, so each combination is
     * emitted once.
     */
    private Map<String, String> lambdaBridgeNames = new HashMap<>();
    private List<ReloadTargetInfo> injections;
    /**
     * Set by onScanComplete; it stops scanning of later constructors and enables generation in
     * visitEnd.
     */
    private boolean hasInjections = false;
    private boolean hasNoArgInit = false;
    /**
     * Counter that makes each _jr$dyn$ bridge name unique within this class.
     */
    private int dynBridgeCount = 0;
    private int maxStack;
    private int maxLocals;
    /**
     * True when no table was supplied; only then are fields recorded.
     */
    private final boolean ownsInfo;

    public InitInjectingVisitor(ClassVisitor classEmitter, String originalName, String copyName, MemberTable memberInfo, Class<?> c) {
        super(262144);
        this.delegate = classEmitter;
        this.internalName = copyName.replace('.', '/');
        this.baseName = ReloadRegistry.stripMarker(originalName.replace('.', '/'));
        this.ownsInfo = memberInfo == null;
        classInfo = ownsInfo ? new MemberTable() : memberInfo;
        this.originalClass = c;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        // Kept for the super constructor call in the init that visitEnd may synthesize.
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        if (ownsInfo) {
            classInfo.addMember(name, desc, access, value);
        }
        return super.visitField(access, name, desc, signature, value);
    }

    @Override
    public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        if (name.equals("<init>")) {
            // Remembered so that visitEnd only synthesizes a no-arg init when the class lacks one.
            hasNoArgInit |= desc.equals("()V");
            String initDesc = ClassDefiner.buildInitDescriptor(baseName, desc);
            MethodVisitor mv = delegate.visitMethod(9, "init", initDesc, null, exceptions);
            MethodVisitor r = new ConstructorCallRewriter(mv, initDesc, this);
            // Once onScanComplete has fired, later constructors are only rewritten, not scanned.
            if (!hasInjections) {
                r = new MethodBodyScanner(r, baseName, classInfo, null, this);
            }
            return r;
        }
        // Non-constructor methods are left out of the copy.
        return null;
    }

    /**
     * Returns the cached name for a repeated combination. Otherwise it emits a bridge named x plus
     * the count so far (x0, x1 and so on) that pushes the target class, method name, parameter
     * types, return class, receiver and arguments, invokes them reflectively, and returns per the
     * original descriptor. With no parameters, a single instruction replaces each array.
     */
    public String getOrCreateLambdaBridge(String targetClassName, String methodName, String originalDesc, String bridgeDesc) {
        String operationName = targetClassName + methodName + bridgeDesc;
        // When the descriptors match, local 0 is not loaded as the receiver, and the argument
        // array is built accordingly.
        boolean noBoxedAccess = originalDesc.equals(bridgeDesc);
        TypeInfo ret = TypeInfo.returnTypeOf(originalDesc);
        String bridgeMethodName = lambdaBridgeNames.get(operationName);
        if (bridgeMethodName == null) {
            bridgeMethodName = "x" + lambdaBridgeNames.size();
            lambdaBridgeNames.put(operationName, bridgeMethodName);
            MethodVisitor mv = delegate.visitMethod(4106, bridgeMethodName, bridgeDesc, null, null);
            mv.visitCode();
            mv.visitLdcInsn(TypeInfo.objectType(targetClassName));
            mv.visitLdcInsn(methodName);

            TypeInfo[] params = TypeInfo.argumentTypesOf(originalDesc);
            if (params.length == 0) {
                mv.visitInsn(1);
            } else {
                ArrayEmitter.emitTypeArray(mv, params);
            }
            BytecodeHelper.pushClass(mv, ret);
            if (noBoxedAccess) {
                mv.visitInsn(1);
            } else {
                mv.visitVarInsn(25, 0);
            }
            if (params.length == 0) {
                mv.visitInsn(1);
            } else {
                ArrayEmitter.emitArgumentArray(mv, TypeInfo.argumentTypesOf(originalDesc), noBoxedAccess);
            }
            ReflectionEmitter.emitInvoke(mv);
            BytecodeHelper.emitReturnForDesc(mv, originalDesc);

            mv.visitMaxs(1, 1);
            mv.visitEnd();
        }
        return bridgeMethodName;
    }

    boolean isFinalField(String name, String desc) {
        // True only when a recorded static member with that name and descriptor is private.
        MemberInfo m = classInfo.findStaticMember(name, desc);
        return m != null && AccessFlags.isPrivate(m.access);
    }

    @Override
    public void onScanComplete(List<ReloadTargetInfo> reloadInfo, int maxStack, int maxLocals) {
        this.injections = reloadInfo;
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
        hasInjections = true;
    }

    @Override
    public void visitEnd() {
        // Nothing extra is generated unless a scan completed with a list.
        if (hasInjections && injections != null) {
            // The synthesized init calls superName's no-arg constructor on local 0, then, for each
            // target, guards the target's entry ops and injected call with an InjectionChecks
            // check.
            if (!hasNoArgInit) {
                String initDesc = ClassDefiner.buildInitDescriptor(baseName, "()V");
                MethodVisitor mv = delegate.visitMethod(9, "init", initDesc, null, null);
                ConstructorCallRewriter r = new ConstructorCallRewriter(mv, initDesc, this);
                r.visitCode();
                r.visitVarInsn(25, 0);
                r.visitMethodInsn(183, superName, "<init>", "()V");

                BytecodeHelper.pushClass(r, TypeInfo.objectType(baseName));
                for (ReloadTargetInfo rti : injections) {
                    Label skipLabel = new Label();
                    r.visitInsn(89);
                    BytecodeHelper.emitLookupTarget(r);
                    BytecodeHelper.pushClassName(r, baseName);
                    ArrayEmitter.emitTypeArray(r, rti.getTarget().argumentTypes);
                    InjectionChecks.emitCheck(r);
                    // skip this target when the check yields false
                    r.visitJumpInsn(153, skipLabel);
                    for (EmitOp op : rti.getEntries()) {
                        op.emit(r);
                    }
                    r.visitVarInsn(25, 0);
                    InjectionCalls.emitCall(r, baseName, rti.getTarget().argumentTypes, false);
                    r.visitLabel(skipLabel);
                }
                r.visitInsn(87);
                r.visitInsn(177);
                // Frame sizes come from the scan rather than being computed here.
                r.visitMaxs(maxStack, maxLocals);
                r.visitEnd();
            }
            for (ReloadTargetInfo rti : injections) {
                // One method per target, named init plus the target's suffix and taking only the
                // original instance; it replays just that target's entry ops.
                MethodVisitor mv = delegate.visitMethod(4105, "init" + rti.getTarget().suffix, "(L" + baseName + ";)V", null, null);
                ConstructorCallRewriter r = new ConstructorCallRewriter(mv, "(II)V", this);
                r.visitCode();
                for (EmitOp op : rti.getEntries()) {
                    op.emit(r);
                }
                r.visitInsn(177);
                r.visitMaxs(3, 1);
                r.visitEnd();
            }
        }
        super.visitEnd();
    }

    /**
     * Leaves the arguments unchanged unless the bootstrap is LambdaMetafactory.metafactory with a
     * handle tag from 5 to 9, the implementation lives outside the copy, its owner is loaded, and
     * no matching declared method is public or package-private. When no declared method matches at
     * all, a bridge is still made. The bridge replaces argument 1 in place, so the caller's array
     * is changed.
     */
    public Object[] rewriteLambdaArgs(String name, String desc, Handle bootstrapMethodHandle, Object[] bootstrapMethodArguments) {
        if (!bootstrapMethodHandle.getOwner().equals("java/lang/invoke/LambdaMetafactory") || !bootstrapMethodHandle.getName().equals("metafactory")) {
            return bootstrapMethodArguments;
        }
        switch (bootstrapMethodHandle.getTag()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                break;
            default:
                return bootstrapMethodArguments;
        }
        TypeInfo samMethodType = (TypeInfo) bootstrapMethodArguments[0];
        Handle implMethod = (Handle) bootstrapMethodArguments[1];
        TypeInfo instantiatedMethodType = (TypeInfo) bootstrapMethodArguments[2];

        if (implMethod.getOwner().equals(internalName)) {
            return bootstrapMethodArguments;
        }

        Class<?> implType = ClassDefiner3.loadedClassOf(originalClass.getClassLoader(), implMethod.getOwner().replace('/', '.'));
        if (implType == null) {
            return bootstrapMethodArguments;
        }

        for (Method m : implType.getDeclaredMethods()) {
            if (m.getName().equals(implMethod.getName()) && implMethod.getDesc().equals(TypeInfo.descriptorOf(m))) {
                if (AccessFlags.isPublic(m.getModifiers()) || AccessFlags.isPackagePrivate(m.getModifiers())) {
                    return bootstrapMethodArguments;
                }
                break;
            }
        }

        // Tag 8 builds an object and tag 6 calls statically; any other tag takes a receiver from
        // the first parameter of the call site's descriptor.
        boolean newInstance = implMethod.getTag() == 8;
        boolean staticAccess = implMethod.getTag() == 6;
        TypeInfo targetRefType = staticAccess || newInstance ? null : TypeInfo.argumentTypesOf(desc)[0];

        TypeInfo bridgeMethodType = staticAccess
            ? TypeInfo.methodType(samMethodType.getDescriptor())
            : newInstance
            ? TypeInfo.methodType(samMethodType.getDescriptor().replace(")V", ")L" + implMethod.getOwner() + ";"))
            : TypeInfo.methodType(samMethodType.getDescriptor().replace("(", "(" + targetRefType.getDescriptor()));

        Handle bridgeHandle = new Handle(
            6, internalName,
            "_jr$dyn$" + name + "$" + dynBridgeCount++, bridgeMethodType.getDescriptor());
        bootstrapMethodArguments[1] = bridgeHandle;
        MethodVisitor bridge = delegate.visitMethod(
            4105,
            bridgeHandle.getName(), bridgeHandle.getDesc(), null, null
        );
        bridge.visitCode();
        bridge.visitLdcInsn(TypeInfo.objectType(implMethod.getOwner()));
        if (!newInstance) bridge.visitLdcInsn(implMethod.getName());
        TypeInfo implCast = TypeInfo.methodType(implMethod.getDesc());
        TypeInfo[] implMethodTypes = implCast.getArgumentTypes();
        if (implMethodTypes.length == 0) bridge.visitInsn(1);
        else ArrayEmitter.emitTypeArray(bridge, implMethodTypes);
        if (!newInstance) {
            BytecodeHelper.pushClass(bridge, implCast.getReturnType());
            if (staticAccess) bridge.visitInsn(1);
            else bridge.visitVarInsn(25, 0);
        }
        if (implMethodTypes.length == 0) bridge.visitInsn(1);
        else ArrayEmitter.emitArgumentArray(bridge, samMethodType.getArgumentTypes(), staticAccess || newInstance);

        if (newInstance) ReflectionEmitter.emitNewInstance(bridge);
        else ReflectionEmitter.emitInvoke(bridge);

        BytecodeHelper.emitReturnForType(bridge, bridgeMethodType.getReturnType());
        // Two local slots per implementation argument plus one leave room for long and double
        // values.
        bridge.visitMaxs(8, implMethodTypes.length * 2 + 1);
        bridge.visitEnd();

        return bootstrapMethodArguments;
    }
}
