/*
 * Rewrites a GlassFish web container class with Javassist as it is loaded. It adds an injectable
 * commandRunner field, makes createHost create a missing docroot before validating it, and appends
 * code to createHost that registers each non-admin virtual server with HostIntegration under one
 * root per listener and alias. postConstruct is also made to count down this package's
 * ServerRunningLatch. The field is added first because the createHost source that reads it is
 * compiled against the class as it then stands.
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
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebContainerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");
    cp.importPackage("com.sun.enterprise.web");

    ConstPool constPool = clazz.getClassFile().getConstPool();
    CtField commandRunner = new CtField(cp.get("org.glassfish.api.admin.CommandRunner"), "commandRunner", clazz);
    AnnotationsAttribute attribute = new AnnotationsAttribute(constPool, AnnotationsAttribute.visibleTag);
    // The annotation is runtime-visible, and createHost's appended code later casts this field to
    // GlassfishDeployer; a failed cast is caught and logged there.
    attribute.addAnnotation(new Annotation("org.jvnet.hk2.annotations.Inject", constPool));
    commandRunner.getFieldInfo().addAttribute(attribute);
    clazz.addField(commandRunner);

    // Selected by full descriptor, so only this three-argument overload is patched; if it is
    // absent, getMethod throws and neither createHost nor postConstruct is changed.
    CtMethod createHostMeth = clazz.getMethod("createHost", "(Lcom/sun/enterprise/config/serverbeans/VirtualServer;Lcom/sun/enterprise/config/serverbeans/HttpService;Lcom/sun/enterprise/config/serverbeans/SecurityService;)Lcom/sun/enterprise/web/VirtualServer;");

    instrumentCreateHost(createHostMeth);
    insertAfterCreateHost(createHostMeth);
    insertAfterPostConstruct(clazz);
  }

  private void instrumentCreateHost(CtMethod createHostMeth) throws CannotCompileException {

    createHostMeth.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("validateDocroot".equals(m.getMethodName()))
        {
          // The call is replaced by code that builds a File from its first argument, tries to
          // create that directory and its parents when missing, then calls validateDocroot with
          // the original arguments.
          m.replace("{"
              + "  java.io.File docroot = new java.io.File($1);"
              + "  if(!docroot.exists()) {"
              + "    try {"
              + "      docroot.mkdirs();"
              + "    }"
              + "    catch(java.io.IOException e) {"
              + "      LoggerFactory.getInstance().log(\"Unable to create missing docroot for virtualhost\");"
              + "    }"
              + "  }"
              + "  $proceed($$);"
              + "}");
        }
      }
    });
  }

  /**
   * The appended code runs only on a normal return, with $_ as the returned web VirtualServer and
   * $1 as the config bean; any Throwable is logged and the host is still returned.
   */
  private void insertAfterCreateHost(CtMethod createHostMeth) throws CannotCompileException {
    StringBuffer buf = new StringBuffer();

    buf.append("{ try { ");
    buf.append("   Logger log = LoggerFactory.getInstance();");

    buf.append("   ").append(DeployerHelper.class.getName()).append(".setDeployer((").append(GlassfishDeployer.class.getName()).append(")commandRunner);");

    buf.append("   HostIntegration integration = HostIntegrationFactory.getInstance();");
    buf.append("   integration.setVirtualHostsSupported(true);");

    // ignore administration host
    buf.append("   boolean isAsAdmin = $_.getName().equalsIgnoreCase(org.glassfish.api.web.Constants.ADMIN_VS);");
    // For the admin server the early return skips all registration and the final
    // setDefaultHostName(null).
    buf.append("   if (isAsAdmin) {");
    buf.append("     log.trace(\"Not registering glassfish administration host '\" + $_.getName() + \"' that can't be used for deploying applications\");");
    buf.append("     return $_;");
    buf.append("   }");

    buf.append("   integration.registerHost($_, $_.getName(), (ServerDeployer)$_);");

    // Example: listeners "a,b" give two connectorMap lookups, and a name with no entry yields a
    // null connector, which registers nothing.
    buf.append("   String[] listenerNames = $1.getNetworkListeners().split(\",\");");
    buf.append("   log.log(\"Network listeners: \" + java.util.Arrays.asList(listenerNames).toString());");
    buf.append("   for (int i = 0; i < listenerNames.length; i++) {");
    buf.append("     String listenerName = listenerNames[i];");
    buf.append("     WebConnector connector = (WebConnector) connectorMap.get(listenerName);");

    buf.append("     String[] aliases = $_.getAliases();");
    buf.append("     log.log(\"Aliases of VirtualServer '\" + $_.getName() + \"' - \" + java.util.Arrays.asList(aliases).toString());");
    buf.append("     if (aliases.length == 0 && connector != null) {");
    buf.append("       integration.registerRoot($_, connector.getScheme(), null, connector.getPort());");
    buf.append("     }");
    buf.append("     for (int j = 0; j < aliases.length; j++) {");
    buf.append("       String alias = aliases[j];");

    buf.append("         if(connector != null) {");

    // Example: with aliases [h, x], the property set to h and a port-8080 connector, the roots
    // registered are (h,8080), (null,8080) and (x,8080), and h's host is also marked default.
    buf.append("           if (alias.equals(System.getProperty(\"com.sun.aas.hostName\"))) {");
    buf.append("             integration.registerRoot($_, connector.getScheme(), alias, connector.getPort());");

    // if the default context root name is same as host name
    // then we have to set aliasName to null so that it will be registered as default
    buf.append("             alias = null;");
    buf.append("             integration.registerDefault($_);");
    buf.append("           }");

    buf.append("           integration.registerRoot($_, connector.getScheme(), alias, connector.getPort());");
    buf.append("         }");

    buf.append("     }");
    buf.append("   }");

    buf.append("   integration.setDefaultHostName(null);");

    buf.append(" }");
    buf.append(" catch (Throwable t) {");
    buf.append("   LoggerFactory.getInstance().error(t);");
    buf.append(" }");

    buf.append("}");

    createHostMeth.insertAfter(buf.toString());
  }

  private void insertAfterPostConstruct(CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod m = clazz.getDeclaredMethod("postConstruct");

    StringBuffer buf = new StringBuffer();
    buf.append("{");
    buf.append(ServerRunningLatch.class.getName()).append(".count();");
    buf.append("}");

    m.insertAfter(buf.toString());
  }
}
