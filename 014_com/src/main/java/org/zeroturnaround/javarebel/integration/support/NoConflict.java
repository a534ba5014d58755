package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

/**
 * Utility methods for finding XRebel copies of methods.
 */
public class NoConflict {

  /**
   * The copy of a method named "foo" is named "__xr__foo".
   */
  public static final String XREBEL_PREFIX = "__xr__";

  /**
   * Returns the method of the same declaring class whose name is the given method's name with
   * org.zeroturnaround.javarebel.integration.support.NoConflict#XREBEL_PREFIX
   * prepended. The given method will be returned if the copy is not found.
   *
   * @param method Ct method that might have a custom copy
   * @return Copy of the method or itself if the copy is not found
   */
  public static CtMethod getXRebelCopyInstead(CtMethod method) throws CannotCompileException {
    // Looked up by name only within the same class, so among overloaded copies the parameter types
    // do not pick which one is returned.
    try {
      return method.getDeclaringClass().getDeclaredMethod(XREBEL_PREFIX + method.getName());
    } catch (NotFoundException e) {
      return method;
    }
  }
}
