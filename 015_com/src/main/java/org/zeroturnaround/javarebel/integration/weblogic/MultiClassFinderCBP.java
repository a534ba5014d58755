/*
 * Rewrites a multi-finder class with Javassist so it remembers an owning class loader and passes
 * it down to nested multi-finders. Three fields are added: a logger, the integration instance and
 * the owner, which starts null. jrSetOwnerClassLoader sets the owner once and then pushes it into
 * each nested MultiClassFinder in finders. After addFinder or addFinderFirst runs, the added
 * finder gets the same owner and may make the integration reinitialize that loader. close clears
 * the owner, and the add hooks do nothing while no owner is set.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This class is used to propagate classloader reference from MultiClassFinder to child finders.
 */
public class MultiClassFinderCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports must come before the source strings below are compiled, so short names such as
    // Iterator, Logger, MiscUtil and MultiClassFinder resolve.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("weblogic.utils.classloaders");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"Weblogic\");", ctClass));
    ctClass.addField(CtField.make("private static final Integration integration = IntegrationFactory.getInstance();", ctClass));
    ctClass.addField(CtField.make("private ClassLoader jrOwnerClassLoader = null;", ctClass));
    
    // A second call on a finder that already has an owner is only logged, so the first owner wins
    // and the walk down nested finders stops at ones already set.
    ctClass.addMethod(
         CtNewMethod.make(
          "public void jrSetOwnerClassLoader(ClassLoader cl) { " +
          " if (jrOwnerClassLoader != null) { " +
          "   jrLogger.info(\"Finder '{}' already has an owner, skip setting it to '{}'\", MiscUtil.identityToString(this), MiscUtil.identityToString(cl));" +
          "   return; " +
          " } " +
          " jrOwnerClassLoader = cl; " +
    	  " jrLogger.info(\"Set Finder owner for '{}' to '{}'\", MiscUtil.identityToString(this), MiscUtil.identityToString(jrOwnerClassLoader));" +
          " for (Iterator i = finders.iterator(); i.hasNext();) { " +
          "   Object finder = i.next(); " +
          "   if (finder instanceof MultiClassFinder) { " +
          "     ((MultiClassFinder) finder).jrSetOwnerClassLoader(jrOwnerClassLoader); " +
          " } } } ",
          ctClass));

    // The inserted code runs after the original body returns, with $1 being the added finder; a
    // non-empty class path that does not contain EJBCompilerCache makes the integration
    // reinitialize the owner loader.
    ctClass.getDeclaredMethod("addFinder").insertAfter(
        "if (jrOwnerClassLoader != null) { " +
    	"  String path = $1.getClassPath(); " +
        "  jrLogger.info(\"Add class finder '{}' to '{}'\", MiscUtil.identityToString($1), MiscUtil.identityToString(jrOwnerClassLoader)); " +
        "  if (path.length() > 0 && path.indexOf(\"EJBCompilerCache\") == -1) {" +
    	"    integration.reinitializeClassLoader(jrOwnerClassLoader);" +
    	"  } " +
    	"  if ($1 instanceof MultiClassFinder) {" +
        "    ((MultiClassFinder)$1).jrSetOwnerClassLoader(jrOwnerClassLoader);" +
        "  } " +
        "} ");
        
    ctClass.getDeclaredMethod("addFinderFirst").insertAfter(
    	"if (jrOwnerClassLoader != null) { " +
    	"  jrLogger.info(\"Add first class finder '{}' to '{}'\", MiscUtil.identityToString($1), MiscUtil.identityToString(jrOwnerClassLoader)); " +
        "  String path = $1.getClassPath(); " +
        "  if (path.length() > 0 && path.indexOf(\"EJBCompilerCache\") == -1) {" +
        "    integration.reinitializeClassLoader(jrOwnerClassLoader);" +
        "  } " +
        "  if ($1 instanceof MultiClassFinder) {" +
        "    ((MultiClassFinder)$1).jrSetOwnerClassLoader(jrOwnerClassLoader);" +
        "  } " +
        "} ");
    
    // Clearing the owner after close turns the add hooks off again.
    ctClass.getDeclaredMethod("close").insertAfter("jrOwnerClassLoader = null;");
  }
}
