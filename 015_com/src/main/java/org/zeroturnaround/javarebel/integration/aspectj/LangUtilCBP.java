/*
 * Overwrites a class's vmVersion field with a value parsed from the java.version system property,
 * for any class that declares that field. process checks for the field, and
 * fixJavaVersionDetection appends the parsing code to the end of the static initializer, so it
 * replaces whatever value the class's own initializer assigned.
 */
package org.zeroturnaround.javarebel.integration.aspectj;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Transformer that fixes the Java version detection of classes with a <code>vmVersion</code> field.
 */
public class LangUtilCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // Classes without a vmVersion field pass through untouched.
    if (JavassistUtil.hasDeclaredField(ct, "vmVersion")) {
      fixJavaVersionDetection(ct);
    }
  }

  /**
   * Patches the code responsible for parsing version from java.version system property.
   */
  private void fixJavaVersionDetection(CtClass ct) throws CannotCompileException {
    CtConstructor ctor = ct.getClassInitializer();
    // Trace: "1.8.0_292" starts with "1.", substring(2) is "8.0_292", and the regex cuts from the
    // first non-digit, giving "1.8" and 1.8. "17.0.2" gives "17" and 17.0, and "11-ea" gives "11"
    // and 11.0. A null property leaves the field as the initializer set it.
    ctor.insertAfter("String str = System.getProperty(\"java.version\");" +
      "if (str != null) {" +
      "  if (str.startsWith(\"1.\")) {" +
      "    str = \"1.\" + str.substring(2).replaceAll(\"[^0-9].*\", \"\");" +
      "  } else {" +
      "    str = str.replaceAll(\"[^0-9].*\", \"\");" +
      "  }" +
      "  vmVersion = Double.parseDouble(str);" +
      "}"
    );
  }

}
