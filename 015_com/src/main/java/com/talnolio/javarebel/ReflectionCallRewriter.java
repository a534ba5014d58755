/*
 * Rewrites bytecode instructions as a method is visited, replacing reference comparisons,
 * reflection, array, identity-hash, monitor and type-check calls with sequences that route through
 * helper emitters before or instead of the original instruction. Most rewrite methods return true
 * when they have written the whole replacement, including any needed call, and false when nothing
 * was written or only argument-adjusting code was pushed ahead of an invocation they do not write.
 * The JVM opcodes appear as raw numbers: 182 invokevirtual, 184 invokestatic, 185 invokeinterface,
 * 192 checkcast, 193 instanceof. The later static methods are shared stack-building utilities for
 * pushing ints, loading or boxing arguments and building Class arrays.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ModifiersAnnotation;

public class ReflectionCallRewriter {
    /**
     * Replaces if_acmpeq (165) and if_acmpne (166) with a helper comparison followed by ifeq (153)
     * or ifne (154) to the same label. The branch is then taken based on the helper's int result,
     * not on reference identity. Any other opcode returns false and emits nothing.
     */
    public static boolean rewriteReferenceCompare(MethodVisitor writer,int opcode,Label label) {
        if(opcode==165) {
            ObjectComparisonForwarding.emitIfAcmp(writer);
            writer.visitJumpInsn(153,label);
            return true;
        } else if(opcode==166) {
            ObjectComparisonForwarding.emitIfAcmp(writer);
            writer.visitJumpInsn(154,label);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Branches are tested in order and the first match wins, so the native wrapping check runs
     * before every owner-specific case. Anything unmatched falls through to the wait/notify
     * rewrite, which returns false when that does not match either.
     */
    public static boolean rewriteMethodInsn(MethodVisitor writer, int opcode, String owner, String name, String desc, AbstractClassInfo classInfo) {
        // Wrap native calls
        if(NativeBootstrap.isMessyNative(owner, name, desc)||(opcode!=185 && NativeBootstrap.isNativeOverridden(classInfo, owner, name, desc))) {
            // The call keeps its opcode, owner and descriptor; only the method name is swapped for
            // the wrapped native name.
            writer.visitMethodInsn(opcode, owner, NativeBootstrap.jnimName(name), desc, false);
            return true;        
        } else if(opcode==182 && owner.equals(KnownNames.ENUM_INTERNAL) && desc.startsWith("()")) {
            // Cast the receiver to Enum
            OriginForwarding.emitGetCurrentVersion(writer);
            writer.visitTypeInsn(192, KnownNames.ENUM_INTERNAL);
            // Returns false although it emitted code: only the receiver has been converted and
            // cast, and the Enum call itself is not written here.
            return false;
        } else if(opcode==184 && name.equals("identityHashCode") && owner.equals("java/lang/System") && desc.equals("(Ljava/lang/Object;)I")) {
            IdentityHashHelper.emitGetIdentityHashCode(writer);
            return true;
        } else if(opcode==184 && name.equals("arraycopy") && owner.equals("java/lang/System") && desc.equals("(Ljava/lang/Object;ILjava/lang/Object;II)V")) {
            ArrayForwarding.emitArraycopy(writer);
            return true;
        } else if(opcode==184 && name.equals("set") && owner.equals("java/lang/reflect/Array") && desc.equals("(Ljava/lang/Object;ILjava/lang/Object;)V")) {
            ArrayForwarding.emitArraySet(writer);
            return true;
        } else if(opcode==184 && name.equals("getLength") && owner.equals("java/lang/reflect/Array") && desc.equals("(Ljava/lang/Object;)I")) {
            ArrayForwarding.emitGetLength(writer);
            return true;
        } else if(opcode==184 && name.equals("copyOf") && owner.equals("java/util/Arrays") && desc.equals("([Ljava/lang/Object;ILjava/lang/Class;)[Ljava/lang/Object;")) {
            ArrayForwarding.emitCopyOf(writer);
            return true;
        } else if(opcode==184 && name.equals("copyOfRange") && owner.equals("java/util/Arrays") && desc.equals("([Ljava/lang/Object;IILjava/lang/Class;)[Ljava/lang/Object;")) {
            ArrayForwarding.emitCopyOfRange(writer);
            return true;
        } else if(opcode==182 && name.equals("clone") && desc.equals("()Ljava/lang/Object;") && owner.startsWith("[L")) {
            ArrayForwarding.emitCloneArray(writer);
            return true;
        } else if(opcode==184 && owner.equals("java/lang/Thread") && name.equals("holdsLock") && desc.equals("(Ljava/lang/Object;)Z")) {
            // Only the argument on top of the stack is replaced with its monitor object; holdsLock
            // itself is then invoked unchanged.
            MonitorHelper.emitGetMonitor(writer);
            writer.visitMethodInsn(opcode,owner,name,desc,false);
            return true;
        } else if(opcode==182 && owner.equals(KnownNames.CLASS_INTERNAL)) {
            return rewriteClassReflection(writer,opcode,owner,name,desc,classInfo);
        } else if(opcode==182 && owner.equals("java/lang/invoke/MethodHandle")) {
            return rewriteMethodHandleInvoke(writer,opcode,owner,name,desc,classInfo);
        } else if(opcode==182 && owner.equals("java/lang/invoke/MethodHandles$Lookup")) {
            return rewriteMethodHandlesLookupInvoke(writer,opcode,owner,name,desc,classInfo);
        } else if((opcode==182||opcode==185) && (owner.equals(KnownNames.FIELD_INTERNAL) || owner.equals(KnownNames.CONSTRUCTOR_INTERNAL) || owner.equals(KnownNames.METHOD_INTERNAL) || owner.equals(KnownNames.ANNOTATED_ELEMENT_INTERNAL) || owner.equals(KnownNames.GENERIC_DECLARATION_INTERNAL)) ) {
            return rewriteAnnotationReflection(writer,name,desc);
        } else if(opcode==185 && (owner.equals("java/lang/management/ThreadMXBean") || owner.equals("com/ibm/lang/management/ThreadMXBeanImpl")) && name.equals("getThreadInfo") && desc.equals("(JI)Ljava/lang/management/ThreadInfo;")) {
            ThreadInfoEmitter.emitGetThreadInfo(writer);
            return true;
        } else if(opcode==185 && (owner.equals("java/lang/management/ThreadMXBean") || owner.equals("com/ibm/lang/management/ThreadMXBeanImpl")) && name.equals("getThreadInfo") && desc.equals("([JI)[Ljava/lang/management/ThreadInfo;")) {
            ThreadInfoEmitter.emitGetThreadInfos(writer);
            return true;
        } else {
            return rewriteWaitNotify(writer,opcode,owner,name,desc,classInfo.getClassName());
        }
    }
    
    /**
     * The opcode and owner parameters are unused; only name, descriptor and class info reach the
     * method-handle rewriter.
     */
    private static boolean rewriteMethodHandleInvoke(MethodVisitor writer, int opcode, String owner, String name, String desc, AbstractClassInfo classInfo) {
        return MethodHandleRewriter.rewriteInvoke(writer, name, desc, classInfo);
    }
    
    private static boolean rewriteMethodHandlesLookupInvoke(MethodVisitor writer, int opcode, String owner, String name, String desc, AbstractClassInfo classInfo) {
        return MethodHandleRewriter.rewriteLookup(writer, name, desc, classInfo);
    }
    
    /**
     * Every matched case re-emits the call as invokeinterface on AnnotatedElement or
     * GenericDeclaration, so the original owner class no longer appears in the rewritten call.
     */
    private static boolean rewriteAnnotationReflection(MethodVisitor writer,String name,String desc) {
        if(name.equals("getDeclaredAnnotations") || name.equals("getAnnotations")) {
            ReflectionEmitter.emitGetCurrentAnnotatedElement(writer);
            // The receiver converted just above is on top of the stack here, since these two
            // getters take no arguments.
            writer.visitMethodInsn(185,KnownNames.ANNOTATED_ELEMENT_INTERNAL,name,desc,true);

            // Wrap the returned annotations
            MemberFilterForwarding.emitFilterAnnotations(writer);
            return true;
        } else if(name.equals("getAnnotation") || name.equals("isAnnotationPresent") || name.equals("getAnnotationsByType") || name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
            // Stack starts as receiver, Class argument. The argument is converted, swapped under
            // the receiver, the receiver is converted, and a second swap restores receiver,
            // argument for the interface call.
            ReflectionEmitter.emitGetCurrentClass(writer);
            writer.visitInsn(95);
            ReflectionEmitter.emitGetCurrentAnnotatedElement(writer);
            writer.visitInsn(95);
            writer.visitMethodInsn(185,KnownNames.ANNOTATED_ELEMENT_INTERNAL,name,desc,true);

            return true;
        } else if(name.equals("getTypeParameters")) {
            ReflectionEmitter.emitGetCurrentGenericDeclaration(writer);
            writer.visitMethodInsn(185,KnownNames.GENERIC_DECLARATION_INTERNAL,name,desc,true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The stack shuffles below move the receiver to the top so the monitor helper can replace it,
     * then restore the receiver-below-arguments order that Object.wait requires.
     */
    private static boolean rewriteWaitNotify(MethodVisitor writer,int opcode,String owner,String name,String desc,String clazz) {
        if(desc.equals("()V") && (name.equals("notify") || name.equals("notifyAll") || name.equals("wait"))) {
            MonitorHelper.emitGetMonitor(writer);
            writer.visitMethodInsn(182,KnownNames.OBJECT_INTERNAL,name,desc,false);
            return true;
        }
            
        if(name.equals("wait") && desc.equals("(J)V")) {
            // Stack receiver, long: dup2_x1 then pop2 leaves long, receiver, with the receiver on
            // top for the helper.
            writer.visitInsn(93);
            writer.visitInsn(88);
        
            MonitorHelper.emitGetMonitor(writer);
            // dup_x2 then pop moves the monitor beneath the two-slot long, giving monitor, long
            // for the call.
            writer.visitInsn(91);
            writer.visitInsn(87);
            writer.visitMethodInsn(182,KnownNames.OBJECT_INTERNAL,name,desc,false);
        
            return true;
        }

        if(name.equals("wait") && desc.equals("(JI)V")) {
            // Stack receiver, long, int: dup_x2 then pop gives receiver, int, long, so the long is
            // on top and can be boxed.
            writer.visitInsn(91);
            writer.visitInsn(87);

            // Box the long
            PrimitiveType.J.emitBox(writer);

            // dup2_x1 then pop2 turns receiver, int, Long into int, Long, receiver.
            writer.visitInsn(93);
            writer.visitInsn(88);

            MonitorHelper.emitGetMonitor(writer);
            // dup_x2 then pop sinks the monitor beneath int and Long, leaving monitor, int, Long.
            writer.visitInsn(91);
            writer.visitInsn(87);

            // Unbox the long
            PrimitiveType.J.emitUnbox(writer);

            // With the long back to two slots, dup2_x1 then pop2 swaps it above the int, restoring
            // monitor, long, int for wait(long, int).
            writer.visitInsn(93);
            writer.visitInsn(88);
            writer.visitMethodInsn(182,KnownNames.OBJECT_INTERNAL,name,desc,false);
        
            return true;
        }

        return false;
    }

    /**
     * Handles only invokevirtual on Class; anything else returns false at once so callers can try
     * it on every call.
     */
    public static boolean rewriteClassObjectInvoke(MethodVisitor writer,int opcode,String owner,String name,String desc,AbstractClassInfo classInfo) {
        if(!(opcode==182 && owner.equals(KnownNames.CLASS_INTERNAL))) {
            return false;
        }

        // One specific class loader class is excluded from the isAssignableFrom rewrite and keeps
        // the original call.
        if(name.equals("isAssignableFrom") && desc.equals("(Ljava/lang/Class;)Z") && !classInfo.getClassName().equals("org/eclipse/virgo/kernel/userregion/internal/equinox/KernelBundleClassLoader")) {
            ClassMirrorHelper.emitIsAssignableFrom(writer);
            return true;
        } else if(name.equals("isInstance") && desc.equals("(Ljava/lang/Object;)Z")) {
            ClassMirrorHelper.emitIsInstance(writer);
            return true;
        } else if(name.equals("cast") && desc.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
            ClassMirrorHelper.emitCast(writer);
            return true;
        } else {
            return false;
        }

    }
    
    /**
     * Class is chosen by classInfo: patched classes push their own type constant and use the exact
     * conversion helpers, while others use the current-class conversion. Branches returning false
     * after emitting code only rewrote the arguments or receiver, and the Class call itself is not
     * written here.
     */
    private static boolean rewriteClassReflection(MethodVisitor writer,int opcode,String owner,String name,String desc,AbstractClassInfo classInfo) {
        String clazz = classInfo.getClassName();
        boolean patched = classInfo.isPatched();
        
        // Rewrite get name of class
        if(name.equals("getName") && !clazz.equals("jrockit/proxy/java/lang/reflect/Array")) {
            ClassMirrorHelper.emitGetName(writer);
            return true;
        } else if(rewriteClassObjectInvoke(writer,opcode,owner,name,desc,classInfo)) {
            return true;
        } else if(classInfo.getClassName().startsWith("java/lang/invoke/")) {
            // Classes under java/lang/invoke/ get none of the argument rewrites that follow.
            return false;
        } else if(name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
            // Stack on entry is receiver Class, Class[] parameter types. The conversion helper is
            // expected to leave one converted-arguments object holding both.
            if(patched) {
                writer.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
                ReflectionEmitter.emitConvertArgsExact(writer);
            } else {
                ReflectionEmitter.emitConvertArgs(writer);
            }
            
            // dup, getfield clazz and swap give clazz, holder; the last getfield replaces the
            // holder with its args array, rebuilding receiver, parameter types for getConstructor.
            writer.visitInsn(89);
            writer.visitFieldInsn(180,ClassSetHolder.CONVERTED_ARGS_NAME,"clazz", KnownNames.CLASS_DESC);
            writer.visitInsn(95);
            writer.visitFieldInsn(180,ClassSetHolder.CONVERTED_ARGS_NAME,"args", "[" + KnownNames.CLASS_DESC);
            return false;
        } else if(name.equals("getMethod") || name.equals("getDeclaredMethod")) {
            // The reflection call arguments are transformed
            if(patched) {
                writer.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
                ReflectionEmitter.emitConvertArgsAndNameExact(writer);
            } else {
                ReflectionEmitter.emitConvertArgsAndName(writer);
            }
            // Same unpacking as the constructor case but with three fields: each dup, getfield,
            // swap peels one value off the holder, ending as clazz, name, args.
            writer.visitInsn(89);
            writer.visitFieldInsn(180,ClassSetHolder.CONVERTED_ARGS_NAME,"clazz", KnownNames.CLASS_DESC);
            writer.visitInsn(95);
            writer.visitInsn(89);
            writer.visitFieldInsn(180,ClassSetHolder.CONVERTED_ARGS_NAME,"name", KnownNames.STRING_DESC);
            writer.visitInsn(95);
            writer.visitFieldInsn(180,ClassSetHolder.CONVERTED_ARGS_NAME,"args", "[" + KnownNames.CLASS_DESC);
            return false;
        } else if(name.equals("getAnnotation") || name.equals("isAnnotationPresent") ||
                    name.equals("getAnnotationsByType") || name.equals("getDeclaredAnnotation") ||
                    name.equals("getDeclaredAnnotationsByType")) {
            // The reflection call arguments are transformed
            if(patched) {
                // First conversion applies to the annotation Class argument on top; the swap then
                // exposes the receiver for the second conversion.
                writer.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
                CastForwarding.emitConvertClass(writer);
            } else {
                ReflectionEmitter.emitGetCurrentClass(writer);
            }
            writer.visitInsn(95);
            
            if(patched) {
                writer.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
                CastForwarding.emitConvertClass(writer);
            } else {
                ReflectionEmitter.emitGetCurrentClass(writer);
            }
            // The final swap restores receiver, argument order with both values converted.
            writer.visitInsn(95);
            return false;
        } else if(name.equals("getDeclaredField") || name.equals("getField") || name.equals("getResource") || name.equals("getResourceAsStream")) {
            // The reflection call arguments are transformed
            writer.visitInsn(95);

            if(patched) {
                writer.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
                CastForwarding.emitConvertClass(writer);
            } else {
                ReflectionEmitter.emitGetCurrentClass(writer);
            }

            writer.visitInsn(95);
            return false;
        } else if(name.equals("getInterfaces") && desc.equals("()[Ljava/lang/Class;")) {
            ClassMirrorHelper.emitGetInterfaces(writer);
            
            // Wrap the returned interfaces
            MemberFilterForwarding.emitFilterInterfaces(writer);
            return true;
        } else if(name.equals("getSuperclass") && desc.equals("()Ljava/lang/Class;")) {
            ClassMirrorHelper.emitGetSuperclass(writer);
            return true;
        } else if(name.equals("getGenericSuperclass") && desc.equals("()Ljava/lang/reflect/Type;")) {
            ClassMirrorHelper.emitGetGenericSuperclass(writer);
            return true;
        } else if(!clazz.equals("java/lang/Class") && desc.startsWith("()") && !name.startsWith("getName") && !name.startsWith("getClassLoader")) {
            // For getters, is-checks and newInstance, the receiver is converted and the original
            // call re-emitted, so true is returned; other names stay untouched.
            if(name.startsWith("get") || name.startsWith("is") || name.endsWith("newInstance")) {
                if(patched) {
                    writer.visitLdcInsn(TypeDescriptor.getObjectType(clazz));
                    CastForwarding.emitConvertClass(writer);
                } else {
                    ReflectionEmitter.emitGetCurrentClass(writer);
                }
                writer.visitMethodInsn(opcode,owner,name,desc,false);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }
    
    /**
     * desc is an internal name such as com/x/Foo for plain types, or a descriptor such as
     * [Lcom/x/Foo; for arrays. Arrays whose element type sort is not 10 return false at once.
     */
    public static boolean rewriteTypeInsn(MethodVisitor writer,int opcode,String desc,AbstractClassInfo classInfo) {
        boolean isArray = desc.charAt(0) == '[';
        String name = desc;
        if(isArray) {
            TypeDescriptor d = TypeDescriptor.getType(desc);
            if(d.getElementType().getSort() != 10) return false;
            name = d.getElementType().getInternalName();
        }
        // Casts and instanceof checks are left alone for String, Class, Enum, final classes known
        // to the class loader and "void", and whenever writer is null.
        if(!(name.equals(KnownNames.STRING_INTERNAL) || name.equals(KnownNames.CLASS_INTERNAL) || desc.equals(KnownNames.ENUM_INTERNAL) ||
                (classInfo != null && ClassNames.isFinalClassName(classInfo.getClassLoader(), name)) || "void".equals(desc)) && writer != null) {
            if(opcode==192 || opcode==193) {
                // Rewrite class cast/instance to type descriptors
                TypeDescriptor newDesc;
                // Builds a type constant: an array keeps its descriptor, a plain name is wrapped,
                // so com/x/Foo becomes Lcom/x/Foo;.
                if(isArray) {
                    newDesc = TypeDescriptor.getType(desc);
                } else {
                    newDesc = TypeDescriptor.getType("L" + desc + ";");
                }

                // The class info's own ldc is used only when the flag is set, a class loader
                // exists, the type is outside java/ and is not the class being rewritten;
                // otherwise a plain ldc is written.
                if(RebelFlags.isCastSafeLdc() && classInfo != null && classInfo.getClassLoader() != null && !name.startsWith("java/") && !classInfo.getClassName().equals(name)) {
                    classInfo.emitLdc(writer,newDesc);
                } else {
                    writer.visitLdcInsn(newDesc);
                }
                
                if(opcode==192) {
                    CastForwarding.emitConvertForCast(writer);
                } else {
                    CastForwarding.emitConvertForInstanceOf(writer);
                }

                // The original checkcast or instanceof still runs, now applied to the value the
                // conversion helper left on the stack.
                writer.visitTypeInsn(opcode,desc);
                return true;
            }
        }

        return false;
    }
    

    /**
     * Always returns true; the stack value is converted to the current version before the
     * checkcast to Throwable.
     */
    public static boolean castToThrowable(MethodVisitor writer) {
        // Cast the value on the stack to Throwable
        OriginForwarding.emitGetCurrentVersion(writer);
        writer.visitTypeInsn(192,KnownNames.THROWABLE_INTERNAL);
        return true;
    }

    /**
     * Chooses the shortest constant instruction: -1 to 5 use iconst_m1 to iconst_5 (opcode 3 + v,
     * so -1 gives 2 and 5 gives 8), byte range uses bipush, short range sipush, and anything
     * larger an ldc. For example 200 falls to sipush and 70000 to ldc.
     */
    public static void pushInt(MethodVisitor writer,int v) {
        if (v >= -1 && v <= 5) {
            writer.visitInsn(3 + v);
        } else if (v >= Byte.MIN_VALUE && v <= Byte.MAX_VALUE) {
            writer.visitIntInsn(16, v);
        } else if (v >= Short.MIN_VALUE && v <= Short.MAX_VALUE) {
            writer.visitIntInsn(17, v);
        } else {
            writer.visitLdcInsn(Integer.valueOf(v));
        }
    }

    /**
     * Local slots start at 1 for instance methods to skip this. Two-slot types advance by 2: a
     * non-static method taking (long, String) loads slots 1 and 3 and returns 4, the next free
     * slot.
     */
    public static int loadArguments(MethodVisitor writer,TypeDescriptor[] args,boolean isStatic) {
        int index = isStatic ? 0 : 1;
        for(TypeDescriptor a : args) {
            writer.visitVarInsn(a.getOpcode(21),index);
            index += a.getSize();
        }
        return index;
    }

    /**
     * A single-character descriptor marks a primitive, which is boxed after loading so the stack
     * holds an object.
     */
    public static void loadArgument(MethodVisitor writer,TypeDescriptor desc,int index) {
        writer.visitVarInsn(desc.getOpcode(21),index);
        if(isSingleCharacter(desc.getDescriptor())) {
            PrimitiveType.valueOf(desc.getDescriptor()).emitBox(writer);
        }
    }

    /**
     * Leaves a new Object[] of length args.length on the stack. Each element is stored with dup,
     * index, load-and-box, aastore, so the array reference survives every store.
     */
    public static void boxArgumentsToArray(MethodVisitor writer,TypeDescriptor[] args,boolean isStatic) {
        pushInt(writer,args.length);
        writer.visitTypeInsn(189,"java/lang/Object");
        int index = isStatic ? 0 : 1;
        for(int i=0;i<args.length;i++) {
            TypeDescriptor desc = args[i];
            writer.visitInsn(89);
            pushInt(writer,i);
            ReflectionCallRewriter.loadArgument(writer,desc,index);
            writer.visitInsn(83);
            index += desc.getSize();
        }
    }


    /**
     * Primitive entries use the box type's TYPE field, since a class constant cannot name a
     * primitive; reference and array types use an ldc of the descriptor.
     */
    public static void pushClassArray(MethodVisitor writer,TypeDescriptor[] args) {
        pushInt(writer,args.length);
        writer.visitTypeInsn(189,"java/lang/Class");
        for(int i=0;i<args.length;i++) {
            TypeDescriptor desc = args[i];
            writer.visitInsn(89);
            pushInt(writer,i);
            if(isSingleCharacter(desc.getDescriptor())) {
                PrimitiveType.valueOf(desc.getDescriptor()).emitTypeField(writer);
            } else {
                writer.visitLdcInsn(desc);
            }
            writer.visitInsn(83);
        }
    }

    /**
     * Single-character descriptors whose sort is 0 are treated as void and push Void.TYPE; other
     * primitives push their TYPE field.
     */
    public static void pushClassOrVoid(MethodVisitor writer,TypeDescriptor desc) {
        if(isSingleCharacter(desc.getDescriptor())) {
            if(desc.getSort() == 0) {
                writer.visitFieldInsn(178,"java/lang/Void","TYPE","Ljava/lang/Class;");
            } else {
                PrimitiveType.valueOf(desc.getDescriptor()).emitTypeField(writer);
            }
        } else {
            writer.visitLdcInsn(desc);
        }
    }

    /**
     * Computes the same slot total as loadArguments without emitting anything; for example (int,
     * double) on a static method gives 3.
     */
    public static int argumentSlotSize(TypeDescriptor[] args,boolean isStatic) {
        int i = isStatic ? 0 : 1;
        for(TypeDescriptor desc : args) {
            i += desc.getSize();
        }
        return i;
    }

    /**
     * Each marker writes a label then a jump carrying a fixed marker value to that same label,
     * distinguished only by the value passed.
     */
    public static void pushMarker4(MethodVisitor writer) {
        visitJumpToLabel(writer,65532);
    }

    public static void pushMarker3(MethodVisitor writer) {
        visitJumpToLabel(writer,65531);
    }

    public static void pushMarker2(MethodVisitor writer) {
        visitJumpToLabel(writer,65534);
    }

    public static void pushMarker1(MethodVisitor writer) {
        visitJumpToLabel(writer,65533);
    }

    public static void pushMarker0(MethodVisitor writer) {
        visitJumpToLabel(writer,65535);
    }

    public static void visitJumpToLabel(MethodVisitor emitter, int opcode) {
        Label l = new Label();
        emitter.visitLabel(l);
        emitter.visitJumpInsn(opcode, l);
    }

    public static void emitTagWithType(MethodVisitor writer,String classType) {
        // Does nothing unless the class-cast check flag is set. When it is, dup, ldc and swap
        // leave value, type constant, value for the helper, with the original value beneath.
        if(RebelFlags.isCheckClassCast()) {
            writer.visitInsn(89);
            writer.visitLdcInsn(TypeDescriptor.getObjectType(classType));
            writer.visitInsn(95);
            CastForwarding.emitCheckClassCastException(writer);
        }
    }

    /**
     * Order of the two strings does not matter: whichever is a single character is taken as the
     * primitive descriptor and the other must equal its box type's descriptor. If neither is a
     * single character, name stays null and the result is false; if both are, the first is treated
     * as the primitive.
     */
    public static boolean matchesPrimitiveDescriptor(String className,String desc) {
        String name = null;
        if(isSingleCharacter(className)) {
            name = desc;
            desc = className;
        } else if(isSingleCharacter(desc)) {
            name = className;
        }

        return name != null && name.equals(TypeDescriptor.getObjectType(PrimitiveType.fromChar(desc.charAt(0)).boxInternalName).getDescriptor());
    }

    public static TypeDescriptor addArrayDimensions(int dimensions,TypeDescriptor desc) {
        if(dimensions==0) return desc;
        String name = desc.getDescriptor();
        StringBuilder sb = new StringBuilder(name.length() + dimensions);
        while(dimensions-- > 0) {
            sb.append('[');
        }
        sb.append(name);

        return TypeDescriptor.getType(sb.toString());
    }

    public static boolean isSingleCharacter(String s) {
        return s.length() == 1;
    }

    public static boolean isPrimitive(TypeDescriptor desc) {
        return desc.getSort() <= 8;
    }

    public static void emitModifiersAnnotation(MethodVisitor writer, int modifiers) {
        // A fixed bit is ORed into the modifiers before they are recorded on the annotation, so
        // the stored value is never exactly the one passed in.
        modifiers = modifiers | 131072;
        AnnotationVisitor av = writer.visitAnnotation(TypeDescriptor.getDescriptor(ModifiersAnnotation.class), true);
        av.visit("modifiers",modifiers);
        av.visitEnd();
    }
}
