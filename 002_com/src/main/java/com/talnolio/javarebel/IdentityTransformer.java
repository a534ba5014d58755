/*
 * Routes calls that observe identity or runtime class through facades, in bytecode, reflective and
 * handle-binding forms. No-argument Enum instance methods run on VersionFacade.getCurrentInstance
 * of the receiver, and System.identityHashCode goes to ObjectHashes. The class that getClass
 * returns is passed with the object to VersionFacade.fixClass. Before any of this,
 * rewriteInstruction renames calls flagged by NativeMessDetector.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.talnolio.jrebelbase.facade.ObjectHashes;
import com.talnolio.jrebelbase.facade.VersionFacade;

class IdentityTransformer implements BytecodeHook {

    @Override
    public boolean rewriteInstruction(MethodVisitor emitter, int opcode, String owner, String name, String desc, HookContext hookContext) {
        // Checked first, so a flagged call is only renamed. The loader check does not apply to
        // INVOKEINTERFACE, and the opcode, owner and descriptor are kept.
        if (NativeMessDetector.isNativeHookRequired(owner, name, desc) ||
            opcode != Opcodes.INVOKEINTERFACE && NativeMessDetector.isHookedInLoader(hookContext.getClassLoader(), owner, name, desc)) {
            String methodName = NativeMessDetector.jnimMethodName(name);
            emitter.visitMethodInsn(opcode, owner, methodName, desc, false);
            return true;
        } else if (opcode == Opcodes.INVOKEVIRTUAL && owner.equals(ClassSetHolder.ENUM_NAME) && desc.startsWith("()")) {
            // call the method on the current version of the enum instance
            OriginForwarding.emitGetCurrentInstance(emitter);
            // The cast gives the replaced receiver the enum type the call needs in order to
            // verify.
            emitter.visitTypeInsn(Opcodes.CHECKCAST, ClassSetHolder.ENUM_NAME);
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
            return true;
        } else if (opcode == Opcodes.INVOKESTATIC && name.equals("identityHashCode") && owner.equals("java/lang/System") && desc.equals("(Ljava/lang/Object;)I")) {
            HashCodeForwarding.emitGetIdentityHashCode(emitter);
            return true;
        } else if (opcode != Opcodes.INVOKESTATIC && name.equals("getClass") && desc.equals("()Ljava/lang/Class;")) {
            emitter.visitInsn(Opcodes.DUP); // DUP: object, object
            // Emitted as INVOKEVIRTUAL on Object, whatever the original opcode or owner was.
            emitter.visitMethodInsn(Opcodes.INVOKEVIRTUAL, ClassSetHolder.OBJECT_NAME, name, desc, false); // object, class
            OriginForwarding.emitFixClass(emitter); // class
            return true;
        } else {
            return false;
        }
    }

    @Override
    public HookResult invokeReflective(Method method, Object receiverInstance, Object[] args) {
        Class<?> declaringClass = method.getDeclaringClass();
        String name = method.getName();

        // Covers only parameterless instance methods declared by Enum itself; failure proceeds
        // with the current instance as the receiver.
        if (declaringClass == Enum.class && !Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0) {
            Object currentInstance = VersionFacade.getCurrentInstance(receiverInstance);
            return HookResult.failure(currentInstance, args);
        } else if (declaringClass == System.class && name.equals("identityHashCode")) {
            return HookResult.success(ObjectHashes.getIdentityHashCode(args[0]));
        } else if (declaringClass == Object.class && name.equals("getClass") && receiverInstance != null) {
            Class<?> proto = receiverInstance.getClass();
            Class<?> result = (Class<?>) VersionFacade.fixClass(receiverInstance, proto);
            return HookResult.success(result);
        }
        return null;
    }

    @Override
    public MethodHandle bindHandle(MethodHandle handle, Class<?> declaringClass, String name, MethodType type, boolean classFinal) {
        if (Enum.class.isAssignableFrom(declaringClass) && !classFinal && type.parameterCount() == 0) {
            // Example: ordinal() typed (Enum)int is widened to (Object)Object with boxing so the
            // Object-typed filter fits. Its receiver then goes through getCurrentInstance, and
            // asType back to (Enum)int unboxes and casts.
            MethodType originalType = handle.type();
            // Object -> Object
            handle = handle.asType(MethodType.methodType(Object.class, Object.class));
            handle = MethodHandles.filterArguments(handle, 0, IdentityHandles.getCurrentInstanceHandle);
            // back to the original type
            handle = handle.asType(originalType);
            return handle;
        } else if (declaringClass == System.class && name.equals("identityHashCode")) {
            return IdentityHandles.getIdentityHashCodeHandle;
        } else if (name.equals("getClass") && type.returnType() == Class.class && type.parameterCount() == 0) {
            // Matches any declaring class. The fold calls getClass on the object, then fixClass
            // receives that object and class, giving (Object)Class, which is converted back to the
            // caller's handle type.
            MethodHandle getClassHandle = handle.asType(MethodType.methodType(Class.class, Object.class));
            // (Class, Object) -> Class
            MethodHandle fixingHandle = MethodHandles.permuteArguments(IdentityHandles.fixClassHandle, MethodType.methodType(Class.class, Class.class, Object.class), 1, 0);
            fixingHandle = MethodHandles.foldArguments(fixingHandle, getClassHandle);
            return fixingHandle.asType(handle.type());
        }
        return null;
    }

}
