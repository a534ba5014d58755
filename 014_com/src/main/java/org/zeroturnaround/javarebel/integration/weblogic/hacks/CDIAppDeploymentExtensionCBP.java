/*
 * Patches a WebLogic CDI deployment class so that beans.xml files found in JRebel source locations
 * get no bean deployment archive of their own. Inside processLibArchives, each
 * getResources("META-INF/beans.xml") call also records the URLs from findRebelResources in a local
 * set. Each beansXmlUrlAlreadyInUse call then reports recorded URLs as already in use. Only
 * getResources calls that run before a check can affect it.
 */
package org.zeroturnaround.javarebel.integration.weblogic.hacks;

import java.util.HashSet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * CBP that keeps WebLogic from creating a bean deployment archive for beans.xml files
 * that come from JRebel source locations.
 */
public class CDIAppDeploymentExtensionCBP extends JavassistClassBytecodeProcessor {
  
  private static final Logger log = LoggerFactory.getLogger("Weblogic-CDIAppDeploymentExtension");

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source uses short class names, so these packages are imported before any of it
    // is compiled.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // The injected check code refers to jrLog, so this field must exist before instrument compiles
    // that code.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weblogic-CDIAppDeploymentExtension\");", ctClass));

    final String LIB_ARCHIVE_EXIST_CHECK_METHOD = "beansXmlUrlAlreadyInUse";
    try {
      // This lookup only tests that the method exists. Without it there is no call to rewrite, so
      // the class is returned unchanged.
      ctClass.getDeclaredMethod(LIB_ARCHIVE_EXIST_CHECK_METHOD);
      log.info("Method '{}' found, looks like it's Weblogic 12.1.2 or newer", LIB_ARCHIVE_EXIST_CHECK_METHOD);
    } catch (NotFoundException e) {
      return;
    }
    final String METHOD_WHERE_LIB_ARCHIVE_CREATED = "processLibArchives";
    final CtMethod libArchiveCreationMethod;
    try {
      libArchiveCreationMethod = ctClass.getDeclaredMethod(METHOD_WHERE_LIB_ARCHIVE_CREATED);
    } catch (NotFoundException e) {
      log.warn("Method '{}' not found", METHOD_WHERE_LIB_ARCHIVE_CREATED);
      return;
    }
    // Creating the set at method entry means the later add and contains calls never see null.
    libArchiveCreationMethod.addLocalVariable("beansXmlsFromRebelSrc", cp.get(HashSet.class.getName()));
    libArchiveCreationMethod.insertBefore("beansXmlsFromRebelSrc = new HashSet();");
    libArchiveCreationMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // The original result stays in $_. Rebel URLs are added only when the name is exactly
        // META-INF/beans.xml, and $0 is the object getResources was called on.
        if (methodName.equals("getResources")) {
          StringBuilder code = new StringBuilder();
          code.append(""
              + "$_ = $proceed($$);"
              + "if ($1.equals(\"META-INF/beans.xml\")) {"
              +   "  Enumeration enumOfBeansXmls = IntegrationFactory.getInstance().findRebelResources($0, $1);"
              +   "  while (enumOfBeansXmls.hasMoreElements()) {"
              +     "    URL beansXmlUrl = (URL) enumOfBeansXmls.nextElement();"
              +     "    beansXmlsFromRebelSrc.add(beansXmlUrl);"
              +   "  }"
              + "}"
          );
          m.replace(code.toString());
        }
        // Example: an original false (not in use) gives shouldCreateLibArchive true. If $1 is in
        // the set, it becomes false and the call yields true, so WebLogic treats the URL as taken.
        // An original true passes through unchanged.
        if (methodName.equals(LIB_ARCHIVE_EXIST_CHECK_METHOD)) {
          StringBuilder code = new StringBuilder();
          code.append(""
              + "boolean shouldCreateLibArchive = !$proceed($$);"
              + "if (shouldCreateLibArchive) {"
              + "  if (beansXmlsFromRebelSrc.contains($1)) {"
              + "    jrLog.info(\"Preventing BDA from being created for beans.xml from rebel source: \" + $1);"
              + "    shouldCreateLibArchive = false;"
              + "  }"
              + "}"
              + "$_ = !shouldCreateLibArchive;" 
          );
          m.replace(code.toString());
        }
      }
    });
  }
}
