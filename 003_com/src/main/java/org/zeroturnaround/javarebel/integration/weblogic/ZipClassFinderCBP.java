/*
 * Extends a zip-backed class finder so that its entries enumeration also covers the class path
 * sources that RebelXmlIntegrationFactory returns for the zip's path. The constructor builds one
 * DirectoryClassFinder per source into a new final field, and entries() then combines their
 * enumerations with the original result.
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

public class ZipClassFinderCBP  extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass)
  throws Exception {
    // Earlier WLS does not have the entries method to be processed, so skip it
    if(!JavassistUtil.hasDeclaredMethod(ctClass, "entries")) {
      // Returning here leaves the class unmodified.
      LoggerFactory.getLogger("WebLogic").info("skip ZipClassFinderCBP, older wls");
      return;
    }
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("weblogic.utils.classloaders");
    cp.importPackage("weblogic.utils.enumerations");

    ctClass.addField(CtField.make("private final DirectoryClassFinder[] rebelDirs;", ctClass));
    // Only the first declared constructor is extended, and the code runs after its body, once path
    // is available.
    CtConstructor cons = ctClass.getDeclaredConstructors()[0];
    // A null source array gives an empty array, so entries() can test the length without a null
    // check.
    cons.insertAfter("RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(new File(path));if (sources != null) {  rebelDirs = new DirectoryClassFinder[sources.length];  for (int i = 0; i < sources.length; i++) {    rebelDirs[i] = new DirectoryClassFinder(sources[i].getFile());  }} else {  rebelDirs = new DirectoryClassFinder[0];}");
    CtMethod method = ctClass.getDeclaredMethod("entries");
    // $_ is the original enumeration and is added last, so directory entries come before zip
    // entries. With no directories, the original result is returned unchanged.
    method.insertAfter("if (rebelDirs.length > 0) {  ArrayList localArrayList = new ArrayList();  for (int i = 0; i < rebelDirs.length; i++) {    localArrayList.add(rebelDirs[i].entries());  }  localArrayList.add($_);  Enumeration[] arrayOfEnumeration = new Enumeration[localArrayList.size()];  return new SequencingEnumerator((Enumeration[])localArrayList.toArray(arrayOfEnumeration));}");
  }
}
