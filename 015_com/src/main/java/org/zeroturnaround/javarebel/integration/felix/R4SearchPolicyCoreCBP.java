/*
 * Appends the two package prefixes as wildcard entries to Felix's boot delegation lists, right
 * after the search policy constructor has filled them.
 */
package org.zeroturnaround.javarebel.integration.felix;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class R4SearchPolicyCoreCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // append JRebel packages as wildcard boot delegation packages
    ctClass.getDeclaredConstructor(classPool.get(new String[]{"org.apache.felix.framework.Logger", Map.class.getName()}))
        .insertAfter("String[] pkgs = new String[m_bootPkgs.length + 2];" +
              "boolean[] wild = new boolean[m_bootPkgWildcards.length + 2];" +
              "System.arraycopy(m_bootPkgs, 0, pkgs, 0, m_bootPkgs.length);" +
              "System.arraycopy(m_bootPkgWildcards, 0, wild, 0, m_bootPkgWildcards.length);" +
              "int len = m_bootPkgs.length;" +
              "pkgs[len] = \"org.zeroturnaround\";wild[len] = true;" +
              "pkgs[len + 1] = \"com.talnolio\";wild[len + 1] = true;" +
              "m_bootPkgs = pkgs;" +
              "m_bootPkgWildcards = wild;");
  }

}
