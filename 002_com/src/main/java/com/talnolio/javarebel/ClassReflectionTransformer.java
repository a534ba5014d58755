/*
 * Makes calls on Class methods run against the class that VersionFacade.getCurrentClass returns
 * for the receiver, in three forms: rewriteInstruction emits bytecode around an INVOKEVIRTUAL in a
 * class being transformed, invokeReflective adjusts the receiver and arguments of a reflective
 * call, and bindHandle wraps a method handle. All three leave getResource, getResourceAsStream,
 * getName, isAssignableFrom, isInstance and cast alone. Annotation types are resolved the same
 * way, parameter-type arrays are converted against the resolved class, and interface arrays pass
 * through MemberFilter.
 */
package com.talnolio.javarebel;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import com.talnolio.jrebelbase.facade.MemberFilter;
import com.talnolio.jrebelbase.facade.ReflectionFacade;
import com.talnolio.jrebelbase.facade.ValueConverter;
import com.talnolio.jrebelbase.facade.VersionFacade;

class ClassReflectionTransformer implements BytecodeHook {

    @Override
    public boolean rewriteInstruction(MethodVisitor emitter, int opcode, String owner, String name, String desc, HookContext hookContext) {
        String className = hookContext.getClassName();
        boolean cached = hookContext.isCached();
        if (opcode != Opcodes.INVOKEVIRTUAL) {
            return false;
        } else if (!owner.equals(ClassSetHolder.CLASS_NAME)) {
            return false;
        } else if (className.startsWith("java/lang/invoke/")) {
            return false;
        } else if (name.equals("getResource") || name.equals("getResourceAsStream")) {
            return false; // no rewriting
        } else if (name.equals("getName") || name.equals("isAssignableFrom") || name.equals("isInstance") || name.equals("cast")) {
            return false;
        } else if (name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
            // The stack here is receiver, types array; the helper folds both into one holder
            // object whose clazz and args fields are read back below.
            if (cached) {
                emitter.visitLdcInsn(TypeDescriptor.getObjectType(className));
                ReflectionEmitter.emitConvertArgsExact(emitter);
            } else {
                ReflectionEmitter.emitConvertArgs(emitter);
            }
            // unpack the converted class and parameter types
            emitter.visitInsn(Opcodes.DUP);
            // From holder, holder: reading clazz and then SWAP gives clazz, holder, and reading
            // args leaves clazz, args, as the call's descriptor expects.
            emitter.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONVERTED_ARGS_NAME, "clazz", ClassSetHolder.CLASS_DESC);
            emitter.visitInsn(Opcodes.SWAP);
            emitter.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONVERTED_ARGS_NAME, "args", "[" + ClassSetHolder.CLASS_DESC);
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
        } else if (name.equals("getMethod") || name.equals("getDeclaredMethod")) {
            if (cached) {
                emitter.visitLdcInsn(TypeDescriptor.getObjectType(className));
                ReflectionEmitter.emitConvertArgsAndNameExact(emitter);
            } else {
                ReflectionEmitter.emitConvertArgsAndName(emitter);
            }
            // unpack the converted class, name and parameter types
            emitter.visitInsn(Opcodes.DUP);
            emitter.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONVERTED_ARGS_NAME, "clazz", ClassSetHolder.CLASS_DESC);
            emitter.visitInsn(Opcodes.SWAP);
            // Same pattern for the name: clazz, holder becomes clazz, holder, name, SWAP gives
            // clazz, name, holder, and reading args leaves clazz, name, args.
            emitter.visitInsn(Opcodes.DUP);
            emitter.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONVERTED_ARGS_NAME, "name", ClassSetHolder.STRING_DESC);
            emitter.visitInsn(Opcodes.SWAP);
            emitter.visitFieldInsn(Opcodes.GETFIELD, ClassSetHolder.CONVERTED_ARGS_NAME, "args", "[" + ClassSetHolder.CLASS_DESC);
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
        } else if (name.equals("getAnnotation") ||
                   name.equals("isAnnotationPresent") ||
                   name.equals("getAnnotationsByType") ||
                   name.equals("getDeclaredAnnotation") ||
                   name.equals("getDeclaredAnnotationsByType")) {
            // The stack is receiver, annotation type. The top value is resolved first, SWAP lifts
            // the receiver so it can be resolved, and the second SWAP restores the original order
            // with both values resolved.
            if (cached) {
                emitter.visitLdcInsn(TypeDescriptor.getObjectType(className));
                ReflectionEmitter.emitGetCurrentClassExact(emitter);
                emitter.visitInsn(Opcodes.SWAP);
                emitter.visitLdcInsn(TypeDescriptor.getObjectType(className));
                ReflectionEmitter.emitGetCurrentClassExact(emitter);
                emitter.visitInsn(Opcodes.SWAP);
            } else {
                ReflectionEmitter.emitGetCurrentClass(emitter);
                emitter.visitInsn(Opcodes.SWAP);
                ReflectionEmitter.emitGetCurrentClass(emitter);
                emitter.visitInsn(Opcodes.SWAP);
            }
            return false;
        } else if (name.equals("getDeclaredField") || name.equals("getField")) {
            // The stack is receiver, field name; the SWAPs bring the receiver to the top for
            // resolving and then put it back under the name.
            emitter.visitInsn(Opcodes.SWAP);
            if (cached) {
                emitter.visitLdcInsn(TypeDescriptor.getObjectType(className));
                ReflectionEmitter.emitGetCurrentClassExact(emitter);
            } else {
                ReflectionEmitter.emitGetCurrentClass(emitter);
            }
            emitter.visitInsn(Opcodes.SWAP);
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
        } else if (name.equals("getInterfaces") && desc.equals("()[Ljava/lang/Class;")) {
            // Only the exact no-argument descriptor is forwarded; the array it yields then passes
            // through the member filter.
            ClassReflectionForwarding.emitGetInterfaces(emitter);
            MemberFilterForwarding.emitFilterInterfaces(emitter);
        } else if (name.equals("getSuperclass") && desc.equals("()Ljava/lang/Class;")) {
            ClassReflectionForwarding.emitGetSuperclass(emitter);
        } else if (name.equals("getGenericSuperclass") && desc.equals("()Ljava/lang/reflect/Type;")) {
            ClassReflectionForwarding.emitGetGenericSuperclass(emitter);
        } else if (!className.equals("java/lang/Class") &&
                   desc.startsWith("()") &&
                   !name.startsWith("getName") &&
                   !name.startsWith("getClassLoader") &&
                   !name.equals("getPackageName") &&
                   !name.equals("getModule") &&
                   !name.equals("isArray") &&
                   !name.equals("isPrimitive") &&
                   (name.startsWith("get") ||
                    name.startsWith("is") ||
                    name.endsWith("newInstance")) ||
                   name.equals("getPermittedSubclasses")) {
            // && binds tighter than ||, so getPermittedSubclasses lands here for any caller and
            // any descriptor. Other names need a caller other than java/lang/Class, no arguments,
            // a get or is prefix or a newInstance suffix, and none of the excluded names. Example:
            // getDeclaredMethods() gets a resolved receiver, while isArray() does not.
            if (cached) {
                emitter.visitLdcInsn(TypeDescriptor.getObjectType(className));
                ReflectionEmitter.emitGetCurrentClassExact(emitter);
            } else {
                ReflectionEmitter.emitGetCurrentClass(emitter);
            }
            emitter.visitMethodInsn(opcode, owner, name, desc, false);
        } else {
            return false;
        }
        return true;
    }

    @Override
    public HookResult invokeReflective(Method method, Object receiverInstance, Object[] args) {
        Class<?> declaringClass = method.getDeclaringClass();
        String name = method.getName();

        if (declaringClass != Class.class) {
            return null;
        }


        if (name.equals("getResource") || name.equals("getResourceAsStream")) {
            return null; // no rewriting
        } else if (name.equals("getName") || name.equals("isAssignableFrom") || name.equals("isInstance") || name.equals("cast")) {
            return null;
        }

        // Resolved up front because every remaining path uses it; the cast assumes the receiver is
        // a Class.
        Class<?> currentClass = (Class<?>) VersionFacade.getCurrentClass((Class<?>) receiverInstance);

        if (name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
            // Any argument shape other than a single Class[] returns the resolved receiver with
            // args untouched.
            if (ReflectArgs.argsMatch(args, Class[].class)) {
                args[0] = ValueConverter.convertParamTypes((Class<?>[]) args[0], currentClass);
            } else {
                return HookResult.failure(currentClass, args);
            }
        } else if (name.equals("getMethod") || name.equals("getDeclaredMethod")) {
            if (name.equals("getMethod") || ReflectArgs.argsMatch(args, String.class, Class[].class)) {
                args[1] = ValueConverter.convertParamTypes((Class<?>[]) args[1], currentClass);
            } else {
                return HookResult.failure(currentClass, args);
            }
        } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") ||
                name.equals("getAnnotationsByType") ||
                name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
            if (ReflectArgs.argsMatch(args, Class.class)) {
                // The annotation type is resolved as well, matching the bytecode path.
                args[0] = (Class<?>) VersionFacade.getCurrentClass((Class<?>) args[0]);
            } else {
                return HookResult.failure(currentClass, args);
            }
        } else if (name.equals("getInterfaces")) {
            return HookResult.success(
                MemberFilter.filterInterfaces(currentClass.getInterfaces())
            );
        } else if (name.equals("getSuperclass")) {
            return HookResult.success(
                ReflectionFacade.getSuperclass(currentClass)
            );
        } else if (name.equals("getGenericSuperclass")) {
            return HookResult.success(
                ReflectionFacade.getGenericSuperclass(currentClass)
            );
        } else {
            // Any other Class method, for example getDeclaredMethods, still proceeds on the
            // resolved receiver.
            return HookResult.failure(currentClass, args);
        }

        return HookResult.failure(currentClass, args);
    }

    @Override
    public MethodHandle bindHandle(MethodHandle handle, Class<?> declaringClass, String name, MethodType type, boolean classFinal) {
        if (declaringClass != Class.class) {
            return null;
        }

        if (name.equals("getResource") || name.equals("getResourceAsStream")) {
            return null; // no rewriting
        } else if (name.equals("getName") || name.equals("isAssignableFrom") || name.equals("isInstance") || name.equals("cast") || classFinal) {
            return null;
        }

        // The sequence moves the types array ahead of the receiver so that convertParamTypes,
        // typed (Class[], Class), consumes both. The dropped Class[] slot takes the original
        // array, so the target uses only the converted one. Because the receiver filter is applied
        // outermost, the conversion runs against the current class.
        if (name.equals("getConstructor") || name.equals("getDeclaredConstructor")) {
            // (Class, Class[]) -> Constructor
            handle = MethodHandles.permuteArguments(handle, MethodType.methodType(Constructor.class, Class[].class, Class.class), 1, 0);
            // (Class[], Class) -> Constructor
            handle = MethodHandles.dropArguments(handle, 1, Class[].class);
            // (Class[], Class[], Class) -> Constructor
            handle = MethodHandles.foldArguments(handle, ClassHandles.convertParamTypesHandle);
            // (Class[], Class) -> Constructor
            handle = MethodHandles.permuteArguments(handle, MethodType.methodType(Constructor.class, Class.class, Class[].class), 1, 0);
        } else if (name.equals("getMethod") || name.equals("getDeclaredMethod")) {
            // (Class, String, Class[]) -> Method
            handle = MethodHandles.permuteArguments(handle, MethodType.methodType(Method.class, Class[].class, Class.class, String.class), 1, 2, 0);
            // (Class[], Class, String) -> Method
            handle = MethodHandles.dropArguments(handle, 1, Class[].class);
            // (Class[], Class[], Class, String) -> Method
            handle = MethodHandles.foldArguments(handle, ClassHandles.convertParamTypesHandle);
            // (Class[], Class, String) -> Method
            handle = MethodHandles.permuteArguments(handle, MethodType.methodType(Method.class, Class.class, String.class, Class[].class), 2, 0, 1);
        } else if (name.equals("getAnnotation") || name.equals("isAnnotationPresent") ||
                   name.equals("getAnnotationsByType") ||
                   name.equals("getDeclaredAnnotation") || name.equals("getDeclaredAnnotationsByType")) {
            // Argument 1 is the annotation type, resolved like the receiver.
            handle = MethodHandles.filterArguments(handle, 1, ClassHandles.getCurrentClassHandle);
        } else if (name.equals("getInterfaces")) {
            handle = MethodHandles.filterReturnValue(handle, ClassHandles.filterInterfacesHandle);
        } else if (name.equals("getSuperclass")) {
            // The facade handle takes the receiver itself, so no receiver filter is added.
            return ClassHandles.getSuperclassHandle;
        } else if (name.equals("getGenericSuperclass")) {
            return ClassHandles.getGenericSuperclassHandle;
        }

        // resolve the receiver class to its current version
        handle = MethodHandles.filterArguments(handle, 0, ClassHandles.getCurrentClassHandle);
        return handle;
    }

}
