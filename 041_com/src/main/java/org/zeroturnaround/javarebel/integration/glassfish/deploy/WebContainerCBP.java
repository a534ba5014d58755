/*
 * Instruments the GlassFish web container so that virtual hosts are reported to the host
 * integration as they are created. An injected CommandRunner field is added. VirtualServer and
 * StandardContext objects constructed inside createHost are routed through
 * ContextHandlerInterceptor. After createHost returns, the runner is stored as the deployer and
 * the new host is registered with its roots. A call is also appended to postConstruct.
 */
package org.zeroturnaround.javarebel.integration.glassfish.deploy;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.AnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ct) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("com.sun.enterprise.web");
    ConstPool constPool = ct.getClassFile().getConstPool();
    // The field carries hk2's Inject as a runtime-visible annotation so that the container fills
    // it. The code inserted after createHost reads it.
    CtField commandRunner = new CtField(cp.get("org.glassfish.api.admin.CommandRunner"), "commandRunner", ct);
    AnnotationsAttribute annotationsAttribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
    Annotation inject = new Annotation("org.jvnet.hk2.annotations.Inject", constPool);
    annotationsAttribute.addAnnotation(inject);
    commandRunner.getFieldInfo().addAttribute(annotationsAttribute);
    ct.addField(commandRunner);

    // The JVM descriptor selects the createHost overload that takes the config VirtualServer,
    // HttpService and SecurityService and returns the web VirtualServer.
    CtMethod createHost = ct.getMethod("createHost", "(Lcom/sun/enterprise/config/serverbeans/VirtualServer;Lcom/sun/enterprise/config/serverbeans/HttpService;Lcom/sun/enterprise/config/serverbeans/SecurityService;)Lcom/sun/enterprise/web/VirtualServer;");
    instrumentCreateHost(createHost);
    insertAfterCreateHost(createHost);
    insertAfterPostConstruct(ct);
  }

  private void instrumentCreateHost(CtMethod createHost) throws CannotCompileException {
    createHost.instrument(new ExprEditor() {
     @Override
     public void edit(NewExpr e) throws CannotCompileException {
       // $proceed($$) still constructs the VirtualServer with its original arguments. The new
       // object goes to replaceRoot, and the result is cast back to the expression type $r.
       if ("com.sun.enterprise.web.VirtualServer".equals(e.getClassName())) {
         e.replace("$_ = ($r)" + ContextHandlerInterceptor.class.getName() + ".replaceRoot($proceed($$));");
       } else if ("org.apache.catalina.core.StandardContext".equals(e.getClassName())) {
         // This branch matches StandardContext creations, constructs each one with no arguments
         // and then hands it to createContext.
         e.replace("$_ = ($r)" + ContextHandlerInterceptor.class.getName() + ".createContext($proceed());");
       }
     }
   });
  }

  /**
   * registerHost casts the new host to ApplicationDeployer, which works only once VirtualServerCBP
   * has added that interface to the VirtualServer class.
   */
  private void insertAfterCreateHost(CtMethod createHost) throws CannotCompileException {
    // The cast requires the injected runner to be a GlassfishDeployer. If that or any later step
    // throws, the error is logged and createHost still returns its host. The admin host returns
    // early, without registration and without the final setDefaultHostName(null). Each
    // comma-separated listener of $1 is looked up in connectorMap. For example, with listeners
    // "l1,l2" and aliases {h}, where h equals the com.sun.aas.hostName property, each found
    // connector registers a root for h, then the host as default, then a root with a null host.
    createHost.insertAfter("{" +
        " try {" +
        "   Logger log = LoggerFactory.getInstance();" +
        "   " + DeployerHelper.class.getName() + ".setDeployer((" + GlassfishDeployer.class.getName() + ")commandRunner);" +
        "   HostIntegration integration = HostIntegrationFactory.getInstance();" +
        "   integration.setVirtualHostsSupported(true);" +
        "   boolean isAsAdmin = $_.getName().equalsIgnoreCase(org.glassfish.api.web.Constants.ADMIN_VS);" +
        "   if (isAsAdmin) {" +
        "     log.trace(\"Not registering glassfish administration host '\" + $_.getName() + \"' that can't be used for deploying applications\");" +
        "     return $_;" +
        "   }" +
        "   integration.registerHost($_, $_.getName(), (ApplicationDeployer)$_);" +
        "   String[] listenerNames = $1.getNetworkListeners().split(\",\");" +
        "   log.log(\"Network listeners: \" + java.util.Arrays.asList(listenerNames).toString());" +
        "   for (int i = 0; i < listenerNames.length; i++) {" +
        "     String listenerName = listenerNames[i];" +
        "     WebConnector connector = (WebConnector) connectorMap.get(listenerName);" +
        "     String[] aliases = $_.getAliases();" +
        "     log.log(\"Aliases of VirtualServer '\" + $_.getName() + \"' - \" + java.util.Arrays.asList(aliases).toString());" +
        "     if (aliases.length == 0 && connector != null) {" +
        "       integration.registerRoot($_, connector.getScheme(), null, connector.getPort());" +
        "     }" +
        "     for (int j = 0; j < aliases.length; j++) {" +
        "       String alias = aliases[j];" +
        "         if(connector != null) {" +
        "           if (alias.equals(System.getProperty(\"com.sun.aas.hostName\"))) {" +
        "             integration.registerRoot($_, connector.getScheme(), alias, connector.getPort());" +
        "             alias = null;" +
        "             integration.registerDefault($_);" +
        "           }" +
        "           integration.registerRoot($_, connector.getScheme(), alias, connector.getPort());" +
        "         }" +
        "     }" +
        "   }" +
        "   integration.setDefaultHostName(null);" +
        " } catch (Throwable t) {" +
        "   LoggerFactory.getInstance().error(t);" +
        " }" +
        "}");
  }

  private void insertAfterPostConstruct(CtClass ct) throws CannotCompileException, NotFoundException {
    CtMethod postConstruct = ct.getDeclaredMethod("postConstruct");
    // Plain insertAfter runs the appended call only when postConstruct returns normally.
    postConstruct.insertAfter("{" +
        ServerRunningLatch.class.getName() + ".count();" +
        "}");
  }
}
