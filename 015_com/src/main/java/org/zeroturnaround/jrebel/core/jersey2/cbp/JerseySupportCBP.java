/*
 * Rewrites a Jersey support class so it can rebuild its ApplicationHandler when classes change.
 * Every constructor is edited to capture the application and binder passed to ApplicationHandler,
 * and the executor passed to ServerBinder. The same edit creates a Jersey2Reloader right after the
 * handler is built. jrReload builds a new handler from the stored application and a fresh
 * ServerBinder over the stored executor. jrBeforeRequest runs the reload check when a reloader
 * exists.
 */
package org.zeroturnaround.jrebel.core.jersey2.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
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
 * Make original container capable Jersey 2 reloading and supplied with additional methods
 * {@link #getJrConfiguration()}, {@link #getRealPath(String)} and {@link #jrReload()}
 */
public class JerseySupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process( ClassPool cp, ClassLoader cl, CtClass ctClass ) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.glassfish.jersey.internal.inject");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.core.jersey2");
    cp.importPackage("io.helidon.webserver.jersey");
    
    JavassistUtil.importUsedPackage(cp, ctClass);
    
    ctClass.addInterface(cp.get(JrJerseyReloadCallback.class.getName()));
    ctClass.addInterface(cp.get(JrContainer.class.getName()));
    ctClass.addField(CtField.make("private Jersey2Reloader jrReloader;", ctClass));
    // Captured from ApplicationHandler's second argument; jrReload below does not use it.
    ctClass.addField(CtField.make("private Binder jrBinder;", ctClass));
    ctClass.addField(CtField.make("private ExecutorService jrExecutorService;", ctClass));
    ctClass.addField(CtField.make("private Application jrApplication;", ctClass));
    
    // appHandler is reassigned by jrReload, so a final modifier is cleared before that method is
    // added.
    CtField f = ctClass.getDeclaredField("appHandler");
    if (Modifier.isFinal(f.getModifiers())) {
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
    }
    // If no constructor created a ServerBinder, jrExecutorService stays null and the new binder
    // receives null.
    ctClass.addMethod(CtMethod.make("public void jrReload() {  this.appHandler = new ApplicationHandler(jrApplication, new JerseySupport$ServerBinder(jrExecutorService));}", ctClass));
    
    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) {  return null;}", ctClass));
    // The cast works only when the captured application is a JrResourceConfig.
    ctClass.addMethod(CtMethod.make("public JrResourceConfig getJrConfiguration() {  return (JrResourceConfig)jrApplication;}", ctClass));
    // The guard covers instances whose constructor never built an ApplicationHandler, since the
    // reloader is created only at that point.
    ctClass.addMethod(CtMethod.make("public void jrBeforeRequest() {  if (jrReloader != null)     jrReloader.beforeRequest();}", ctClass));

    // Each constructor is edited. A constructor that builds several ApplicationHandlers keeps the
    // values from the last one and creates a new reloader each time.
    for (CtConstructor ctr : ctClass.getDeclaredConstructors()) {
      ctr.instrument(new ExprEditor() {
        public void edit( final NewExpr e ) throws CannotCompileException {
          // $1 and $2 are the handler's first two constructor arguments. The reloader is created
          // after the handler exists and receives this instance.
          if (e.getClassName().equals("org.glassfish.jersey.server.ApplicationHandler")) {
            e.replace("" + 
            "  $_ = $proceed($$);" +
            "  jrApplication = $1;" +
            "  jrBinder = $2;" +
            "  jrReloader = new Jersey2Reloader(this);");
          } else if (e.getClassName().equals("io.helidon.webserver.jersey.JerseySupport$ServerBinder")) {
            // Any ServerBinder created in a constructor updates the stored executor from its first
            // argument.
            e.replace("" + 
            "  $_ = $proceed($$);" +
            "  jrExecutorService = $1;"); 
          }
        }
      });
    }
  }
  

}
