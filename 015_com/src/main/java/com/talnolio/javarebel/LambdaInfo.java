/*
 * Records one lambda creation site. The enclosing method, line number, invoked type, functional
 * method name and type, implementation handles, and marker and bridge types are fixed at
 * construction. The runtime class and method are linked later through mutable fields. LambdaTable
 * creates, merges and scores these entries, and its registerLambda fills lambdaClass.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;

public class LambdaInfo {

  /**
   * LambdaTable compares this name with equals, which is why the constructor normalizes it.
   */
  final String enclosingMethod;
  final String enclosingMethodDesc;
  /**
   * LambdaTable treats -1 as an unknown line.
   */
  final int lineNumber;
  public final String samMethodName;
  public final String invokedTypeDesc;

  final TypeDescriptor invokedType;
  public final TypeDescriptor samMethodType;
  final HandleDescriptor originalImplMethod;
  public final HandleDescriptor implMethod;

  public final TypeDescriptor instantiatedMethodType;

  /**
   * These three are written after construction, by registerLambda or when mergeLambda carries them
   * over, so they are volatile for readers on other threads.
   */
  public volatile Class<?> lambdaClass;

  public volatile Class<?> generatedLambdaClass;
  public volatile Method lambdaMethod;

  public final TypeDescriptor[] markers;
  public final TypeDescriptor[] bridges;

  final LambdaTable owner;

  LambdaInfo(LambdaTable owner, String enclosingMethod, String enclosingMethodDesc, int lineNumber, String samMethodName, String invokedTypeDesc, TypeDescriptor samMethodType, HandleDescriptor originalImplMethod, HandleDescriptor implMethod, TypeDescriptor instantiatedMethodType, TypeDescriptor[] markers, TypeDescriptor[] bridges) {
    this.owner = owner;
    // Maps the instrumented static-initializer name back to <clinit>, so a site recorded under
    // either name compares equal in LambdaTable.
    this.enclosingMethod = "_jr$$rebel_clinit".equals(enclosingMethod) ? "<clinit>" : enclosingMethod;
    this.enclosingMethodDesc = enclosingMethodDesc;
    this.lineNumber = lineNumber;
    this.samMethodName = samMethodName;
    this.invokedTypeDesc = invokedTypeDesc;
    this.invokedType = TypeDescriptor.fromDescriptor(invokedTypeDesc);
    this.samMethodType = samMethodType;
    this.implMethod = implMethod;
    this.originalImplMethod = originalImplMethod;
    this.instantiatedMethodType = instantiatedMethodType;
    this.markers = markers;
    this.bridges = bridges;
  }

  ClassDescriptor getOwner() {
    // owner.owner is the ClassDescriptor that owns the LambdaTable holding this entry.
    return owner.owner;
  }

  @Override
  public String toString() {
    return "Info{" + "enclosingMethod='" + enclosingMethod + '\'' + ",\n\t enclosingMethodDesc='" + enclosingMethodDesc + '\'' + ",\n\t lineNumber=" + lineNumber + ",\n\t samMethodName='" + samMethodName + '\'' + ",\n\t invokedTypeDesc='" + invokedTypeDesc + '\'' + ",\n\t samMethodType=" + samMethodType + ",\n\t implMethod=" + implMethod + ",\n\t originalImplMethod=" + originalImplMethod + ",\n\t instantiatedMethodType=" + instantiatedMethodType + ",\n\t lambdaClass=" + lambdaClass + ",\n\t lambdaMethod=" + lambdaMethod + ",\n\t generatedLambdaClass=" + generatedLambdaClass + ",\n\t markers=" + ArrayUtils.arrayToString(markers) + ",\n\t bridges=" + ArrayUtils.arrayToString(bridges) + '}';
  }

  boolean isSpecial() {
    // True if any of the five type or handle strings carries a method suffix. mergeLambda uses
    // this to decide which of two matching entries to keep.
    return MethodNames.hasMethodSuffix(invokedTypeDesc) || MethodNames.hasMethodSuffix(implMethod.getOwner()) || MethodNames.hasMethodSuffix(implMethod.getDescriptor()) || MethodNames.hasMethodSuffix(originalImplMethod.getOwner()) || MethodNames.hasMethodSuffix(originalImplMethod.getDescriptor());
  }
}
