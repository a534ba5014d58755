package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The overridable instance methods of java.lang.Object. The VM and the JDK call them under their
 * plain descriptors, so a renamed override needs a bridge from the plain descriptor; a class
 * that does not declare the public ones reaches its superclass's renamed method through a
 * forwarding bridge.
 */
public class BuiltinMethods {

  private static final BuiltinMethods instance = new BuiltinMethods();

  private final List<MethodSignature> forwarded = Arrays.asList(
      MethodSignature.parse("boolean equals(Object)"),
      MethodSignature.parse("int hashCode()"),
      MethodSignature.parse("String toString()"));

  /** Name followed by descriptor, e.g. "hashCode()I". */
  private final Set<String> builtin = new HashSet<String>();

  private BuiltinMethods() {
    for (MethodSignature m : forwarded) {
      builtin.add(m.toString());
    }
    builtin.add(MethodSignature.parse("Object clone()").toString());
    builtin.add(MethodSignature.parse("void finalize()").toString());
  }

  public static BuiltinMethods getInstance() {
    return instance;
  }

  public boolean isBuiltin(String name, String desc) {
    return builtin.contains(name + desc);
  }

  /** An interface method that java.lang.Object, the parent of every class, implements. */
  public boolean isBuiltinParent(String name, String desc) {
    return isBuiltin(name, desc);
  }

  public List<MethodSignature> getForwardedMethods() {
    return forwarded;
  }
}
