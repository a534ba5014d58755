/*
 * Holds what was recorded about one lambda creation site: the enclosing method and line, the
 * functional method name and types, and the implementation method handle. lambdaClass starts null
 * and is set by LambdaList.registerLambda once a runtime lambda class matches this entry;
 * targetClass and samMethod are also mutable and start null. An entry reaches its LambdaRegistry
 * through the list that owns it.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

public class LambdaEntry {

  public final String enclosingMethod;

  public final String enclosingMethodDesc;

  public final int lineNumber;

  public final String samMethodName;

  public final String invokedTypeDesc;

  public final TypeDescriptor invokedType;

  public final TypeDescriptor samMethodType;

  public final Handle implMethod;

  public final TypeDescriptor instantiatedMethodType;

  public Class<?> lambdaClass;

  public Class<?> targetClass;

  public Method samMethod;

  /**
   * The list that created this entry; getRegistry reads the registry through it.
   */
  final LambdaList owner;

  LambdaEntry(LambdaList list, String enclosingMethod, String enclosingMethodDesc, int lineNumber, String samMethodName,
              String invokedTypeDesc, TypeDescriptor samMethodType, Handle implMethod,
              TypeDescriptor instantiatedMethodType) {
    this.owner = list;
    this.enclosingMethod = enclosingMethod;
    this.enclosingMethodDesc = enclosingMethodDesc;
    this.lineNumber = lineNumber;
    this.samMethodName = samMethodName;
    this.invokedTypeDesc = invokedTypeDesc;
    // Derived from invokedTypeDesc, taking the return type of that method descriptor.
    this.invokedType = TypeDescriptor.getReturnType(invokedTypeDesc);
    this.samMethodType = samMethodType;
    this.implMethod = implMethod;
    this.instantiatedMethodType = instantiatedMethodType;
  }

  LambdaRegistry getRegistry() {
    return owner.registry;
  }

  @Override
  public String toString() {
    // Multi-line text for trace output; lambdaClass, targetClass and samMethod are not included.
    return "Info{" +
        "enclosingMethod='" + enclosingMethod + '\'' +
        ",\n\t enclosingMethodDesc='" + enclosingMethodDesc + '\'' +
        ",\n\t lineNumber=" + lineNumber +
        ",\n\t samMethodName='" + samMethodName + '\'' +
        ",\n\t invokedTypeDesc='" + invokedTypeDesc + '\'' +
        ",\n\t samMethodType=" + samMethodType +
        ",\n\t implMethod=" + implMethod +
        ",\n\t instantiatedMethodType=" + instantiatedMethodType +
        '}';
  }
}
