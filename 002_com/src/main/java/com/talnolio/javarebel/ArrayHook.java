/*
 * Redirects array operations to forwarding helpers at three levels: System.arraycopy, reflective
 * Array access, Arrays.copyOf/copyOfRange, and clone and hashCode on arrays. When bytecode is
 * instrumented, matching call instructions are replaced by emitted forwarding code. When a Method
 * is invoked reflectively, ArrayForwarder or ObjectHashes is called directly. When a method handle
 * is resolved, a prebuilt handle from ArrayMethodHandles is substituted. Each entry point
 * recognises a call by owner, name and signature, and answers false or null for anything else so
 * the registry can try its next hook; no state is kept between calls.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ArrayForwarder;
import com.talnolio.jrebelbase.facade.ObjectHashes;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

class ArrayHook implements BytecodeHook {

  /**
   * Matches on opcode, owner, name and the exact descriptor, so overloads such as Arrays.copyOf
   * for primitive arrays fall through untouched. Each branch must leave the operand stack as the
   * original call would. That is why the Object clone and hashCode branches duplicate the
   * receiver, still run the original call, and then hand both receiver and result to the
   * forwarding emitter.
   */
  @Override
  public boolean rewriteInstruction(MethodVisitor ce, int opcode, String owner, String name, String desc, HookContext ctx) {
    // 184 = INVOKESTATIC, 182 = INVOKEVIRTUAL
    if (opcode == Opcodes.INVOKESTATIC && name.equals("arraycopy") && owner.equals("java/lang/System") && desc.equals("(Ljava/lang/Object;ILjava/lang/Object;II)V")) {
      // Call System.arraycopy() on forwarders.
      // The stack is:
      // object int object int int
      ArrayForwarding.emitArraycopy(ce);
      // (nothing)

      return true;
    }
    else if (opcode == Opcodes.INVOKESTATIC && name.equals("get") && owner.equals("java/lang/reflect/Array") && desc.equals("(Ljava/lang/Object;I)Ljava/lang/Object;")) {
      // Call Array.get() on forwarders.
      // The stack is:
      // object int
      ArrayForwarding.emitArrayGet(ce);
      // value

      return true;
    }
    else if (opcode == Opcodes.INVOKESTATIC && name.equals("set") && owner.equals("java/lang/reflect/Array") && desc.equals("(Ljava/lang/Object;ILjava/lang/Object;)V")) {
      // Call Array.set() on forwarders.
      // The stack is:
      // object int object
      ArrayForwarding.emitArraySet(ce);
      // (nothing)

      return true;
    }
    else if (opcode == Opcodes.INVOKESTATIC && name.equals("getLength") && owner.equals("java/lang/reflect/Array") && desc.equals("(Ljava/lang/Object;)I")) {
      // Call Array.getLength() on forwarders.
      // The stack is:
      // object
      ArrayForwarding.emitGetLength(ce);
      // result

      return true;
    }
    else if (opcode == Opcodes.INVOKESTATIC && name.equals("copyOf") && owner.equals("java/util/Arrays") && desc.equals("([Ljava/lang/Object;ILjava/lang/Class;)[Ljava/lang/Object;")) {
      // Call Arrays.copyOf() on forwarders.
      // The stack is:
      // array int type
      ArrayForwarding.emitCopyOf(ce);
      // result

      return true;
    }
    else if (opcode == Opcodes.INVOKESTATIC && name.equals("copyOfRange") && owner.equals("java/util/Arrays") && desc.equals("([Ljava/lang/Object;IILjava/lang/Class;)[Ljava/lang/Object;")) {
      // Call Arrays.copyOfRange() on forwarders.
      // The stack is:
      // array int int type
      ArrayForwarding.emitCopyOfRange(ce);
      // result

      return true;
    }
    else if (opcode == Opcodes.INVOKEVIRTUAL && name.equals("clone") && desc.equals("()Ljava/lang/Object;") && owner.startsWith("[L") && !isExcluded(owner, ctx)) {
      // Forward cloning of object arrays unless the element type is excluded.
      // The stack is:
      // object
      ArrayForwarding.emitCloneArray(ce);
      // result

      return true;
    }
    else if (opcode == Opcodes.INVOKEVIRTUAL && name.equals("clone") && desc.equals("()Ljava/lang/Object;") && owner.equals(ClassSetHolder.OBJECT_NAME)) {
      // Keep the original clone call and pass its result through clone forwarding.
      // The stack is:
      // object
      ce.visitInsn(Opcodes.DUP);
      // object object
      ce.visitMethodInsn(opcode, owner, name, desc, false);
      // object result
      CloneForwarding.emitClone(ce);
      // result

      return true;
    }
    else if (opcode == Opcodes.INVOKEVIRTUAL && name.equals("hashCode") && desc.equals("()I") && (owner.equals(ClassSetHolder.OBJECT_NAME) || owner.startsWith("[L"))) {
      // Keep the original hashCode call and pass its result through array hash code forwarding.
      // The stack is:
      // object
      ce.visitInsn(Opcodes.DUP);
      // object object
      ce.visitMethodInsn(opcode, owner, name, desc, false);
      // object result
      HashCodeForwarding.emitGetArrayHashCode(ce);
      // result

      return true;
    }
    else {
      // Nothing matched; returning false lets HookRegistry2.dispatchInstruction offer the
      // instruction to the next hook.
      return false;
    }
  }

  /**
   * Decides whether an object-array clone keeps its plain form. An owner such as
   * [Ljava/lang/String; is parsed to its element type, and that type's internal name,
   * java/lang/String, is passed to the context's class filter through isFinalClass. When it
   * answers true, the clone branch above is skipped and the later checks are tried.
   */
  private static boolean isExcluded(String owner, HookContext ctx) {
    TypeDescriptor descriptor = TypeDescriptor.getObjectType(owner);
    return ctx.getClassFilter().isFinalClass(descriptor.getElementType().getInternalName());
  }

  /**
   * Dispatches a reflective Method.invoke on declaring class and name, then checks the boxed
   * arguments with ReflectArgs.argsMatch before unboxing them with toInt. Results are wrapped in
   * HookResult.success. Returning null, including when the arguments don't match, leaves the call
   * to the other hooks.
   */
  @Override
  public HookResult invokeReflective(Method m, Object o, Object[] args) {
    Class clazz = m.getDeclaringClass();
    String name = m.getName();
    if (clazz == System.class && name.equals("arraycopy")) {
      // The boxed int positions accept Byte, Short, Character or Integer, because argsMatch allows
      // primitive widening; toInt then converts whichever of those wrappers arrived.
      if (ReflectArgs.argsMatch(args, Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE)) {
        ArrayForwarder.arraycopy(args[0], ReflectArgs.toInt(args[1]), args[2], ReflectArgs.toInt(args[3]), ReflectArgs.toInt(args[4]));
        return HookResult.success(null);
      }
    }
    else if (clazz == Array.class) {
      if (name.equals("set")) {
        if (ReflectArgs.argsMatch(args, Object.class, Integer.TYPE, Object.class)) {
          ArrayForwarder.arraySet(args[0], ReflectArgs.toInt(args[1]), args[2]);
          return HookResult.success(null);
        }
      }
      else if (name.equals("get")) {
        // Only object arrays are forwarded; a primitive array such as int[] fails the Object[]
        // check, and the method ends with null.
        if (ReflectArgs.argsMatch(args, Object[].class, Integer.TYPE)) {
          return HookResult.success(ArrayForwarder.arrayLoad((Object[]) args[0], ReflectArgs.toInt(args[1])));
        }
      }
      else if (name.equals("getLength")) {
        if (ReflectArgs.argsMatch(args, Object[].class)) {
          return HookResult.success(ArrayForwarder.arrayLength((Object[]) args[0]));
        }
      }
    }
    else if (clazz == Arrays.class) {
      if (name.equals("copyOf")) {
        String desc = TypeDescriptor.getMethodDescriptor(m);
        // The descriptor comparison singles out the Object[] overload among the many copyOf
        // overloads before the arguments are cast.
        if (desc.equals("([Ljava/lang/Object;ILjava/lang/Class;)[Ljava/lang/Object;") && ReflectArgs.argsMatch(args, Object[].class, Integer.TYPE, Class.class)) {
          return HookResult.success(ArrayForwarder.copyOf((Object[]) args[0], ReflectArgs.toInt(args[1]), (Class) args[2]));
        }
      }
      else if (name.equals("copyOfRange")) {
        String desc = TypeDescriptor.getMethodDescriptor(m);
        if (desc.equals("([Ljava/lang/Object;IILjava/lang/Class;)[Ljava/lang/Object;") && ReflectArgs.argsMatch(args, Object[].class, Integer.class, Integer.class, Class.class)) {
          return HookResult.success(ArrayForwarder.copyOfRange((Object[]) args[0], ReflectArgs.toInt(args[1]), ReflectArgs.toInt(args[2]), (Class) args[3]));
        }
      }
    }
    else if (clazz.isArray() || clazz == Object.class) {
      // clazz may be Object, so the receiver itself is tested. A clone or hashCode on a non-array
      // or on a primitive array gets no result here and ends with null.
      if (name.equals("clone") && (o instanceof Object[])) {
        return HookResult.success(ArrayForwarder.cloneArray(o));
      }
      if (name.equals("hashCode") && (o instanceof Object[])) {
        // The receiver's own hashCode is computed first and passed along, matching the bytecode
        // branch, which also runs the original hashCode before forwarding.
        return HookResult.success(ObjectHashes.getArrayHashCode(o, o.hashCode()));
      }
    }
    return null;
  }

  /**
   * Replaces a method handle being resolved for one of the static array methods. The whole
   * MethodType is compared, so only the Object-typed overloads are swapped. The isField flag is
   * not consulted.
   */
  @Override
  public MethodHandle bindHandle(MethodHandle target, Class<?> clazz, String name, MethodType type, boolean isField) {
    if (clazz == System.class && name.equals("arraycopy") && type.equals(MethodType.methodType(void.class, Object.class, Integer.TYPE, Object.class, Integer.TYPE, Integer.TYPE))) {
      return ArrayMethodHandles.ARRAYCOPY_HANDLE;
    }
    if (clazz == Array.class) {
      if (name.equals("set") && type.equals(MethodType.methodType(void.class, Object.class, Integer.TYPE, Object.class))) {
        return ArrayMethodHandles.ARRAY_SET_HANDLE;
      }
      if (name.equals("get") && type.equals(MethodType.methodType(Object.class, Object.class, Integer.TYPE))) {
        return ArrayMethodHandles.ARRAY_GET_HANDLE;
      }
      if (name.equals("getLength") && type.equals(MethodType.methodType(Integer.TYPE, Object.class))) {
        return ArrayMethodHandles.ARRAY_LENGTH_HANDLE;
      }
    }
    else if (clazz == Arrays.class) {
      if (name.equals("copyOf") && type.equals(MethodType.methodType(Object[].class, Object[].class, Integer.TYPE, Class.class))) {
        return ArrayMethodHandles.COPY_OF_HANDLE;
      }
      if (name.equals("copyOfRange") && type.equals(MethodType.methodType(Object[].class, Object[].class, Integer.TYPE, Integer.TYPE, Class.class))) {
        return ArrayMethodHandles.COPY_OF_RANGE_HANDLE;
      }
    }
    else if (clazz.isArray() || clazz == Object.class) {
      if (name.equals("clone")) {
        // guardWithTest needs both branches to have the same type. The original target is
        // therefore adapted to (Object)Object to line up with CLONE_ARRAY_HANDLE, and the combined
        // handle is converted back to target.type() on return.
        MethodHandle fallback = target.asType(MethodType.methodType(Object.class, Object.class));
        // At run time the receiver is tested against Object[]. An object array goes to the
        // forwarding clone; anything else, including an int[], goes to the original.
        return MethodHandles.guardWithTest(ArrayMethodHandles.IS_ARRAY_INSTANCE_HANDLE, ArrayMethodHandles.CLONE_ARRAY_HANDLE, fallback).asType(target.type());
      }
      if (name.equals("hashCode")) {
        MethodHandle fallback = target.asType(MethodType.methodType(Integer.TYPE, Object.class));
        // foldArguments first runs fallback on the receiver and prepends its int result, which
        // gives the shape (int, Object). permuteArguments with order 1, 0 maps that onto
        // ARRAY_HASH_CODE_HANDLE's (Object, int). For a receiver r, the call therefore becomes
        // getArrayHashCode(r, r.hashCode()).
        MethodHandle content = MethodHandles.foldArguments(MethodHandles.permuteArguments(ArrayMethodHandles.ARRAY_HASH_CODE_HANDLE, MethodType.methodType(Integer.TYPE, Integer.TYPE, Object.class), 1, 0), fallback);
        // Object arrays get the forwarded hash; every other receiver gets only its original
        // hashCode.
        return MethodHandles.guardWithTest(ArrayMethodHandles.IS_ARRAY_INSTANCE_HANDLE, content, fallback).asType(target.type());
      }
    }
    return null;
  }
}
