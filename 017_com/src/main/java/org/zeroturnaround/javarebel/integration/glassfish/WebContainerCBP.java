/*
 * Rewrites the web container so that each virtual server it creates is registered for reloading,
 * and so that its startup counts toward ServerRunningLatch. An injected command runner field is
 * added first. Then createHost is extended to publish that runner as the deployer and register
 * hosts, and postConstruct is extended to count the latch.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader l, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("com.sun.enterprise.web");

    ConstPool constPool = ctClass.getClassFile().getConstPool();
    // The field carries the hk2 Inject annotation so the container fills it in, and createHost's
    // added code reads it, so it must exist before that code is compiled.
    CtField f = new CtField(cp.get("org.glassfish.api.admin.CommandRunner"), "commandRunner", ctClass);
    AnnotationsAttribute attr = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
    Annotation annot = new Annotation("org.jvnet.hk2.annotations.Inject", constPool);
    attr.addAnnotation(annot);
    f.getFieldInfo().addAttribute(attr);
    ctClass.addField(f);

    String sig = "(Lcom/sun/enterprise/config/serverbeans/VirtualServer;Lcom/sun/enterprise/config/serverbeans/HttpService;Lcom/sun/enterprise/config/serverbeans/SecurityService;)Lcom/sun/enterprise/web/VirtualServer;";
    CtMethod m = ctClass.getMethod("createHost", sig);
    // After createHost returns, $1 is the configured virtual server and $_ is the one it built.
    // For each listener named in $1, every alias is registered as a root with that connector's
    // scheme and port, except that the configured host name is passed as null and the admin server
    // is skipped entirely. Failures are logged so host creation still returns.
    m.insertAfter(
        "{ try { " +
        "  " + DeployerHelper.class.getName() + ".setDeployer((" + GlassfishDeployer.class.getName() + ")commandRunner);" +
        "  String[] listenerNames = $1.getNetworkListeners().split(\",\");" +
        "  for (int i = 0; i < listenerNames.length; i++) {" + 
        "    if ($_.getName().equalsIgnoreCase(org.glassfish.api.web.Constants.ADMIN_VS)) { continue; }" +
        "    String listenerName = listenerNames[i];" + 
        "    WebConnector connector = (WebConnector) connectorMap.get(listenerName);" +
        "    String[] aliases = $_.getAliases();" +
        "    for (int j = 0; j < aliases.length; j++) {" +
        "      String alias = aliases[j];" +
        "      if (alias.equals(System.getProperty(\"com.sun.aas.hostName\"))) alias = null;" +
        "      HostIntegrationFactory.getInstance().registerRoot($_, connector.getScheme(), alias, connector.getPort());" +
        "      HostIntegrationFactory.getInstance().registerHost($_, (ServerDeployer)$_);" +
        "    }" + 
        "  }" +        
        " } catch (Throwable t) {" + 
        "   LoggerFactory.getInstance().error(t);" + 
        " }" + 
        "}");

    CtMethod m2 = ctClass.getDeclaredMethod("postConstruct");
    m2.insertAfter(
        "{" +
        ServerRunningLatch.class.getName() + ".count();" + 
        "}");
  }

}
