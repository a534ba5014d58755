package com.talnolio.javarebel;

/**
 * Abstract only to prevent instantiation; all members are static.
 */
public abstract class MethodNames {

  /**
   * Rebel-weaved methods get an extra '$$M$' suffix. This method gets rid of it.
   * 
   * @param methodName the method name, with JRebel suffix
   * @return the method name, without JRebel suffix
   * @see #hasMethodSuffix(String)
   * @see #hasCaSuffix(String)
   */
  public static String stripMethodSuffix(String methodName) {
    // Cuts at the first "$$M$", e.g. "foo$$M$1" gives "foo". A marker exists exactly when indexOf
    // finds one, so this stays consistent with the lastIndexOf test.
    return hasMethodSuffix(methodName) ? methodName.substring(0, methodName.indexOf("$$M$")) : methodName;
  }

  /**
   * Gets whether or not the specified method-name has the Rebel method (not call) suffix.
   * 
   * @param methodName the method name to test
   * @return <tt>true</tt> if the name contains the Rebel method suffix, <tt>false</tt> otherwise
   * @see #hasCaSuffix(String)
   *      
   */
  public static boolean hasMethodSuffix(String methodName) {
    // The marker counts anywhere in the name, not only at the end.
    return methodName.lastIndexOf("$$M$") != -1;
  }

  /**
   * Gets if the specified method-name is a call-adaptor method.
   * 
   * @param methodName the method name to check
   * @return <tt>true</tt> if the method is a call adaptor method unique to JRebel, <tt>false</tt> otherwise
   * @see #hasMethodSuffix(String)
   *      
   */
  public static boolean hasCaSuffix(String methodName) {
    return methodName.lastIndexOf("$$CA$") != -1;
  }

  /**
   * Checks whether the specified method name is the constructor-definition method <tt>&lt;init&gt;</tt>.
   * 
   * @param methodName the method to check
   * @return <tt>true</tt> if method is a constructor ref, <tt>false</tt> otherwise
   */
  public static boolean isConstructor(String methodName) {
    // Returns false for null.
    return "<init>".equals(methodName);
  }

}
