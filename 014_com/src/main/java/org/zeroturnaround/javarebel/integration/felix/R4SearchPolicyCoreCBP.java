/*
 * Adds two wildcard entries to a Felix search policy's boot delegation packages once its (Logger,
 * Map) constructor has finished.
 */
package org.zeroturnaround.javarebel.integration.felix;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class R4SearchPolicyCoreCBP extends JavassistClassBytecodeProcessor {

  /**
   * insertAfter runs after the constructor has filled m_bootPkgs and m_bootPkgWildcards. Both
   * arrays are copied into arrays two slots longer, and the new entries start at index len, the
   * old package count. With 3 packages, the new arrays have 5 slots and indices 3 and 4 are
   * filled, with wildcard set to true.
   */
  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    // append org.zeroturnaround and com.talnolio as wildcard boot delegation packages
    ctClass.getDeclaredConstructor(
      pool.get(new String[] { "org.apache.felix.framework.Logger", Map.class.getName() })).insertAfter(
        "String[] pkgs = new String[m_bootPkgs.length + 2];"
        + "boolean[] wild = new boolean[m_bootPkgWildcards.length + 2];"
        + "System.arraycopy(m_bootPkgs, 0, pkgs, 0, m_bootPkgs.length);"
        + "System.arraycopy(m_bootPkgWildcards, 0, wild, 0, m_bootPkgWildcards.length);"
        + "int len = m_bootPkgs.length;"
        + "pkgs[len] = \"org.zeroturnaround\";"
        + "wild[len] = true;"
        + "pkgs[len + 1] = \"com.talnolio\";"
        + "wild[len + 1] = true;"
        + "m_bootPkgs = pkgs;"
        + "m_bootPkgWildcards = wild;"
    );
  }
}
