/*
 * Selects methods by exact simple name, so every overload of a listed name matches, and duplicate
 * names in the input collapse in the set.
 */
package org.zeroturnaround.javarebel.integration.util.codegen;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CtMethod;

public class MethodNameBasedSelector extends MethodSelector {
  private Set<String> methodNames = new HashSet<String>();
  
  public MethodNameBasedSelector(String[] methodNames) {
    this.methodNames.addAll(Arrays.asList(methodNames));
  }
  
  public boolean isHandlerApplied(CtMethod targetMethod) {
    return methodNames.contains(targetMethod.getName());
  }
}
