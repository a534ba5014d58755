/*
 * Reads a method's generic parameter types through reflection inside an InstrumentationRegistry
 * enter/exit pair, then trims the result against the method's MemberDescriptor from
 * ReloadableMethods.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.InstrumentationRegistry;
import com.talnolio.javarebel.MemberDescriptor;
import com.talnolio.javarebel.ReloadableMethods;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Utility class for reading real parameter types.
 */
public class MethodParameterTypes {

  public static java.lang.reflect.Type[] getGenericParameterTypesInMonitor(Method method) throws ClassNotFoundException {
    // exit sits in finally, so every enter is paired even when reflection throws.
    InstrumentationRegistry.enter();
    try {
      return method.getGenericParameterTypes();
    } finally {
      InstrumentationRegistry.exit();
    }
  }

  public static java.lang.reflect.Type[] getGenericParameterTypes(Method method) throws ClassNotFoundException {
    java.lang.reflect.Type[] genericParameterTypes = getGenericParameterTypesInMonitor(method);
    MemberDescriptor memberDescriptor = ReloadableMethods.getDescriptor(method);
    // when the method is an instance non-abstract method then remove the first element from getGenericParameterTypes
    if (genericParameterTypes.length > 0
        && !Modifier.isStatic(memberDescriptor.getModifiers())
        && !Modifier.isAbstract(memberDescriptor.getModifiers())) {
      // Drops index 0. For a non-static, non-abstract descriptor, types {A, B, C} become {B, C}.
      // The modifiers come from the descriptor, not from the Method itself, and an empty array is
      // returned unchanged.
      java.lang.reflect.Type[] descriptorParamTypes = new java.lang.reflect.Type[genericParameterTypes.length - 1];
      System.arraycopy(genericParameterTypes, 1, descriptorParamTypes, 0, genericParameterTypes.length - 1);
      return descriptorParamTypes;
    }
    return genericParameterTypes;
  }
}
