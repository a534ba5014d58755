/*
 * Rewrites a Catalina context-configuration class so the helper objects it creates while scanning
 * annotations receive this configuration object, its context or a web resource. It also remembers
 * servlets removed in cleanUpRestServlets. Each rewrite targets one declared method and is wrapped
 * so that a NotFoundException, from a missing method or parameter type, skips only that rewrite.
 * The imports must come before every compile step, since the inserted source uses simple names
 * such as Set, HashSet and StandardWrapper.
 */
package org.zeroturnaround.javarebel.integration.tomee;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class OpenEJBContextConfigCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.net");
    cp.importPackage("java.io");
    cp.importPackage("java.util");
    // A full class name is accepted here as well, which makes StandardWrapper usable unqualified.
    cp.importPackage("org.apache.catalina.core.StandardWrapper");

    /*
     * Skip processing when no URL is given.
     *
     * void processAnnotationsUrl(URL url, WebXml fragment, boolean handlesTypesOnly)
     */
    try {
      // cp.get with a name array yields the parameter types, so only the (URL, WebXml, boolean)
      // overload is chosen. A null URL makes that void method return at once.
      ctClass.getDeclaredMethod("processAnnotationsUrl", cp.get(new String[] {((urlClass == null ? (urlClass = classForName("java.net.URL")) : urlClass)).getName(), "org.apache.catalina.deploy.WebXml", boolean.class.getName()})).insertBefore(
          "{" +
          "  if ($1 == null) return;" +
          "}");
    } catch(NotFoundException e) {
      // method not present in this version
    }

    /*
     * Hand this ContextConfig to the nested ContextConfig$ objects created here.
     *
     * void internalProcessAnnotations(Set<WebXml> fragments, final boolean handlesTypesOnly) {
     */
    try {
      // Without parameter types, getDeclaredMethod returns one method of that name even if
      // overloads exist.
      CtMethod method = ctClass.getDeclaredMethod("internalProcessAnnotations");
      method.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // Each matching new expression is replaced. $proceed($$) builds the object as before,
          // and the result is then cast to ContextConfigAware, so such classes must implement that
          // interface at run time or a ClassCastException follows. Here this is the instrumented
          // instance.
          if (e.getClassName().startsWith("org.apache.catalina.startup.ContextConfig$")) {
            String expr = "{" +
                "  $_ = $proceed($$);" +
                "  ((org.zeroturnaround.javarebel.integration.container.ContextConfigAware) $_).setContextConfig(this);" +
                "}"; 
            e.replace(expr);
          }
        }
      });
    } catch(NotFoundException e) {
      // method not present in this version
    }

    /*
     * Hand this ContextConfig and the web resource to the fake WebXml
     * objects created here.
     *
     * private void processAnnotationsWebResource(WebResource webResource, WebXml fragment, boolean handlesTypesOnly) {
     */
    try {
      CtMethod method = ctClass.getDeclaredMethod("processAnnotationsWebResource");
      method.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().startsWith("org.apache.catalina.startup.AnnotationFakeWebXml$")) {
            // In a new-expression replacement, $1 is the constructor's first argument, so
            // setWebResource receives whatever is passed first to the AnnotationFakeWebXml$
            // constructor.
            String expr = "{" +
                "  $_ = $proceed($$);" +
                "  ((org.zeroturnaround.javarebel.integration.container.ContextConfigAware) $_).setContextConfig(this);" +
                "  ((org.zeroturnaround.javarebel.integration.container.WebResourceAware) $_).setWebResource($1);" +
                "}";
            e.replace(expr);
          }
        }
      });
    } catch(NotFoundException e) {
      // method not present in this version
    }

    /*
     * Hand the context and this ContextConfig to the handles-types
     * loaders created here.
     *
     * private void processServletContainerInitializers() {
     */
    try {
      CtMethod method = ctClass.getDeclaredMethod("processServletContainerInitializers");
      method.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          if (e.getClassName().startsWith("org.apache.catalina.startup.WebHandlesTypesLoader$")) {
            // this.context reads the instrumented object's own context field at the moment the
            // loader is created.
            String expr = "{" +
                "  $_ = $proceed($$);" +
                "  ((org.zeroturnaround.javarebel.integration.container.DefaultWebContextAware) $_).setDefaultWebContext(this.context);" +
                "  ((org.zeroturnaround.javarebel.integration.container.ContextConfigAware) $_).setContextConfig(this);" +
                "}";
            e.replace(expr);
          }
        }
      });
    } catch(NotFoundException e) {
      // method not present in this version
    }

    /*
     * Track servlets removed in cleanUpRestServlets and add shouldAddServlet
     */
    overrideShouldAddServlet(ctClass);   
  }

  private void overrideShouldAddServlet(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Classes without cleanUpRestServlets get no field, edit or method.
    if (!JavassistUtil.hasDeclaredMethod(ctClass, "cleanUpRestServlets")) {
      return;
    }
    // The field is added first because the edited call sites and the new method below are compiled
    // against it. The synchronized set tolerates concurrent adds and lookups.
    ctClass.addField(CtField.make("Set removedChildrenServletNames = Collections.synchronizedSet(new HashSet());", ctClass));

    ctClass.getDeclaredMethod("cleanUpRestServlets").instrument(new ExprEditor() {
      public void edit(MethodCall e) throws CannotCompileException {
        // Each removeChild call records the servlet name when the argument is a StandardWrapper,
        // then removes the child as before. Other child types pass straight through.
        if ("removeChild".equals(e.getMethodName())) {
          String expr = "{" +
              "  if ($1 instanceof StandardWrapper) {" +
              "    StandardWrapper wrapper = (StandardWrapper) $1;" +
              "    removedChildrenServletNames.add(wrapper.getServletName());" +
              "  }" +
              "" +
              "  $proceed($$);" +
              "}";
          e.replace(expr);
        }
      }
    });

    // After cleanUpRestServlets removes a wrapper named "rest", shouldAddServlet("rest") returns
    // false while any other name returns true.
    ctClass.addMethod(CtNewMethod.make("protected boolean shouldAddServlet(String name) {" +
        "  return !removedChildrenServletNames.contains(name);" +
        "}", ctClass));
  }

  static Class urlClass;

  /**
   * urlClass holds the result after the first call. A loading failure becomes
   * NoClassDefFoundError, keeping the ClassNotFoundException as its cause.
   */
  static Class classForName(String name) { try { return Class.forName(name); } catch(ClassNotFoundException e) { throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e); }}

}
