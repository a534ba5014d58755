/*
 * Chooses a rewrite by which method the class declares. With findExportedLocalBeansXml, calls to
 * it inside deploy are rewritten according to its return type. With findExportedResources, calls
 * to findExportedResource are rewritten. Both paths first add the jrMapUrl helper used by the
 * inserted code. A class with neither method is left unchanged.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.DuplicateResourceResolver;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

/*
 * Keeps only the first beans.xml of a module when rebel.xml sources add duplicates,
 * and maps the resulting URLs through VFS.
 */
public class ExternalBeanArchiveProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.jboss.as.weld.deployment.processors");
    
    // The findExportedLocalBeansXml form is checked first, so a class that declares both is
    // handled by that path.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "findExportedLocalBeansXml")) {
      instrumentPreWildfy12(pool, ctClass);
    }    
    else if(JavassistUtil.hasDeclaredMethod(ctClass, "findExportedResources")) {
      instrumentWildfy12(pool, ctClass);
    }
  }
   
  private void instrumentWildfy12(ClassPool pool, CtClass ctClass) throws NotFoundException, CannotCompileException {
    addJrMapUrl(ctClass);
    CtMethod findExportedLocalBeansXml = ctClass.getDeclaredMethod("findExportedResources");
    // Passing true limits the rewrite to calls whose second argument equals META_INF_BEANS_XML;
    // other resources reach the original call.
    findExportedLocalBeansXml.instrument(createCallReplacer("findExportedResource", true));
  }
  
  private void instrumentPreWildfy12(ClassPool pool, CtClass ctClass) throws CannotCompileException, NotFoundException {
    addJrMapUrl(ctClass);
    
    CtMethod findExportedLocalBeansXml = ctClass.getDeclaredMethod("findExportedLocalBeansXml");
    CtMethod deployMethod = ctClass.getDeclaredMethod("deploy");
    
    // A URL result is only mapped through jrMapUrl. A Set result gets the full deduplicating
    // replacement without the beans.xml check. Any other return type aborts processing with
    // CannotCompileException.
    if ("java.net.URL".equals(findExportedLocalBeansXml.getReturnType().getName())) {
      Util.interceptMethodCall(pool, deployMethod, "findExportedLocalBeansXml", "$_ = jrMapUrl($_);");
    } else if ("java.util.Set".equals(findExportedLocalBeansXml.getReturnType().getName())) {
      deployMethod.instrument(createCallReplacer("findExportedLocalBeansXml", false));
    } else {
      throw new CannotCompileException("Unsupported Wildfly "+findExportedLocalBeansXml.getSignature());
    }    
  }

/**
 * Null and "jar" URLs are returned unchanged; for example, "jar:file:/a.jar!/META-INF/beans.xml"
 * passes straight through. Other URLs are resolved through VFS.getChild and converted back to a
 * URL. On any exception the error is logged and the input URL is returned.
 */
private void addJrMapUrl(CtClass ctClass) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make(
        "private URL jrMapUrl(URL url) {" +
        "  if (url != null) {" +
        "    try {" +
        "      if (!\"jar\".equals(url.getProtocol())) {" +
        "        java.net.URL ret = org.jboss.vfs.VFS.getChild(url.toURI()).toURL();" +
        "        if (ret != null) {" +
        "           LoggerFactory.getLogger(\"JBoss\").trace(\"Translating beans.xml path {} -> {}: \", url, ret);" +
        "          return ret; " +
        "         }" +
        "      } " +
        "    } catch(Exception e) {" +
        "      LoggerFactory.getLogger(\"JBoss\").errorEcho(e);" +
        "    }" +
        "  }" +
        "  return url;" +
        "}", ctClass));
  }

  /**
   * The original call runs once normally. If that result is null it is passed through as is.
   * Otherwise the call runs a second time between enterResourceMonitor and exitResourceMonitor,
   * together with a lookup of the rebel.xml resources from $1's class loader.
   * findOnlyFirstBeansXML combines the two results, and finally always calls exitResourceMonitor.
   * Every URL in the combined result is mapped by jrMapUrl into a HashSet, so entries that map to
   * the same URL collapse into one.
   */
  private JavassistUtil.MethodCallReplaceEditor createCallReplacer(final String methodName, boolean withBeansXmlCheck) {
    return new JavassistUtil.MethodCallReplaceEditor(methodName, "" +
        (withBeansXmlCheck ? "if (ExternalBeanArchiveProcessor.META_INF_BEANS_XML.equals($2)) {" : "") +
        "{" + 
        "  Set transparentResult;" + 
        "  Set replacedResult;" + 
        "  DuplicateResourceResolver resolver;" + 
        "  replacedResult = $proceed($$);" + 
        "  if (replacedResult != null) {" + 
        "    Set mappedUrls = new HashSet();" + 
        "    Collection list;" + 
        "    try {" + 
        "      MiscIntegrationFactory.getInstance().enterResourceMonitor();" + 
        "      Enumeration transparentRebelXMLs = $1.getClassLoader().getResources("+DuplicateResourceResolver.class.getName() + ".getRebelXMLFileName());" + 
        "      transparentResult = $proceed($$);" + 
        "      list = "+DuplicateResourceResolver.class.getName() + "." +
        "        findOnlyFirstBeansXML(transparentResult, replacedResult, transparentRebelXMLs, META_INF_BEANS_XML);" + 
        "    } finally {" + 
        "      MiscIntegrationFactory.getInstance().exitResourceMonitor();" + 
        "    }" + 
        "    " + 
        "    for (Iterator it = list.iterator(); it.hasNext(); ) {" + 
        "      URL origUrl = (URL)it.next();" + 
        "      mappedUrls.add(jrMapUrl(origUrl));" + 
        "    }" + 
        "    " + 
        "    $_ = mappedUrls;" + 
        "  } else {" + 
        "    $_ = replacedResult;" + 
        "  }" + 
        "}" + 
        (withBeansXmlCheck ? " } else { $_ = $proceed($$); }" : ""));
  }


}
