/*
 * Patches getManifest so that when the connection opened for a wsjar URL is not a
 * JarURLConnection, the URL is rewritten to the jar scheme and opened again; any other result
 * stays as it was.
 */
package org.zeroturnaround.javarebel.integration.websphere;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class URLByteResourceInformationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // These imports let the injected source name URL and JarURLConnection without qualification.
    cp.importPackage("java.net.URL");
    cp.importPackage("java.net.JarURLConnection");
    ct.getDeclaredMethod("getManifest").instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if("openConnection".equals(mc.getMethodName())) {
          // replaceFirst swaps only the first occurrence, so
          // wsjar:file:/a.jar!/META-INF/MANIFEST.MF becomes jar:file:/a.jar!/META-INF/MANIFEST.MF;
          // if reopening throws, the first connection is kept.
          mc.replace("{" +
                "  $_ = $proceed($$);" +
                "  if (!($_ instanceof JarURLConnection) && \"wsjar\".equals($0.getProtocol())) {" +
                "    try {" +
                "      $_ = new URL($0.toString().replaceFirst(\"wsjar\", \"jar\")).openConnection();" +
                "    }" +
                "    catch (Exception ignored) {}" +
                "  }" +
                "}");
        }
      }
    });
  }

}
