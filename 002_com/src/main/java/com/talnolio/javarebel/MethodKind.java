/*
 * Lists the method kinds the call emitters branch on, each with a fixed integer that becomes the
 * invokedynamic bootstrap argument.
 */
package com.talnolio.javarebel;

public enum MethodKind {
  STATICMETHOD(6), 
  INSTANCEMETHOD(5), 
  PRIVATEMETHOD(7), 
  PRIVATEINTERFACEMETHOD(7), 
  DEFAULTINSTANCEMETHOD(9);
  
  private final int classVersion;
  
  MethodKind(int classVersion) {
    this.classVersion = classVersion;
  }
  
  public int getClassVersion() {
    return classVersion;
  }
}
