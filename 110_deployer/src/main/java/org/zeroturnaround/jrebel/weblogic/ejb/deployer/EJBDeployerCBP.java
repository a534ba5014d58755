/*
 * Forces the EJB deployer to compile even when it would skip compilation. compileJar sets a flag
 * and compileIfNecessary clears it on entry; if the flag is still false when compileIfNecessary
 * returns, the added code prepares the compiler cache directory and calls compileJar with an empty
 * list. Argument positions differ for the ejb20 deployer class.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EJBDeployerCBP extends JavassistClassBytecodeProcessor {
  
  private static final String FIELD_COMPILER_CALLED = "__compilerCalled";

  @Override
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass) throws Exception {
    // When true, $2 is passed to getEJBCompilerCache and $3 becomes compileJar's third argument;
    // otherwise getEJBCompilerCache takes no arguments and $2 is used.
    boolean isWeblogic8 = "weblogic.ejb20.deployer.EJBDeployer".equals(ctClass.getName());
    classPool.importPackage("java.io");
    classPool.importPackage("java.util");
    classPool.importPackage("org.zeroturnaround.javarebel");
    ctClass.addField(CtField.make("private boolean " + FIELD_COMPILER_CALLED + ";", ctClass));
    // Any compileJar call, including one made by compileIfNecessary itself, sets the flag, so the
    // dummy compilation runs only when none happened.
    ctClass.getDeclaredMethod("compileJar").insertBefore(FIELD_COMPILER_CALLED + " = true;");
    
    CtMethod m = ctClass.getDeclaredMethod("compileIfNecessary");
    m.insertBefore(FIELD_COMPILER_CALLED + " = false;");
    // Stops without compiling if the cache path is a plain file or mkdirs fails; errors are logged
    // rather than thrown from compileIfNecessary.
    m.insertAfter(
        "{" +
        "  if (!" + FIELD_COMPILER_CALLED + ") {" +
        "    try {" +
        "      LoggerFactory.getInstance().log(\"Weblogic-EJB: Executing dummy EJB compilation\");" +
        "      File cache = getEJBCompilerCache(" + (isWeblogic8 ? "$2" : "") + ");" +
        "      if (cache.exists()) {" +
        "        if (!cache.isDirectory())" +
        "          return;" +
        "      }" +
        "      else if (!cache.mkdirs())" +
        "        return;" +
        "      compileJar(cache, new ArrayList(), " + (isWeblogic8 ? "$3" : "$2") + ", $1);" +
        "    }" +
        "    catch (Throwable t) {" +
        "      LoggerFactory.getInstance().errorEcho(t);" +
        "    } " +
        "  }" +
        "}"
    );
  }
  
}
