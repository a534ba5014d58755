/*
 * Patches a web server service so that its Catalina hosts are registered with HostIntegration. The
 * tail of the constructor passes defaultHost on. A new private __registerRoots method walks every
 * HTTP/1.1 connector and every engine host. addConnector and addHost each call __registerRoots
 * after returning normally, so the full set of roots is registered again on each such call. The
 * method is added before the calls are inserted because the inserted source is compiled against
 * the class as it stands.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebServerServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass clazz) throws Exception {
      cp.importPackage("org.apache.catalina");
      cp.importPackage("org.apache.catalina.connector");
      cp.importPackage("org.zeroturnaround.javarebel");

      insertBeforeConstructor(cp, clazz);
      addPrivateMethod(cp, clazz);
      insertAfterMethod(clazz, "addConnector");
      insertAfterMethod(clazz, "addHost");
  }

  private void insertBeforeConstructor(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException {
    CtConstructor clazzInit = null;
    try {
      clazzInit = clazz.getDeclaredConstructor(
          cp.get(new String[]{String.class.getName(), boolean.class.getName(), String.class.getName()}));
    } catch (NotFoundException e) { // fall back to the signature with an extra String parameter
      clazzInit = clazz.getDeclaredConstructor(
          cp.get(new String[]{String.class.getName(), boolean.class.getName(), String.class.getName(), String.class.getName()}));
    }

    // Runs after the constructor's own statements, so the default host name is read once the
    // field is assigned and before any host is added.
    clazzInit.insertAfter( "{"
        + "  HostIntegrationFactory.getInstance().setDefaultHostName(defaultHost);"
        + "}");
  }

  /**
   * Any Throwable during registration is logged, so addConnector and addHost complete normally.
   */
  private void addPrivateMethod(ClassPool cp, CtClass clazz) throws CannotCompileException {
    StringBuffer buf = new StringBuffer();
    buf.append("private void __registerRoots() {");
    buf.append("  try {");
    buf.append("    HostIntegration integration = HostIntegrationFactory.getInstance();");
    buf.append("    Connector[] connectors = this.service.findConnectors();");
    buf.append("    for (int i = 0; i < connectors.length; i++) {");
    buf.append("      Connector connector = connectors[i];");

    // if not http handler
    buf.append("      if (!\"HTTP/1.1\".equals(connector.getProtocol())) {");
    buf.append("        continue;");
    buf.append("      }");

    buf.append("      Container[] children = this.engine.findChildren();");
    buf.append("      for (int j = 0; j < children.length; j++) {");
    buf.append("        Host host = (Host) children[j];");

    buf.append("        String name = host.getName();");
    // The default host is registered with a null name, which makes it the default root; other
    // hosts use their own names.
    buf.append("        String defaultHost = engine == null ? null : engine.getDefaultHost();");
    buf.append("        boolean isDefaultHost = defaultHost != null && defaultHost.equals(name);");
    buf.append("        if (isDefaultHost) {");
    buf.append("          name = null;");
    buf.append("        }");

    // pick up bind address only for the default host
    buf.append("        if (isDefaultHost && connector.getProtocolHandler() instanceof org.apache.coyote.http11.Http11Protocol) {");
    buf.append("          java.net.InetAddress addr = ((org.apache.coyote.http11.Http11Protocol) connector.getProtocolHandler()).getAddress();");
    buf.append("          if (addr != null && !addr.isAnyLocalAddress())");
    buf.append("            name = addr.getHostAddress();");
    buf.append("        }");
    buf.append("        integration.registerRoot(host, connector.getScheme(), name, connector.getPort());");
    // Each alias gets its own root, using the same scheme and port as the host.
    buf.append("        String[] aliases = host.findAliases();");
    buf.append("        if (aliases != null)");
    buf.append("          for (int k = 0; k < aliases.length; k++)");
    buf.append("            integration.registerRoot(host, connector.getScheme(), aliases[k], connector.getPort());");
    buf.append("        }");
    buf.append("       }");
    buf.append("    }");
    buf.append("  catch (Throwable t) {");
    buf.append("    LoggerFactory.getInstance().error(t);");
    buf.append("  }");
    buf.append("}");

    CtMethod m = CtNewMethod.make(buf.toString(), clazz);
    clazz.addMethod(m);
  }

  /**
   * The hook runs only on a normal return, and the named method must be declared in this class, or
   * NotFoundException stops processing.
   */
  private void insertAfterMethod(CtClass clazz, String name) throws CannotCompileException, NotFoundException{
    CtMethod addConnMeth = clazz.getDeclaredMethod(name);
    addConnMeth.insertAfter("{"
        + "  __registerRoots();"
        + "}");
  }
}
