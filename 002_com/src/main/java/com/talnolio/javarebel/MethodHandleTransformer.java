/*
 * Adapts method-handle invocation and type conversion through MethodHandleFacade, in bytecode,
 * reflective and handle-binding forms. Apart from the bytecode rewrite of invokeExact, every path
 * acts only when EnvironmentCheck.isIbmOrOpenJ9 is true. invokeWithArguments has its argument
 * array passed through preInvokeWithArguments first. asType and explicitCastArguments have their
 * source handle replaced by the result of makeConvertingHandle before the original call runs.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

import com.talnolio.jrebelbase.facade.MethodHandleFacade;

class MethodHandleTransformer implements BytecodeHook {

    @Override
    public boolean rewriteInstruction(MethodVisitor emitter, int opcode, String owner, String name, String desc, HookContext hookContext) {
        // Short-circuit: once the first rewrite emits, asType handling is not tried for the same
        // instruction.
        return rewriteInvokeWithArguments(emitter, opcode, owner, name, desc, hookContext) ||
               rewriteAsType(emitter, opcode, owner, name, desc, hookContext);
    }

    private boolean rewriteInvokeWithArguments(MethodVisitor emitter, int opcode, String owner, String name, String desc, HookContext hookContext) {
        if (opcode != Opcodes.INVOKEVIRTUAL || !owner.equals("java/lang/invoke/MethodHandle")) {
            return false;
        } else if ((EnvironmentCheck.isIbmOrOpenJ9() && name.equals("invoke") || name.equals("invokeExact")) && !hookContext.getClassName().startsWith("java/lang/invoke/")) {
            MethodHandleInvoker.emitMethodHandleCall(emitter, name, desc, hookContext);
            return true;
        } else if (EnvironmentCheck.isIbmOrOpenJ9() && name.equals("invokeWithArguments") && desc.equals("([Ljava/lang/Object;)Ljava/lang/Object;")) {
            // target, args
            emitter.visitInsn(Opcodes.SWAP);
            // args, target
            emitter.visitInsn(Opcodes.DUP_X1);
            // target, args, target
            emitter.visitInsn(Opcodes.SWAP);
            // target, target, args
            MethodHandleEmitter.emitPreInvokeWithArguments(emitter);
            // target, converted args
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
            // The target was duplicated because it is used twice: as the first argument of
            // preInvokeWithArguments and as the receiver of the original call.
            return true;
        } else {
            return false;
        }
    }

    /**
     * asType takes (handle, type) as receiver plus argument, and explicitCastArguments takes them
     * as two static arguments, so one stack shuffle serves both. The type is copied under the
     * handle so that makeConvertingHandle can consume the handle and the type.
     */
    private boolean rewriteAsType(MethodVisitor emitter, int opcode, String owner, String name, String desc, HookContext hookContext) {
        if (!EnvironmentCheck.isIbmOrOpenJ9() || hookContext.getClassName().startsWith("java/lang/invoke/")) {
            return false;
        } else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals("java/lang/invoke/MethodHandle") && name.equals("asType") ||
            opcode == Opcodes.INVOKESTATIC && owner.equals("java/lang/invoke/MethodHandles") && name.equals("explicitCastArguments")) {
            // handle, type
            emitter.visitInsn(Opcodes.DUP_X1);
            // type, handle, type
            MethodHandleEmitter.emitMakeConvertingHandle(emitter);
            // type, converting_handle
            emitter.visitInsn(Opcodes.SWAP);
            // converting_handle, type
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public HookResult invokeReflective(Method method, Object receiverInstance, Object[] args) {
        if (!EnvironmentCheck.isIbmOrOpenJ9()) {
            return null;
        }

        Class<?> declaringClass = method.getDeclaringClass();
        String name = method.getName();

        // Each match returns failure with the receiver or args swapped; an argument shape that
        // does not match falls through to null.
        if (MethodHandle.class == declaringClass && "invokeWithArguments".equals(name)) {
            if (ReflectArgs.argsMatch(args, Object[].class)) {
                MethodHandle receiverHandle = (MethodHandle) receiverInstance;
                args[0] = MethodHandleFacade.preInvokeWithArguments(receiverHandle, (Object[]) args[0]);
                return HookResult.failure(receiverHandle, args);
            }
        } else if (MethodHandle.class == declaringClass && "asType".equals(name)) {
            if (ReflectArgs.argsMatch(args, MethodType.class)) {
                MethodHandle receiverHandle = (MethodHandle) receiverInstance;
                // The receiver of asType is replaced by the converting handle, while args keeps
                // the requested MethodType.
                return HookResult.failure(MethodHandleFacade.makeConvertingHandle(receiverHandle, (MethodType) args[0]), args);
            }
        } else if (MethodHandles.class == declaringClass && "explicitCastArguments".equals(name)) {
            if (ReflectArgs.argsMatch(args, MethodHandle.class, MethodType.class)) {
                args[0] = MethodHandleFacade.makeConvertingHandle((MethodHandle) args[0], (MethodType) args[1]);
                return HookResult.failure(receiverInstance, args);
            }
        }
        return null;
    }

    @Override
    public MethodHandle bindHandle(MethodHandle handle, Class<?> declaringClass, String name, MethodType type, boolean classFinal) {
        if (!EnvironmentCheck.isIbmOrOpenJ9()) {
            return null;
        }

        // Only the array-taking form typed (Object[])Object is adapted. The dropped Object[] slot
        // receives the original array, which preInvokeWithArguments has already read along with
        // the target, so the target gets the converted array in its place.
        if (MethodHandle.class == declaringClass && "invokeWithArguments".equals(name) && type.equals(MethodType.methodType(Object.class, Object[].class))) {
            // (MethodHandle, Object[]) -> Object
            handle = MethodHandles.permuteArguments(handle, MethodType.methodType(Object.class, Object[].class, MethodHandle.class), 1, 0);
            // (Object[], MethodHandle) -> Object
            handle = MethodHandles.dropArguments(handle, 2, Object[].class);
            // (Object[], MethodHandle, Object[]) -> Object
            handle = MethodHandles.foldArguments(handle, MethodHandleHelpers.preInvokeWithArgumentsHandle);
            // (MethodHandle, Object[]) -> Object
            return handle;
        } else if (MethodHandle.class == declaringClass && "asType".equals(name)) {
            // (MethodHandle, MethodType) -> MethodHandle
            handle = MethodHandles.dropArguments(handle, 1, MethodHandle.class);
            // (MethodHandle, MethodHandle, MethodType) -> MethodHandle
            handle = MethodHandles.foldArguments(handle, MethodHandleHelpers.makeConvertingHandleHandle);
            return handle;
        } else if (MethodHandles.class == declaringClass && "explicitCastArguments".equals(name)) {
            // explicitCastArguments is static with (MethodHandle, MethodType) parameters, the same
            // shape as asType with its receiver, so the same drop-and-fold replaces its first
            // argument with the converting handle.
            handle = MethodHandles.dropArguments(handle, 1, MethodHandle.class);
            handle = MethodHandles.foldArguments(handle, MethodHandleHelpers.makeConvertingHandleHandle);
            return handle;
        } else {
            return null;
        }
    }

}
