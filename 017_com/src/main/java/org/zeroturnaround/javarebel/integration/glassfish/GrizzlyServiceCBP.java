/*
 * Instruments createNetworkProxy so that, just before the start call made inside it, the HTTP
 * listener's address and port are reported to ServerIntegrationFactory. The method's first
 * argument is saved into an added local so that the code replacing the start call can read it.
 */
package org.zeroturnaround.javarebel.integration.glassfish;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class GrizzlyServiceCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader loader, CtClass cc) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    CtMethod createNetworkProxyMethod = cc.getDeclaredMethod("createNetworkProxy");
    // A local is needed because, inside a MethodCall replacement, $1 means the replaced call's
    // argument rather than the enclosing method's parameter.
    createNetworkProxyMethod.addLocalVariable("__listener", cp.get("com.sun.grizzly.config.dom.NetworkListener"));
    createNetworkProxyMethod.insertBefore("__listener = $1;");

    createNetworkProxyMethod.instrument(new ExprEditor(){
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        if (methodName.equals("start")) {
          // Registers only listeners that have an HTTP protocol, JK and security disabled, and a
          // default virtual server other than __asadmin; the wildcard addresses any, ANY and
          // INADDR_ANY become null. The port goes through Integer.parseInt, so a non-numeric port
          // throws before start is reached; otherwise the original start is called afterwards.
          m.replace(
          "{ if (__listener.findHttpProtocol() != null) {"+
          "  boolean isSecure = Boolean.valueOf(__listener.findHttpProtocol().getSecurityEnabled()).booleanValue();"+
          "  if (!Boolean.valueOf(__listener.getJkEnabled()).booleanValue() && !isSecure"+
          "      && !__listener.findHttpProtocol().getHttp().getDefaultVirtualServer().equals(\"__asadmin\")) {"+
          "   String address = __listener.getAddress();"+
          "   if (\"any\".equals(address) || \"ANY\".equals(address) || \"INADDR_ANY\".equals(address)) address = null;"+
          "   int port = Integer.parseInt(__listener.getPort());"+
          "   ServerIntegrationFactory.getInstance().registerHttpSocket(address, port);"+
          "  } }"+
          "  $_ = $proceed($$);"+
          "}");
        }
      }
    });
  }

}
