/*
 * Central place for the names and descriptors of the synthetic instance methods that instrumented
 * classes call. Each group pairs a name and descriptor with an emitter that calls the method with
 * invokevirtual on RuntimeNames.RUNTIME_OWNER and one that calls a given superclass's version with
 * invokespecial. Most groups also have a declarer that adds the method to a class being written.
 * Emitters write only the call: the caller must first push the receiver and any arguments, and
 * after a declarer it must write the body into the returned visitor and end it.
 */
package com.talnolio.javarebel;

/**
 * Emits calls to, and declarations of, the synthetic _jr$ instance methods.
 * Opcodes used: 182 = invokevirtual, 183 = invokespecial; 4097 = public synthetic.
 */
public class JrMethodCalls {
    // updating
    private static final String UPDATE_NAME = "_jr$iUpd";
    /**
     * ()Z: the called method takes no arguments and leaves a boolean, as int 0 or 1, on the stack.
     */
    private static final String UPDATE_DESC = "()Z"; //$NON-NLS-1$
    /**
     * Virtual dispatch: the class of the receiver pushed by the caller picks the implementation.
     */
    public static void emitUpdateCheck(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            UPDATE_NAME, UPDATE_DESC);
    }
    /**
     * invokespecial calls superClass's own version directly and skips overrides; it is valid only
     * on this from a subclass method, for example an override that forwards to its parent.
     */
    public static void emitUpdateCheckSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass, UPDATE_NAME, UPDATE_DESC);
    }
    /**
     * Declares the method on ce; the caller writes the body into the returned visitor.
     */
    public static MethodVisitor newUpdateCheckMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            UPDATE_NAME, UPDATE_DESC, null, null);
    }


    // dynamic
    private static final String DYNAMIC_NAME = "_jr$iDyn";
    /**
     * Same ()Z shape as the update check, under a different name.
     */
    private static final String DYNAMIC_DESC = "()Z"; //$NON-NLS-1$
    public static void emitDynamicCheck(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            DYNAMIC_NAME, DYNAMIC_DESC);
    }
    public static void emitDynamicCheckSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass, DYNAMIC_NAME, DYNAMIC_DESC);
    }
    public static MethodVisitor newDynamicCheckMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            DYNAMIC_NAME, DYNAMIC_DESC, null, null);
    }

    // original
    private static final String ORIGINAL_NAME = "_jr$iOrg";
    /**
     * This group has only the two call emitters; none of them declares the method.
     */
    private static final String ORIGINAL_DESC = "()Z"; //$NON-NLS-1$
    public static void emitOriginalCheck(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            ORIGINAL_NAME, ORIGINAL_DESC);
    }
    public static void emitOriginalCheckSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass, ORIGINAL_NAME, ORIGINAL_DESC);
    }

    // getter
    private static final String ORIGINAL_GETTER_NAME = "_jr$gOrg";
    /**
     * Returns RuntimeNames.OBJECT_DESC; the trailing empty string adds nothing to the descriptor.
     */
    private static final String ORIGINAL_GETTER_DESC =
        "()" + RuntimeNames.OBJECT_DESC + ""; //$NON-NLS-1$
    public static void emitOriginalGetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            ORIGINAL_GETTER_NAME, ORIGINAL_GETTER_DESC);
    }
    public static void emitOriginalGetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                            ORIGINAL_GETTER_NAME, ORIGINAL_GETTER_DESC);
    }
    /**
     * Declares _jr$gOrg, the getter that emitOriginalGetter calls.
     */
    public static MethodVisitor newOriginalMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            ORIGINAL_GETTER_NAME, ORIGINAL_GETTER_DESC, null, null);
    }

    // first original
    private static final String FIRST_ORIGINAL_NAME = "_jr$gFOr";
    /**
     * Same descriptor as the _jr$gOrg getter; only the name tells them apart.
     */
    private static final String FIRST_ORIGINAL_DESC =
        "()" + RuntimeNames.OBJECT_DESC + ""; //$NON-NLS-1$
    public static void emitFirstOriginalGetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            FIRST_ORIGINAL_NAME, FIRST_ORIGINAL_DESC);
    }
    public static void emitFirstOriginalGetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                           FIRST_ORIGINAL_NAME, FIRST_ORIGINAL_DESC);
    }
    /**
     * Declares _jr$gFOr, the method that emitFirstOriginalGetter calls, not the _jr$gOrg getter.
     */
    public static MethodVisitor newOriginalGetterMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            FIRST_ORIGINAL_NAME, FIRST_ORIGINAL_DESC, null, null);
    }

    // current
    private static final String CURRENT_NAME = "_jr$iCur";
    /**
     * Another ()Z check; on the stack it looks the same as _jr$iUpd, so the name and descriptor
     * must match the declaration exactly.
     */
    private static final String CURRENT_DESC = "()Z"; //$NON-NLS-1$
    public static void emitCurrentCheck(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            CURRENT_NAME, CURRENT_DESC);
    }
    public static void emitCurrentCheckSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                            CURRENT_NAME, CURRENT_DESC);
    }
    public static MethodVisitor newCurrentCheckMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            CURRENT_NAME, CURRENT_DESC, null, null);
    }

    // current getter
    private static final String CURRENT_GETTER_NAME = "_jr$gCur";
    /**
     * Only call emitters exist for this getter; no helper here declares it.
     */
    private static final String CURRENT_GETTER_DESC =
        "()" + RuntimeNames.OBJECT_DESC + ""; //$NON-NLS-1$
    public static void emitCurrentGetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            CURRENT_GETTER_NAME, CURRENT_GETTER_DESC);
    }
    public static void emitCurrentGetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                            CURRENT_GETTER_NAME, CURRENT_GETTER_DESC);
    }

    // hash
    private static final String HASH_NAME = "_jr$hash";
    /**
     * ()I: no arguments, and an int is left on the stack.
     */
    private static final String HASH_DESC = "()I"; //$NON-NLS-1$
    public static void emitHashGetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            HASH_NAME, HASH_DESC);
    }
    /**
     * Calls superClass's _jr$hash without dispatch, leaving its int result.
     */
    public static void emitHashGetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                           HASH_NAME, HASH_DESC);
    }
    /**
     * The body written into the returned visitor must end with an int return to match the
     * descriptor.
     */
    public static MethodVisitor newHashMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            HASH_NAME, HASH_DESC, null, null);
    }

    // init
    public static final String INIT_NAME = "_jr$init";
    /**
     * INIT_NAME is public, unlike the other names here; VOID_DESC means no arguments and no
     * result.
     */
    private static final String VOID_DESC = "()V"; //$NON-NLS-1$
    public static void emitInitCall(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            INIT_NAME, VOID_DESC);
    }
    public static void emitInitCallSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                            INIT_NAME, VOID_DESC);
    }
    /**
     * The declared body must end with a plain return, because the descriptor has no result.
     */
    public static MethodVisitor newInitMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            INIT_NAME, VOID_DESC, null, null);
    }

    // setInstanceCurrent
    private static final String STATIC_CURRENT_NAME = "_jr$sICu";
    /**
     * One argument of RuntimeNames.OBJECT_DESC and no result, so the caller pushes the receiver
     * and then the value.
     */
    private static final String STATIC_CURRENT_DESC =
        "(" + RuntimeNames.OBJECT_DESC + ")V"; //$NON-NLS-1$
    /**
     * Stack before the call: receiver, value; after the call: nothing.
     */
    public static void emitStaticCurrentSetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            STATIC_CURRENT_NAME, STATIC_CURRENT_DESC);
    }
    public static void emitStaticCurrentSetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                           STATIC_CURRENT_NAME, STATIC_CURRENT_DESC);
    }
    /**
     * The body receives the argument in local 1, because local 0 holds this.
     */
    public static MethodVisitor newStaticCurrentSetter(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            STATIC_CURRENT_NAME, STATIC_CURRENT_DESC, null, null);
    }

    // getInstanceCurrent
    private static final String INSTANCE_CURRENT_NAME = "_jr$gICu";
    private static final String INSTANCE_CURRENT_DESC =
        "()" + RuntimeNames.OBJECT_DESC + ""; //$NON-NLS-1$
    /**
     * Leaves the RuntimeNames.OBJECT_DESC result on the stack in place of the receiver.
     */
    public static void emitInstanceCurrentGetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_DESC);
    }
    public static void emitInstanceCurrentGetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                           INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_DESC);
    }
    public static MethodVisitor newInstanceCurrentGetter(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            INSTANCE_CURRENT_NAME, INSTANCE_CURRENT_DESC, null, null);
    }

    // getShared
    private static final String SHARED_NAME = "_jr$gShr";
    /**
     * Returns RuntimeNames.SHARED_TYPE, the same type that the setter below takes.
     */
    private static final String SHARED_DESC =
        "()" + RuntimeNames.SHARED_TYPE + ""; //$NON-NLS-1$
    public static void emitSharedGetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            SHARED_NAME, SHARED_DESC);
    }
    public static void emitSharedGetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                           SHARED_NAME, SHARED_DESC);
    }
    public static MethodVisitor newSharedGetter(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            SHARED_NAME, SHARED_DESC, null, null);
    }

    // setShared
    private static final String STATIC_SHARED_NAME = "_jr$sShr";
    /**
     * Takes one RuntimeNames.SHARED_TYPE value and returns nothing; push the receiver first, then
     * the value.
     */
    private static final String STATIC_SHARED_DESC =
        "(" + RuntimeNames.SHARED_TYPE + ")V"; //$NON-NLS-1$
    public static void emitSharedSetter(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            STATIC_SHARED_NAME, STATIC_SHARED_DESC);
    }
    public static void emitSharedSetterSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                            STATIC_SHARED_NAME, STATIC_SHARED_DESC);
    }
    /**
     * As with the other setter, the body finds its argument in local 1.
     */
    public static MethodVisitor newSharedSetter(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            STATIC_SHARED_NAME, STATIC_SHARED_DESC, null, null);
    }

    // null
    private static final String NULL_NAME = "_jr$null";
    /**
     * Same ()V shape as _jr$init, but under its own name.
     */
    private static final String NULL_DESC = "()V";
    public static void emitNullCall(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                            NULL_NAME, NULL_DESC);
    }
    public static void emitNullCallSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                            NULL_NAME, NULL_DESC);
    }
    public static MethodVisitor newNullMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            NULL_NAME, NULL_DESC, null, null);
    }

    // super-create
    private static final String SUPER_CREATE_NAME = "_jr$xSCr";
    /**
     * Parameters in push order: a RuntimeNames.OBJECT_TYPE value, a RuntimeNames.CLASS_TYPE value,
     * a boolean and an int; the result is a RuntimeNames.CLASS_TYPE value.
     */
    private static final String SUPER_CREATE_DESC =
            "(" + RuntimeNames.OBJECT_TYPE + RuntimeNames.CLASS_TYPE + "ZI)" + RuntimeNames.CLASS_TYPE;
    /**
     * The receiver goes below all four arguments on the stack, for example receiver, object,
     * class, 1 for true, then the int.
     */
    public static void emitSuperCreate(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                    SUPER_CREATE_NAME, SUPER_CREATE_DESC);
    }
    /**
     * The superclass must declare or inherit a method with exactly this descriptor, or the call
     * fails to link.
     */
    public static void emitSuperCreateSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                    SUPER_CREATE_NAME, SUPER_CREATE_DESC);
    }
    public static MethodVisitor newSuperCreateMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            SUPER_CREATE_NAME, SUPER_CREATE_DESC, null, null);
    }

    // super-has
    private static final String SUPER_HAS_NAME = "_jr$xHas";
    /**
     * Takes a RuntimeNames.OBJECT_TYPE value and an int, and leaves an int.
     */
    private static final String SUPER_HAS_DESC =
            "(" + RuntimeNames.OBJECT_TYPE + "I)I";
    public static void emitSuperHas(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                    SUPER_HAS_NAME, SUPER_HAS_DESC);
    }
    public static void emitSuperHasSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                    SUPER_HAS_NAME, SUPER_HAS_DESC);
    }
    public static MethodVisitor newSuperHasMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            SUPER_HAS_NAME, SUPER_HAS_DESC, null, null);
    }

    // super-any
    private static final String SUPER_ANY_NAME = "_jr$xAny";
    /**
     * No arguments and a boolean result, like the other ()Z checks.
     */
    private static final String SUPER_ANY_DESC = "()Z";
    public static void emitSuperAny(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                    SUPER_ANY_NAME, SUPER_ANY_DESC);
    }
    public static void emitSuperAnySuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                    SUPER_ANY_NAME, SUPER_ANY_DESC);
    }
    public static MethodVisitor newSuperAnyMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                            SUPER_ANY_NAME, SUPER_ANY_DESC, null, null);
    }

    /**
     * Name of the clear-cache method that CacheClearingClassAdapter adds through
     * newClearCacheMethod.
     */
    private static final String CLEAR_CACHE_NAME = "javeleon$$clearCache";
    private static final String VOID_DESC_2 = "()V";
    /**
     * Calls the clear-cache method on a receiver already on the stack; the method returns nothing.
     */
    public static void emitClearCache(MethodVisitor mv) {
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, RuntimeNames.RUNTIME_OWNER,
                    CLEAR_CACHE_NAME, VOID_DESC_2);
    }
    public static void emitClearCacheSuper(MethodVisitor mv, String superClass) {
        mv.visitMethodInsn(Opcodes.INVOKESPECIAL, superClass,
                    CLEAR_CACHE_NAME, VOID_DESC_2);
    }
    /**
     * CacheClearingClassAdapter writes the body into the returned visitor before it ends the
     * class.
     */
    public static MethodVisitor newClearCacheMethod(ClassVisitor ce) {
        return ce.visitMethod(4097,
                    CLEAR_CACHE_NAME, VOID_DESC_2, null, null);
    }
}
