/*
 * Patches a bean archive processor so the beans.xml URLs returned by findExportedLocalBeansXml
 * inside deploy are translated into JBoss VFS URLs. A helper jrMapUrl is added to the class, and
 * the snippet used depends on the method's return type. A single URL is mapped directly, while a
 * Set is first reduced by DuplicateResourceResolver.findOnlyFirst and then mapped element by
 * element. Any other return type stops processing with CannotCompileException.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.DuplicateResourceResolver;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    CtMethod method;
    try {
      method = ctClass.getDeclaredMethod("findExportedLocalBeansXml");
    } catch (NotFoundException e) {
      // Nothing to patch when the method is missing
      return;
    }
    // The generated snippets use URL, Set, HashSet, Iterator, Collection and LoggerFactory without
    // package names.
    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    classPool.importPackage("org.zeroturnaround.javarebel");

    // Only non-jar URLs are translated; a null, a jar URL, a null VFS result or any exception
    // (which is logged) yields the input URL unchanged.
    ctClass.addMethod(CtMethod.make("private URL jrMapUrl(URL url) {" +
        "  if (url != null) {" +
        "    try {" +
        "      if (!\"jar\".equals(url.getProtocol())) {" +
        "        java.net.URL ret = org.jboss.vfs.VFS.getChild(url.toURI()).toURL();" +
        "        if (ret != null) {" +
        "           LoggerFactory.getLogger(\"JBoss\").trace(\"Translating beans.xml path {} -> {}: \", url, ret);" +
        "          return ret; " +
        "         }" +
        "      }" +
        "     } catch(Exception e) {" +
        "      LoggerFactory.getLogger(\"JBoss\").errorEcho(e);" +
        "    }" +
        "  }" +
        "  return url;" +
        "}", ctClass));

    CtMethod deployMethod = ctClass.getDeclaredMethod("deploy");
    if ("java.net.URL".equals(method.getReturnType().getName())) {
      Util.interceptMethodCall(classPool, deployMethod, "findExportedLocalBeansXml", "$_ = jrMapUrl($_);");
    } 
    else if ("java.util.Set".equals(method.getReturnType().getName())) {
      // Here $_ is the call's result and $1 its first argument; a null set is left as it is.
      Util.interceptMethodCall(classPool, deployMethod, "findExportedLocalBeansXml",
            "if ($_ != null) {" +
            "  Set mappedUrls = new HashSet();" + 
            "  Collection list = " + DuplicateResourceResolver.class.getName() + "." +
            "      findOnlyFirst(META_INF_BEANS_XML, $_, $1.getClassLoader());" +
            "  for (Iterator it = list.iterator(); it.hasNext(); ) {" +
            "    URL origUrl = (URL)it.next();" +
            "    mappedUrls.add(jrMapUrl(origUrl));" +
            "  }" +
            "  $_ = mappedUrls;" +
            "}");
    } else {
      throw new CannotCompileException("Unsupported Wildfly " + method.getSignature());
    }
  }
}
