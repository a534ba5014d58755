package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

public class NoConflict {
  public static final String XREBEL_PREFIX = "__xr__";

  /**
   * Looks up a method in the same declaring class whose name is the given method's name prefixed with
   * {@link #XREBEL_PREFIX} and which has the same parameter types.
   * 
   * @param existingMethod
   *            existing method in the class.
   * @return the prefixed copy if the class declares one, otherwise {@code existingMethod} itself.
   * @throws CannotCompileException
   */
  public static CtMethod getXRebelCopyInstead(CtMethod existingMethod) throws CannotCompileException {
    try {
      // Only an exact match of parameter types counts, so an overload of the prefixed name is not
      // picked.
      return existingMethod.getDeclaringClass().getDeclaredMethod(XREBEL_PREFIX + existingMethod.getName(), existingMethod.getParameterTypes());
    } catch (NotFoundException e) {
    }
    // A missing prefixed copy is normal, so the original is returned and callers can use the
    // result either way.
    return existingMethod;
  }
}
