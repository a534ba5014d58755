/*
 * Rewrites the class's processLibArchives method so that beans.xml URLs coming from rebel
 * resources are not turned into their own bean archive. It only acts when the class declares
 * beansXmlUrlAlreadyInUse; otherwise process returns with the class unchanged. Two call rewrites
 * share one HashSet local. After each getResources call for META-INF/beans.xml, the URLs from
 * IntegrationFactory.findRebelResources are added to the set. Each beansXmlUrlAlreadyInUse call
 * then reports any URL in that set as already in use.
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
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CDIAppDeploymentExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Weblogic-CDIAppDeploymentExtension");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The injected code logs through this field on the rewritten class, because the processor's
    // private log field is not reachable from code compiled into another class.
    cc.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"Weblogic-CDIAppDeploymentExtension\");", cc));

    String methodWithNewSignature = "beansXmlUrlAlreadyInUse";
    String substituteMethod = null;

    // The lookup only probes whether beansXmlUrlAlreadyInUse exists. A NotFoundException leaves
    // the class untouched.
    try {
      cc.getDeclaredMethod(methodWithNewSignature);
      log.info("Method '{}' found, looks like it's Weblogic 12.1.2 or newer", methodWithNewSignature);
      substituteMethod = "processLibArchives";
    } catch (NotFoundException nfe) {
      return;
    }

    CtMethod method = null;

    try {
      method = cc.getDeclaredMethod(substituteMethod);
    } catch (NotFoundException e) {
      log.warn("Method '{}' not found", substituteMethod);
      return;
    }

    // The set is a method local, so the two rewrites below share it within one invocation.
    // insertBefore creates it at entry, so it starts empty on every call and is never null when
    // the edits use it.
    method.addLocalVariable("beansXmlsFromRebelSrc", cp.get(HashSet.class.getName()));
    method.insertBefore("beansXmlsFromRebelSrc = new HashSet();");

    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) throws CannotCompileException {
        String calledMethod = call.getMethodName();

        // The original getResources still runs and its result is returned unchanged. Only for the
        // exact name META-INF/beans.xml are the rebel resources for the same receiver ($0) and
        // name collected into the set.
        if (calledMethod.equals("getResources")) {
          String edit =
              "$_ = $proceed($$);" +
              "if ($1.equals(\"META-INF/beans.xml\")) {" +
              "  Enumeration enumOfBeansXmls = IntegrationFactory.getInstance().findRebelResources($0, $1);" +
              "  while (enumOfBeansXmls.hasMoreElements()) {" +
              "    URL beansXmlUrl = (URL) enumOfBeansXmls.nextElement();" +
              "    beansXmlsFromRebelSrc.add(beansXmlUrl);" +
              "  }" +
              "}";
          call.replace(edit);
        }

        // This inverts the original answer and then vetoes archive creation for URLs in the set.
        // Example: the original returns false for a rebel beans.xml URL, so shouldCreateLibArchive
        // is true; the set contains the URL, so the flag becomes false and the call yields true.
        // Only URLs gathered by getResources calls earlier in the same invocation can match.
        if (calledMethod.equals("beansXmlUrlAlreadyInUse")) {
          String edit =
              "boolean shouldCreateLibArchive = !$proceed($$);" +
              "if (shouldCreateLibArchive) {" +
              "  if (beansXmlsFromRebelSrc.contains($1)) {" +
              "    jrLog.info(\"Preventing BDA from being created for beans.xml from rebel source: \" + $1);" +
              "    shouldCreateLibArchive = false;" +
              "  }" +
              "}" +
              "$_ = !shouldCreateLibArchive;";

          call.replace(edit);
        }
      }
    });
  }
}
