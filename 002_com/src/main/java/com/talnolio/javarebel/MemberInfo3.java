package com.talnolio.javarebel;

import java.util.List;

/**
 * What ListMatcher compares of one element: names and kinds for exact matches, and the rest for
 * scoring the remaining candidates by weight (descriptor, signature, parameter count, first
 * exception). The ordinal gives the element's position, and skipped elements are never paired.
 */
public abstract class MemberInfo3 {

  public abstract String getName();

  public abstract String getKind();

  public abstract String getSignature();

  public abstract String getDescriptor();

  public abstract List<String> getParameters();

  public abstract List<String> getExceptions();

  public abstract int getOrdinal();

  public abstract boolean isSkipped();
}
