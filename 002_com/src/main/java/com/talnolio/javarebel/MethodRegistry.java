/*
 * Wraps each reported lambda in a LambdaInfo that points back to this table and appends it to the
 * inherited lambdas list in the order the lambdas are reported.
 */
package com.talnolio.javarebel;

public class MethodRegistry extends LambdaTable {

  MethodRegistry(ClassChange owner) {
    super(owner);
  }

  public void addLambda(String enclosingMethod, String enclosingMethodDesc, int lineNumber, String samMethodName, String invokedType, TypeDescriptor samMethodType, Handle originalImplMethod, Handle implMethod, TypeDescriptor instantiatedMethodType, TypeDescriptor[] markers, TypeDescriptor[] bridges) {
    LambdaInfo info = new LambdaInfo(this, enclosingMethod, enclosingMethodDesc, lineNumber, samMethodName, invokedType, samMethodType, originalImplMethod, implMethod, instantiatedMethodType, markers, bridges);
    lambdas.add(info);
  }
}
