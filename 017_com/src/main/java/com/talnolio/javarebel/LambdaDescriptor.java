package com.talnolio.javarebel;

/**
 * One LambdaMetafactory call site of a class: the functional interface and its method, the erased
 * method type, and the implementation method. The generated lambda class keeps its descriptor in
 * __JR_LAMBDA_DESCRIPTOR and calls the implementation through the owner's selector with
 * getTargetSignatureKey.
 */
public class LambdaDescriptor {
  private final String interfaceName;
  private final String methodName;
  private final String erasedType;
  private final String implOwner;
  private final String implName;
  private final String implDesc;

  public LambdaDescriptor(String interfaceName, String methodName, String erasedType, String implOwner, String implName, String implDesc) {
    this.interfaceName = interfaceName;
    this.methodName = methodName;
    this.erasedType = erasedType;
    this.implOwner = implOwner;
    this.implName = implName;
    this.implDesc = implDesc;
  }

  public String getInterfaceName() {
    return interfaceName;
  }

  public String getImplOwner() {
    return implOwner;
  }

  public String getImplName() {
    return implName;
  }

  public String getImplDesc() {
    return implDesc;
  }

  /**
   * The class whose selector runs the implementation method.
   */
  public String getTargetClass() {
    return implOwner;
  }

  /**
   * The selector key of the implementation method.
   */
  public int getTargetSignatureKey() {
    return SymbolTable.indexOf(implName, implDesc);
  }

  /**
   * The interface method the lambda implements.
   */
  public String getTargetMember() {
    return methodName;
  }

  public String toString() {
    return interfaceName + "." + methodName + erasedType + " -> " + implOwner + "." + implName + implDesc;
  }
}
