/*
 * Rewrites a Jersey service class so it can rebuild its ApplicationHandler when classes change.
 * Inside the factory method, each ApplicationHandler construction is edited to record its binder
 * and injection manager in locals. Each JaxRsService construction is edited to copy those locals
 * into the new service and to give it a Jersey2Reloader. jrReload later builds a fresh handler
 * from the current resourceConfig and the stored values. doHandle calls jrBeforeRequest first, so
 * the reload check runs before each request.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.core.jersey2.JrContainer;
import org.zeroturnaround.jrebel.core.jersey2.JrJerseyReloadCallback;

/**
 * Makes Helidon JaxRsService capable of Jersey 2 reloading.
 */
public class JaxRsServiceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.glassfish.jersey.internal.inject");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");
    cp.importPackage("io.helidon.microprofile.server");

    JavassistUtil.importUsedPackage(cp, ctClass);

    // JrJerseyReloadCallback supplies jrBeforeRequest, and JrContainer supplies the reload and
    // configuration methods added below.
    ctClass.addInterface(cp.get(JrJerseyReloadCallback.class.getName()));
    ctClass.addInterface(cp.get(JrContainer.class.getName()));
    ctClass.addField(CtField.make("private Jersey2Reloader jrReloader;", ctClass));
    // jrBinder and jrInjectionManager are filled only by the factory edit below. A service built
    // any other way keeps both null.
    ctClass.addField(CtField.make("private Binder jrBinder;", ctClass));
    ctClass.addField(CtField.make("private Object jrInjectionManager;", ctClass));
    
    CtField f = ctClass.getDeclaredField("appHandler");
    if (Modifier.isFinal(f.getModifiers())) {
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL); // appHandler is reassigned in jrReload
    }
    // Reuses the binder and injection manager from the original construction, so the new handler
    // is wired like the first one. The resource configuration may have changed since then.
    ctClass.addMethod(CtMethod.make("public void jrReload() {  this.appHandler = new ApplicationHandler(this.resourceConfig, jrBinder, jrInjectionManager);}", ctClass));
    
    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {  return null;}", ctClass));
    ctClass.addMethod(CtMethod.make("public JrResourceConfig getJrConfiguration() {  return (JrResourceConfig) resourceConfig;}", ctClass));
    // The null check covers instances not built through the edited factory method, which never
    // receive a reloader.
    ctClass.addMethod(CtMethod.make("public void jrBeforeRequest() {  if (jrReloader != null)   jrReloader.beforeRequest();}", ctClass));

    // The class named io.helidon.jersey.webserver.JaxRsService builds instances in doCreate. Every
    // other processed class must declare create, or getDeclaredMethod throws.
    CtMethod createMethod = ctClass.getDeclaredMethod(ctClass.getName().equals("io.helidon.jersey.webserver.JaxRsService") ? "doCreate" : "create");
    // The two locals are declared on the method so that both replaced expressions can share them.
    // The handler edit writes them and the service edit reads them.
    createMethod.addLocalVariable("_jrBinder", cp.get("org.glassfish.jersey.internal.inject.Binder"));
    createMethod.addLocalVariable("_jrInjectionManager", cp.get(Object.class.getName()));
    createMethod.instrument(new ExprEditor() {
      @Override
      public void edit( final NewExpr e ) throws CannotCompileException {
        if (e.getClassName().equals("org.glassfish.jersey.server.ApplicationHandler")) {
          // $2 and $3 are the second and third constructor arguments. The edit therefore expects
          // an ApplicationHandler constructor with at least three parameters.
          e.replace("{  $_ = $proceed($$);  _jrBinder = $2;  _jrInjectionManager = $3;}");
        } else if (e.getClassName().equals("io.helidon.microprofile.server.JaxRsService") || e.getClassName().equals("io.helidon.jersey.webserver.JaxRsService")) {
          // This copy is meaningful only if the ApplicationHandler was built earlier in the same
          // call; otherwise the locals are still unset. The reloader gets the new service, not the
          // factory's owner.
          e.replace("{  $_ = $proceed($$);  $_.jrBinder = _jrBinder;  $_.jrInjectionManager = _jrInjectionManager;  $_.jrReloader = new Jersey2Reloader($_);}");
        }
      }
    });
    ctClass.getDeclaredMethod("doHandle").insertBefore("jrBeforeRequest();");
  }

}
