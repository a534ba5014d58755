/*
 * Patches a class loader so that classes and resources under four fixed package prefixes, and
 * default-package class names, are first sought in the loader itself before its usual lookup. A
 * default-package warning is also skipped for the name "rebel.xml". printDefaultPackageWarning and
 * getResourceImpl are optional. When getResourceImpl is not declared, getResource gets the same
 * resource hook. A missing loadClass, or a missing getResource in that fallback, makes process
 * throw.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ProxyClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.net");

    CtMethod printDefaultPackageWarning = null;
    try {
      printDefaultPackageWarning = cc.getDeclaredMethod("printDefaultPackageWarning", 
          cp.get(new String[] { String.class.getName() }));
      // $1 is the name argument; for "rebel.xml" the method returns before it warns.
      printDefaultPackageWarning.insertBefore("if (\"rebel.xml\".equals($1)) return;");
    } catch (NotFoundException e) {
      // method is not there
    }

    // Looked up by name alone. The injected code treats $1 as the class name and $2 as the resolve
    // flag. Example: "org.zeroturnaround.javarebel.X" calls
    // selfLoadClass("org.zeroturnaround.javarebel", name). "Foo" has no dot, so it calls
    // selfLoadClass with an empty package only when the name contains "$$". "a.b.C" skips the
    // block. A null cls falls through to the original body.
    cc.getDeclaredMethod("loadClass").insertBefore(
                                                       "int last = $1.lastIndexOf('.');" +
                                                           "if (last < 0 || $1.startsWith(\"org.zeroturnaround.javarebel\") || $1.startsWith(\"org.zeroturnaround.jrebel\")"+
                                                           "    || $1.startsWith(\"com.talnolio.javarebel\") || $1.startsWith(\"com.talnolio.jrebel\")) {" +
                                                           "  Class cls = findLoadedClass($1);" +
                                                           "  if (cls == null && (last >= 0 || $1.indexOf(\"$$\") != -1)) {" +
                                                           "    cls = selfLoadClass(last < 0 ? \"\": $1.substring(0, last), $1);" +
                                                           "  }" +
                                                           "  if (cls != null) {" +
                                                           "    if ($2) resolveClass(cls);" +
                                                           "    return cls; " +
                                                           "  }" +
                                                           "}");

    CtMethod getResourceImpl = null;
    try {
      getResourceImpl = cc.getDeclaredMethod("getResourceImpl");
      // The leading slash is stripped before matching the prefixes in slash form; a match that
      // findResource cannot find falls through to the original lookup.
      getResourceImpl.insertBefore(
                                                        "String name = stripInitialSlash($1);" +
                                                            "if (name.startsWith(\"org/zeroturnaround/javarebel\") || name.startsWith(\"org/zeroturnaround/jrebel\")"+
                                                            "    || name.startsWith(\"com/talnolio/javarebel\") || name.startsWith(\"com/talnolio/jrebel\")) {" +
                                                            "  int last = name.lastIndexOf('/');" +
                                                            "  String path = name.substring(0, last+1);" +
                                                            "  URL url = findResource(name);" +
                                                            "  if (url != null) {" +
                                                            "    return url;" +
                                                            "  }" +
                                                            "}");
    } catch (NotFoundException nfe) {
      // Used only when getResourceImpl is not declared; the same guard is inserted here.
      CtMethod getResource = cc.getDeclaredMethod("getResource");
      getResource.insertBefore(
                                                   "String name = stripInitialSlash($1);" +
                                                       "if (name.startsWith(\"org/zeroturnaround/javarebel\") || name.startsWith(\"org/zeroturnaround/jrebel\")"+
                                                       "    || name.startsWith(\"com/talnolio/javarebel\") || name.startsWith(\"com/talnolio/jrebel\")) {" +
                                                       "  int last = name.lastIndexOf('/');" +
                                                       "  String path = name.substring(0, last+1);" +
                                                       "  URL url = findResource(name);" +
                                                       "  if (url != null) {" +
                                                       "    return url;" +
                                                       "  }" +
                                                       "}");
    }
  }

}
