/*
 * Makes the processed class loader defer to the system class loader for the listed packages. Code
 * is prepended to performLoadClass, getResource and getResourceAsStream, and each falls through to
 * its original lookup when the system loader finds nothing.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ConcurrentClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {

    CtMethod m = clazz.getDeclaredMethod("performLoadClass");
    StringBuffer buf = new StringBuffer();
    // Names under either prefix, except the excluded gen subpackage, are tried with
    // findSystemClass first; ClassNotFoundException is swallowed so the original lookup still
    // runs, and a null name skips the check.
    buf.append("if (className != null && (className.startsWith(\"com.talnolio.\") || className.startsWith(\"org.zeroturnaround.\") )&& !className.startsWith(\"com.talnolio.javarebel.gen\")) {");
    buf.append("  try {");
    buf.append("    return findSystemClass(className);");
    buf.append("  } catch (ClassNotFoundException e) {");
    buf.append("  }");
    buf.append("}");
    m.insertBefore(buf.toString());

    m = clazz.getDeclaredMethod("getResource");
    buf = new StringBuffer();
    // Resource checks use slash-separated paths covering only the javarebel subtrees, and a null
    // system result falls back to the original method.
    buf.append("if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {");
    buf.append("  java.net.URL result = ClassLoader.getSystemResource($1);");
    buf.append("  if (result != null)");
    buf.append("    return result;");
    buf.append("}");
    m.insertBefore(buf.toString());

    m = clazz.getDeclaredMethod("getResourceAsStream");
    buf = new StringBuffer();
    buf.append("if ($1 != null && ($1.startsWith(\"com/talnolio/javarebel/\") || $1.startsWith(\"org/zeroturnaround/javarebel/\"))) {");
    buf.append("  java.io.InputStream result = ClassLoader.getSystemResourceAsStream($1);");
    buf.append("  if (result != null)");
    buf.append("    return result;");
    buf.append("}");
    m.insertBefore(buf.toString());
  }
}
