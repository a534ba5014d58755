/*
 * Reflected generic parameter types are checked against the access flags of RebelReflection's
 * versioned method descriptor, not the Method's own modifiers. The input is returned unchanged
 * while LoadingState reports loading.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.LoadingState;
import com.talnolio.javarebel.RebelReflection;
import com.talnolio.javarebel.ProxyHolder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;

/**
 * Drops the leading generic parameter type of versioned methods that are
 * neither static nor abstract.
 */
public class MethodGenericTypes {

  public static Type[] getMethodGenericParameterTypes(Type[] types, Method method) throws ClassNotFoundException {
    if (LoadingState.isLoading()) {
      return types;
    }
    ProxyHolder holder = RebelReflection.getVersionedMethodDescriptor(method);
    // For a non-static, non-abstract method with types [String, int], the result is [int]. An
    // empty array is returned as it is.
    if (types.length > 0 && !Modifier.isStatic(holder.getAccess()) && !Modifier.isAbstract(holder.getAccess())) {
      Type[] fixed = new Type[types.length - 1];
      System.arraycopy(types, 1, fixed, 0, types.length - 1);
      return fixed;
    } else {
      return types;
    }
  }
}
