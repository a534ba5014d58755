/*
 * Patches the target class in two steps. Its first constructor is extended to fill a new rebelDirs
 * field with one DirectoryClassFinder for each rebel class path source of the finder's path. Its
 * entries method is extended to put those directories' entries ahead of its own results through
 * RebelEnumeration. A class that has no entries method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Modifies the ZipClassFinder so that its entries are preceded by the entries
 * of DirectoryClassFinders for the Rebel class path sources
 */
public class ZipClassFinderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // A missing entries method is taken to mean an older server; the class is only logged and
    // skipped.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "entries")) {
      LoggerFactory.getLogger("WebLogic").info("skip ZipClassFinderCBP, older wls");
       return;
    }

    // These imports let the injected source use short class names.
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.enumerations");
    cp.importPackage("org.zeroturnaround.javarebel.integration.weblogic");

    // The field is final, so the constructor code below must assign it on every path.
    ctClass.addField(CtField.make("private final DirectoryClassFinder[] rebelDirs;", ctClass));

    // Only the first declared constructor gets this code, which reads a member named path of the
    // target class.
    CtConstructor ctConstructor = ctClass.getDeclaredConstructors()[0];
    // When there are no sources, the field gets an empty array, so the length check in entries
    // never sees null.
    ctConstructor.insertAfter("RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));" +
        "if (sources != null) {" +
        "  rebelDirs = new DirectoryClassFinder[sources.length];" +
        "  for (int i = 0; i < sources.length; i++) {" +
        "    rebelDirs[i] = new DirectoryClassFinder(sources[i].getFile());" +
        "  }" +
        "} else {" +
        "  rebelDirs = new DirectoryClassFinder[0];" +
        "}");

    CtMethod ctMethod = ctClass.getDeclaredMethod("entries");
    // $_ is the original result. For example, with two sources, entries returns a RebelEnumeration
    // that walks both directories in order before the original entries. With none, the original
    // result is returned unchanged.
    ctMethod.insertAfter("if (rebelDirs.length > 0) {" +
        "  ArrayList localArrayList = new ArrayList();" +
        "  for (int i = 0; i < rebelDirs.length; i++) {" +
        "    localArrayList.add(rebelDirs[i].entries());" +
        "  }" +
        "  return new RebelEnumeration(localArrayList, (Enumeration)$_);" +
        "}");

  }
}
