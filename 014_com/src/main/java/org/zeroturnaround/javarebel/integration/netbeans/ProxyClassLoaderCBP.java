/*
 * Patches a NetBeans ProxyClassLoader so classes and resources under the rebel package prefixes
 * are resolved by this loader itself before its normal delegation runs. Default-package names are
 * also handled by the loader itself. The patch also silences the default-package warning for
 * rebel.xml. The warning hook is optional. If getResourceImpl is missing, the resource hook falls
 * back to getResource.
 */
package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

// Used to adjust ProxyClassLoader
public class ProxyClassLoaderCBP extends JavassistClassBytecodeProcessor  {

  public void process(ClassPool cp, ClassLoader loader, CtClass ct) throws Exception {

    cp.importPackage("java.net");

    // To prevent warnings about rebel.xml
    try {
      // If printDefaultPackageWarning(String) does not exist, the NotFoundException is swallowed
      // and the rest of the patching still runs.
      CtMethod mtPCP = ct.getMethod("printDefaultPackageWarning", "(Ljava/lang/String;)V");
      mtPCP.insertBefore("if (\"rebel.xml\".equals($1)) return;");
    } catch (NotFoundException e) {
    }

    // Rebel classes are loaded by the ProxyClassLoader itself
    CtMethod tmp_mCtMethod = ct.getDeclaredMethod("loadClass");
    // The prefix applies only to names with no dot or with a rebel prefix. An already loaded class
    // is returned first. Only then is selfLoadClass tried with the package part. A default-package
    // name is self-loaded only when it contains "$$": "Foo$$Bar" gives selfLoadClass("",
    // "Foo$$Bar"), while plain "Foo" only checks findLoadedClass. A null result falls through to
    // the original loadClass, and the class is resolved only when the second argument is true.
    tmp_mCtMethod.insertBefore(
        "int last = $1.lastIndexOf('.');" +
        "if (last < 0 || $1.startsWith(\"org.zeroturnaround.javarebel\") || $1.startsWith(\"org.zeroturnaround.jrebel\")" +
        "    || $1.startsWith(\"com.talnolio.javarebel\") || $1.startsWith(\"com.talnolio.jrebel\")) {" +
        "  Class cls = findLoadedClass($1);" +
        "  if (cls == null && (last >= 0 || $1.indexOf(\"$$\") != -1)) {" +
        "    cls = selfLoadClass(last < 0 ? \"\": $1.substring(0, last), $1);" +
        "  }" +
        "  if (cls != null) {" +
        "    if ($2) resolveClass(cls);" +
        "    return cls;" +
        "   }" +
        "}");

    // Rebel resource names are first looked up with this loader's own findResource. A null result
    // continues into the original method. getResource gets the same prefix only when
    // getResourceImpl is not declared.
    try {
      tmp_mCtMethod = ct.getDeclaredMethod("getResourceImpl");
      tmp_mCtMethod.insertBefore(
         "String name = stripInitialSlash($1);" +
         "if (name.startsWith(\"org/zeroturnaround/javarebel\") || name.startsWith(\"org/zeroturnaround/jrebel\")" +
         "    || name.startsWith(\"com/talnolio/javarebel\") || name.startsWith(\"com/talnolio/jrebel\")) {" +
         "  int last = name.lastIndexOf('/');" +
         "  String path = name.substring(0, last+1);" +
         "  URL url = findResource(name);" +
         "  if (url != null) {" +
         "    return url;" +
         "  }" +
         "}");
    } catch (NotFoundException nfe) {
      CtMethod mtGetResource = ct.getDeclaredMethod("getResource");
      mtGetResource.insertBefore(
         "String name = stripInitialSlash($1);" +
         "if (name.startsWith(\"org/zeroturnaround/javarebel\") || name.startsWith(\"org/zeroturnaround/jrebel\")" +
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
