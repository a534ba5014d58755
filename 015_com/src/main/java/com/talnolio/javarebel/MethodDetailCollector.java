/*
 * Wraps the given details in a LambdaInfo tied to this collector and appends it to the inherited
 * lambdas list, so call order is preserved.
 */
package com.talnolio.javarebel;

public class MethodDetailCollector extends LambdaTable {

  MethodDetailCollector(ClassDescriptor cd) {
    super(cd);
  }

  public void addMethodDetails(String owner, String name, int access, String iname, String idesc, TypeDescriptor jtype, Handle handle, Handle otherHandle, TypeDescriptor type, TypeDescriptor[] jtypeArray, TypeDescriptor[] jjtypeArray) {
      LambdaInfo i = new LambdaInfo(this, owner, name, access, iname, idesc, jtype, handle, otherHandle, type, jtypeArray, jjtypeArray);
      lambdas.add(i);
  }

}
