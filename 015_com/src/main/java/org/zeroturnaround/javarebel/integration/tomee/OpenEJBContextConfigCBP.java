/*
 * Rewrites a web context configuration class with Javassist so that annotation scanning,
 * web-resource path lookup and servlet container initializer handling also use the directories
 * from RebelXmlIntegrationFactory's class path sources. Each patch targets one method by name and
 * is skipped without error when that method is missing. isIncluded is probed first because whether
 * it exists decides two things: whether a logging hook is added, and whether a third lookup branch
 * goes into the isIncludedIn replacement. overrideShouldAddServlet runs last and ties removals in
 * cleanUpRestServlets to an added shouldAddServlet check.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class OpenEJBContextConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // These imports let the short names in the injected source strings, such as LoggerFactory,
        // RebelSource, File, URL, HashSet and URLs, resolve when Javassist compiles them.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("java.net");
        cp.importPackage("java.io");
        cp.importPackage("java.util");

        cp.importPackage("org.apache.openejb.util");

        // A fully qualified class name also works here, and it makes StandardWrapper resolvable in
        // the removeChild replacement.
        cp.importPackage("org.apache.catalina.core.StandardWrapper");

        try {
            // The lookup needs the exact (URL, WebXml, boolean) parameter list, so any other
            // signature lands in the catch and the method stays unchanged; when it matches, a null
            // URL returns at once.
            ctClass.getDeclaredMethod("processAnnotationsUrl",
                    cp.get(new String[] {URL.class.getName(), "org.apache.catalina.deploy.WebXml",
                            boolean.class.getName() })
            ).insertBefore("{  if ($1 == null) return;}");
        } catch (NotFoundException e) {
            //ignore
        }
        boolean hasIsIncluded = JavassistUtil.hasDeclaredMethod(ctClass, "isIncluded");
        if (hasIsIncluded) {
            // $1 and $2 are the arguments and $_ is the result, so each call logs both inputs and
            // the outcome.
            ctClass.getDeclaredMethod("isIncluded").insertAfter("LoggerFactory.getLogger(\"OpenEJBContext\").info(\"isIncludedIn \" + $1 + \" ? \" + $2 + \" -> \" + $_);");
        }
        try {
            ctClass.getDeclaredMethod("internalProcessAnnotations").instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // Each isIncludedIn call is tried against the sources in turn and stops at the
                    // first true result; if every source fails, the original call with the
                    // original arguments decides. First, for the sources of $2's parent, the
                    // original call checks the same-named entry under each source dir. For
                    // example, $2 = /app/WEB-INF/classes with a source /ws/target checks
                    // /ws/target/classes. Next come the sources mapped to $2 itself. Then, only
                    // when isIncluded exists, come the sources for the file behind URL $1, with a
                    // fallback that matches two "classes" dirs through the source's parent.
                    if (m.getMethodName().equals("isIncludedIn")) {
                        m.replace("{" +
                                "  $_ = false;" +
                                "  File classesDir = $2.getParentFile();" +
                                "  RebelSource[] cpSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(classesDir);" +
                                "  if (cpSources != null) {" +
                                "    for (int i = 0; i < cpSources.length; i++) {" +
                                "      File f = new File(cpSources[i].getDir(), $2.getName());" +
                                "      $_ = f.exists() && $proceed($1, f);" +
                                "      if ($_) break;" +
                                "    }" +
                                "  }" +
                                "  cpSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($2);" +
                                "  if (cpSources != null && !$_) {" +
                                "    for (int i = 0; i < cpSources.length; i++) {" +
                                "      $_ = cpSources[i].getDir().exists() && $proceed($1, cpSources[i].getDir());" +
                                "      if ($_) break;" +
                                "    }" +
                                "  }" +
                                (hasIsIncluded ?
                                        "  cpSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(URLs.toFile(new URL($1)));" +
                                                "  if (cpSources != null && !$_) {" +
                                                "    for (int i = 0; i < cpSources.length; i++) {" +
                                                "      File dir = cpSources[i].getDir();" +
                                                "      $_ = dir.exists() && isIncluded(dir, $2) || dir.getName().equals(\"classes\") && $2.getName().equals(\"classes\") && dir.getParentFile() != null && isIncluded(dir.getParentFile(), $2);" +
                                                "      if ($_) break;" +
                                                "    }" +
                                                "  }" : "") +
                                "  if (!$_) $_ = $proceed($$);" +
                                "}");

                    }
                }
            });
        } catch (NotFoundException nfe) {
            //ignore
        }

        try {
            ctClass.getDeclaredMethod("processAnnotationsWebResource").instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // The path is resolved through the container instead of the file system. Paths
                    // under /WEB-INF/classes/ (16 characters) go to the context class loader with
                    // that prefix removed, so "/WEB-INF/classes/a/B.class" becomes "a/B.class".
                    // Other paths go to the servlet context. A resolved URL yields its
                    // scheme-specific part, and a null URL falls back to the original call.
                    if (m.getMethodName().equals("getCanonicalPath")) {
                        m.replace("{" +
                                "  String webAppPath = $0.getWebappPath();" +
                                "  URL url;" +
                                "  if (webAppPath.startsWith(\"/WEB-INF/classes/\"))" +
                                "    url = context.getLoader().getClassLoader().getResource(webAppPath.substring(16));" +
                                "  else" +
                                "    url = context.getServletContext().getResource(webAppPath);" +
                                "  $_ = url == null ? $proceed($$) : url.toURI().getSchemeSpecificPart();" +
                                "}");
                    }
                }
            });
        } catch (NotFoundException nfe) {
            //ignore
        }


        try {
            ctClass.getDeclaredMethod("processServletContainerInitializers").instrument(new ExprEditor() {
                public void edit(MethodCall m) throws CannotCompileException {
                    // Collections.singleton returns an immutable set; a HashSet with the same
                    // single element lets code that receives it add more entries.
                    if ("singleton".equals(m.getMethodName()) && "java.util.Collections".equals(m.getClassName())) {
                        m.replace("HashSet set = new HashSet();" +
                                "set.add($1);" +
                                "$_ = set;");
                    }
                }
            });
        } catch (NotFoundException nfe) {
            //ignore
        }
        // This step only adds members when cleanUpRestServlets exists; otherwise it leaves the
        // class as the earlier patches made it.
        overrideShouldAddServlet(ctClass);
    }

    private void overrideShouldAddServlet(CtClass ctClass) throws CannotCompileException, NotFoundException {
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "cleanUpRestServlets")) {
            return;
        }
        // The field must be added before the method that reads it can compile. Wrapping it with
        // synchronizedSet makes each add and contains call synchronized on the set.
        ctClass.addField(CtField.make("Set removedChildrenServletNames = Collections.synchronizedSet(new HashSet());", ctClass));
        ctClass.getDeclaredMethod("cleanUpRestServlets").instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Only StandardWrapper children have their servlet name recorded. Every child,
                // recorded or not, is still removed by the original call.
                if ("removeChild".equals(m.getMethodName())) {
                    m.replace(
                            "{" +
                                    "  if ($1 instanceof StandardWrapper) {" +
                                    "    StandardWrapper wrapper = (StandardWrapper) $1;" +
                                    "    removedChildrenServletNames.add(wrapper.getServletName());" +
                                    "  }" +
                                    "  $proceed($$);" +
                                    "}");
                }
            }
        });
        // Returns false for any servlet name that cleanUpRestServlets removed earlier on this
        // instance, and true otherwise, including for names never seen.
        ctClass.addMethod(CtNewMethod.make(
                "protected boolean shouldAddServlet(String name) {" +
                        "  return !removedChildrenServletNames.contains(name);" +
                        "}", ctClass));
    }
}
