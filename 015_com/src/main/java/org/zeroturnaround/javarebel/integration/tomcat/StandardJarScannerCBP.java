/*
 * Instruments a jar scanner so that scanning sees the locations mapped by the servlet integration
 * and skips jars those mappings replace. Inside scan, a getResource call for "/WEB-INF/classes" on
 * a RebelServletContext is answered by getTransparentResource. For paths under "/WEB-INF/lib", the
 * original lookup runs and any differing transparent URL is recorded in StandardJarScanUtil's set.
 * getURLs results in scan and doScanClassPath are filtered against that set, and cleanup runs
 * after scan ends.
 */
package org.zeroturnaround.javarebel.integration.tomcat;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class StandardJarScannerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass ct) throws Exception {

    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.util");
    pool.importPackage("java.net");
    pool.importPackage("java.util");

    CtMethod scanMethod = ct.getDeclaredMethod("scan");

    scanMethod.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("getResource")) {
          // Only the exact path "/WEB-INF/classes" is answered with the transparent URL. Lib paths
          // keep the original result, and the remapped URL is recorded only when it is non-null
          // and differs from that result.
          m.replace("{" +
              "  if ($0 instanceof RebelServletContext && \"/WEB-INF/classes\".equals($1))" +
              "    $_ = ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) $0, $1);" +
              "  else if ($0 instanceof RebelServletContext && $1 != null && $1.startsWith(\"/WEB-INF/lib\")) {" +
              "    $_ = $proceed($$);" +
              "    URL u = ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) $0, $1);" +
              "    if (u != null && !u.equals($_))" +
              "      StandardJarScanUtil.getSet().add(u);" +
              "  }" +
              "  else" +
              "    $_ = $proceed($$);" +
          "}");
        } else if (m.getMethodName().equals("getURLs")) {
          // Inside scan, the URLs recorded for remapped lib entries are removed from each getURLs
          // result.
          m.replace(filterOutRemappedUrlsFromGetURLsResult());
        }
      }
    });

    // Passing true makes the inserted call act like a finally block, so the recorded set is
    // cleaned up even when scan throws.
    scanMethod.insertAfter("StandardJarScanUtil.cleanup();", true);

    CtMethod doScanClassPathMethod = JavassistUtil.getDeclaredMethod(ct, "doScanClassPath");
    // A null result means the class has no doScanClassPath, and that part of the instrumentation
    // is skipped.
    if (doScanClassPathMethod != null) {
      doScanClassPathMethod.instrument(CBPs.replaceMethodCall("getURLs", filterOutRemappedUrlsFromGetURLsResult()));
    }
  }

  /**
   * Builds the replacement source for getURLs: it runs the original call, keeps each URL not in
   * StandardJarScanUtil's set and assigns the kept URLs back as an array. Example: [a, b, c] with
   * b recorded gives [a, c]. An empty result stays empty.
   */
  final String filterOutRemappedUrlsFromGetURLsResult() {
    return  "URL[] urls = $proceed($$);" +
        "List result = new ArrayList();" +
        "for (int i = 0; i < urls.length; i++) {" +
        "  URL u = urls[i];" +
        "  if (!StandardJarScanUtil.getSet().contains(u))" +
        "    result.add(u);" +
        "}" +
    "$_ = (URL[]) result.toArray(new URL[0]);";
  }
}
