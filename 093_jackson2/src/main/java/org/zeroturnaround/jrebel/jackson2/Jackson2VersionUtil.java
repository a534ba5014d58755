package org.zeroturnaround.jrebel.jackson2;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * This is a utility to distinguish between Jackson 2.5 and Jackson 2.6.
 * The class files of Afterburner module were rearranged in the latter version,
 * which requires distinct implementation of class reloading.
 * 
 * Note that the demarcation of Jackson 2.5 / Jackson 2.6 is not strict.
 * 
 */
public class Jackson2VersionUtil {

  /**
   * This method assumes jackson library is on classpath.
   * 
   * In Afterburner module, ClassName.java is introduced in 2.6
   * 
   * @return true if Jackson version is 2.6.0 or newer
   */
  public static boolean isJackson26OrNewer(final ClassPool cp) {
    // The presence of this class is the only marker. A pool without Afterburner returns false, so
    // callers take the pre-2.6 path even on newer databind.
    final String JACKSON_26_CLASS_NAME = "com.fasterxml.jackson.module.afterburner.util.ClassName";
    return JavassistUtil.hasClass(cp, JACKSON_26_CLASS_NAME);
  }
}
