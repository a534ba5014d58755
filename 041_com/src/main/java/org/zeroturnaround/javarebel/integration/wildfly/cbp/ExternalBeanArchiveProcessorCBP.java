/*
 * On WildFly only, rewrites ExternalBeanArchiveProcessor.deploy so that each URL returned by its
 * findExportedLocalBeansXml calls is translated through JBoss VFS when its protocol is not jar. An
 * added logger field is used by the injected error handler.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
    // On other containers the class is left untouched.
    if (!Util.isWildFly(cp, cl)) return;
    Log.log.debug("Patching ExternalBeanArchiveProcessor, because assuming container is WildFly");

    cp.importPackage("org.zeroturnaround.javarebel");

    // The field must be added before the intercepted code that references jrLogWildfly is
    // compiled.
    clazz.addField(CtField.make("private Logger jrLogWildfly = LoggerFactory.getLogger(\"WildFly\");", clazz));

    CtMethod deploy = clazz.getDeclaredMethod("deploy");

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.jboss.vfs");

    // translate non-jar beans.xml URLs through VFS
    String intercepted = "if ($_ != null) {" +
                         "  try{" +
                         "    if (!\"jar\".equals($_.getProtocol())) {" +
                         "      java.net.URL original = $_;" +
                         "      java.net.URL ret = VFS.getChild($_.toURI()).toURL();" +
                         "    org.zeroturnaround.javarebel.LoggerFactory.getLogger(\"Wildfly\").trace(\"Translating beans.xml path {} -> {}: \", original, ret);" +
                         "      if (ret != null) {" +
                         "        $_ = ret; " +
                         "       }" +
                         "    }" +
                         "   } catch(Exception e){" +
                         "    jrLogWildfly.errorEcho(e);" +
                         "  }" +
                         "}";
    // The code runs after each call, with $_ being the returned URL. Null and jar URLs pass
    // through, a null VFS result keeps the original URL, and a failed translation is logged while
    // the original URL is kept.
    Util.interceptMethodCall(cp, deploy, "findExportedLocalBeansXml", intercepted);
  }
}
