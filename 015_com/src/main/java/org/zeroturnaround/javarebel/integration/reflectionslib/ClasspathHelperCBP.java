/*
 * Rewrites a Reflections classpath helper class with Javassist so that its URL lookup returns the
 * URLs the agent has mapped for the relevant class loaders. It also adds a version report to the
 * class's static initializer. The imported packages let the injected source strings use short
 * names such as Set, URL, IntegrationFactory and ResourceUtil. Only getUrlsForCurrentClasspath is
 * edited, and only when that method is present.
 */
package org.zeroturnaround.javarebel.integration.reflectionslib;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class ClasspathHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.util");
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // When the lookup yields null, the URL rewrite is skipped, but the version report below is
    // still added.
    CtMethod method = JavassistUtil.getDeclaredMethod(ctClass, "getUrlsForCurrentClasspath");
    if (method != null) {
      method.instrument(new ExprEditor() {
        public void edit(MethodCall m) {
          // This matches every call named newHashSet inside the method, whatever its owner or
          // arguments.
          if ("newHashSet".equals(m.getMethodName())) {
            try {
              // Because $_ is assigned without $proceed, the original newHashSet call and its
              // arguments are dropped. The result becomes a new set holding the URLs mapped for
              // the context class loader, concatenated with those mapped for ClasspathHelper's own
              // loader. If the concatenation yields null, the loop is skipped and the set stays
              // empty.
              m.replace(
                "{" +
                "  Set _urls = com.google.common.collect.Sets.newHashSet();" +
                "  URL[] rebelUrls = IntegrationFactory.getInstance().getRebelURLs(org.reflections.util.Utils.getContextClassLoader());" +
                "  rebelUrls = ResourceUtil.concat(rebelUrls, IntegrationFactory.getInstance().getRebelURLs(org.reflections.util.ClasspathHelper.class.getClassLoader()));" +
                "  if (rebelUrls != null) {" +
                "    for (int i = 0; i < rebelUrls.length; i++) {" +
                "      _urls.add(rebelUrls[i]);" +
                "    }" +
                "  }" +
                "  $_ = _urls;" +
                "}");
            } catch (CannotCompileException e) {
              // it's not a problem if we can't instrument the method
            }
          }
        }
      });
    }

    // This runs after the existing static initializer. The detector is anchored on the
    // instrumented class itself, with Maven group and artifact ids org.reflections and
    // reflections.
    CBPs.process(cp, ctClass)
          .insertAfterClinit("new VersionStats(\"reflections\", " +
                " new MajorMinorOnlyFrameworkVersion(" +
                "    new MavenVersionDetector(" + ctClass.getName() + ".class, \"org.reflections\", \"reflections\")" +
                "  )" +
                ").report();");
  }
}
