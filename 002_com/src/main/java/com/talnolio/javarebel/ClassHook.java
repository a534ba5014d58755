/*
 * Intercepts four Class methods (getName, isAssignableFrom, isInstance and cast) and reroutes them
 * to forwarding code. This covers INVOKEVIRTUAL instructions, reflective Method.invoke calls and
 * method handle resolution. One shared instance is registered with HookRegistry2. In the bytecode
 * path, some calling classes are left alone for getName, isAssignableFrom and isInstance, so those
 * callers keep the plain JDK call.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebelbase.facade.ReflectionFacade;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;

public class ClassHook implements BytecodeHook {

  private static final ClassHook INSTANCE = new ClassHook();

  public static ClassHook getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean rewriteInstruction(MethodVisitor ce, int opcode, String owner, String name, String desc, HookContext c) {

    // 182 = INVOKEVIRTUAL
    if (opcode != Opcodes.INVOKEVIRTUAL || !owner.equals(ClassSetHolder.CLASS_NAME)) {
      return false;
    }

    // getName is left alone when the instruction sits in sun/invoke/util classes or in MethodType
    // and its form and helper classes, so those keep calling the JDK method directly.
    if (name.equals("getName") && !c.getClassName().startsWith("sun/invoke/util/") && !c.getClassName().equals("java/lang/invoke/MethodType") && !c.getClassName().equals("java/lang/invoke/MethodTypeForm") && !c.getClassName().equals("java/lang/invoke/MethodTypeHelper")) {
      // Class.getName -> forwarded getName
      // The stack is:
      // class
      ClassReflectionForwarding.emitGetName(ce);
      // name

      return true;
    }
    else if (name.equals("isAssignableFrom") && desc.equals("(Ljava/lang/Class;)Z") && !c.getClassName().equals("org/eclipse/virgo/kernel/userregion/internal/equinox/KernelBundleClassLoader") && !c.getClassName().equals("java/lang/reflect/Proxy")) {
      // currentClass.isAssignableFrom(targetClass)
      ClassReflectionForwarding.emitIsAssignableFrom(ce);
      return true;
    }
    else if (!c.getClassName().equals("java/lang/Class") && name.equals("isInstance") && desc.equals("(Ljava/lang/Object;)Z")) {
      // currentClass.isInstance(value) -> isInstance(currentClass, value)
      ClassReflectionForwarding.emitIsInstance(ce);
      return true;
    }
    else if (name.equals("cast") && desc.equals("(Ljava/lang/Object;)Ljava/lang/Object;")) {
      // The stack is:
      // class object
      ClassReflectionForwarding.emitCast(ce);
      // value
      return true;
    }
    return false;
  }

  /**
   * Casts the receiver o to Class and hands it to ReflectionFacade together with the raw first
   * argument. Only isAssignableFrom checks its argument with argsMatch, so a non-Class argument
   * there yields null and falls through to later hooks.
   */
  @Override
  public HookResult invokeReflective(Method m, Object o, Object[] args) {
    Class clazz = m.getDeclaringClass();
    String name = m.getName();

    if (clazz != Class.class) {
      return null;
    }

    Class c = (Class) o;

    if (name.equals("getName")) {
      return HookResult.success(ReflectionFacade.getName(c));
    }
    else if (name.equals("isAssignableFrom")) {
      if (ReflectArgs.argsMatch(args, Class.class)) {
        return HookResult.success(ReflectionFacade.isAssignableFrom(c, (Class) args[0]));
      }
    }
    else if (name.equals("isInstance")) {
      return HookResult.success(ReflectionFacade.isInstance(c, args[0]));
    }
    else if (name.equals("cast")) {
      return HookResult.success(ReflectionFacade.cast(c, args[0]));
    }
    return null;
  }

  /**
   * Returns the prebuilt ClassMethodHandles handle whenever the owner is Class and the name
   * matches, whatever the MethodType and whatever isField says.
   */
  @Override
  public MethodHandle bindHandle(MethodHandle target, Class<?> clazz, String name, MethodType type, boolean isField) {
    if (clazz != Class.class) {
      return null;
    }
    if (name.equals("getName")) {
      return ClassMethodHandles.getNameHandle;
    }
    else if (name.equals("isAssignableFrom")) {
      return ClassMethodHandles.isAssignableFromHandle;
    }
    else if (name.equals("isInstance")) {
      return ClassMethodHandles.isInstanceHandle;
    }
    else if (name.equals("cast")) {
      return ClassMethodHandles.castHandle;
    }
    return null;
  }
}
