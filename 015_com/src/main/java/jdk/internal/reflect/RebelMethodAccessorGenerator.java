/*
 * Builds a method accessor by passing the given name, declaring class, parameter types, return
 * type and modifiers to MethodAccessorGenerator, with an empty class array.
 */
package jdk.internal.reflect;

public class RebelMethodAccessorGenerator {
  public static Object getAccessorWithParams(String methodName, Class<?> declaringClass, Class<?>[] parameterTypes, Class<?> returnType, int modifiers) {
    MethodAccessorGenerator mag = new MethodAccessorGenerator();
    return mag.generateMethod(declaringClass, methodName, parameterTypes, returnType, new Class[]{}, modifiers);
  }
}
