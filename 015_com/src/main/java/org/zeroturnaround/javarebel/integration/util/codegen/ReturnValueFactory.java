/*
 * Static constructors for the outcomes a ReturnValue records.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

public class ReturnValueFactory {
  public static ReturnValue valueType(Object value) {
    return new DefaultReturnValue(value,false,null);
  }
  
  
  /**
   * The throwing flag is stored as the void flag; hasValue() is false whenever exception is
   * non-null.
   */
  public static ReturnValue exceptionType(Throwable exception, boolean throwing) {
    return new DefaultReturnValue(null,throwing,exception);
  }
  
  public static ReturnValue voidType() {
    return new DefaultReturnValue(null,true,null);
  }
}
