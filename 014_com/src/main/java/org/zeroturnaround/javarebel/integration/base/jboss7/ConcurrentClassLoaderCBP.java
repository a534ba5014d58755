package org.zeroturnaround.javarebel.integration.base.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Routes loading of our own classes and resources
 * to the defining loader or the system class loader
 * before the class loader's own lookup.
 */
public class ConcurrentClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Injected code may refer to definingLoader only when the field exists, otherwise compiling it
   * would fail.
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    boolean hasDefiningLoader = false;

    try {
      ctClass.getDeclaredField("definingLoader");
      hasDefiningLoader = true;
    } catch (NotFoundException ignored) {
      // no definingLoader field, fall back to the system loader
    }

    // Product classes are tried first through definingLoader or the system loader. Generated
    // classes under com.talnolio.javarebel.gen are excluded. A ClassNotFoundException falls
    // through to the loader's own lookup.
    ctClass.getDeclaredMethod("performLoadClass").insertBefore("" +
            "if (className != null && (className.startsWith(\"com.talnolio.\") || className.startsWith(\"org.zeroturnaround.\")) && !className.startsWith(\"com.talnolio.javarebel.gen\")) {" +
            "  try {" +
            (hasDefiningLoader ? "    return definingLoader != null ? definingLoader.loadClass(className) : findSystemClass(className);" : "    return findSystemClass(className);" ) +
            "  } catch (ClassNotFoundException e) {" +
            "  }" +
            "}"
    );

    // Product resource paths are routed the same way. A null result falls through to the original
    // method.
    ctClass.getDeclaredMethod("getResource").insertBefore("" +
            "if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {" +
            (hasDefiningLoader ? "  java.net.URL result = definingLoader != null ? definingLoader.getResource(name) : ClassLoader.getSystemResource($1);" : "  java.net.URL result = super.getResource($1);" ) +
            "  if (result != null)" +
            "    return result;" +
            "}"
    );

    ctClass.getDeclaredMethod("getResourceAsStream").insertBefore("" +
            "if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {" +
            (hasDefiningLoader ? "  java.io.InputStream result = definingLoader != null ? definingLoader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream($1);" : "  java.io.InputStream result = super.getResourceAsStream(name);" ) +
            "  if (result != null)" +
            "    return result;" +
            "}"
    );

  }

}
