/*
 * Adds reload support to Helidon's Jersey integration class, and changes nothing unless
 * Jersey2Reloader is found in the class pool. The constructors are edited to capture the
 * application, binder and executor service passed to ApplicationHandler and ServerBinder, and to
 * create a Jersey2Reloader for the instance. jrReload uses the captured values to put a fresh
 * ApplicationHandler into appHandler. jrBeforeRequest lets each request give the reloader a turn
 * first.
 */
package org.zeroturnaround.jrebel.integration.jersey2.cbp;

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

public class JerseySupportCBP extends CacheAwareJavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // skip when Jersey2Reloader is not available
    if (cp.getOrNull("org.glassfish.jersey.server.Jersey2Reloader") == null) {
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("java.util.concurrent");
    cp.importPackage("org.glassfish.jersey.server");
    cp.importPackage("org.glassfish.jersey.internal.inject");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.jrebel.integration.jersey2");
    cp.importPackage("io.helidon.webserver.jersey");

    cp.importPackage("javax.ws.rs.core");
    ctClass.addInterface(cp.get("org.glassfish.jersey.server.JrJerseyReloadCallback"));
    ctClass.addInterface(cp.get("org.glassfish.jersey.server.JrContainer"));
    // provide a custom reload implementation
    ctClass.addField(CtField.make("private Jersey2Reloader jrReloader;", ctClass));
    ctClass.addField(CtField.make("private Binder jrBinder;", ctClass));
    ctClass.addField(CtField.make("private ExecutorService jrExecutorService;", ctClass));
    // the application passed to the ApplicationHandler
    ctClass.addField(CtField.make("private Application jrApplication;", ctClass));

    // remove final from appHandler field
    CtField f = ctClass.getDeclaredField("appHandler");
    // appHandler must be non-final so jrReload can assign it. A field that is already non-final is
    // left as is.
    if (Modifier.isFinal(f.getModifiers())) {
      f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
    }

    // Relies on a constructor having captured both the application and the executor service. The
    // whole handler is replaced rather than changed in place.
    ctClass.addMethod(CtMethod.make("public void jrReload() { " +
        " this.appHandler = new ApplicationHandler(jrApplication, new JerseySupport$ServerBinder(jrExecutorService));" +
    "}", ctClass));

    // no real path is available
    ctClass.addMethod(CtMethod.make("public String getRealPath(String path) { return null;}", ctClass));

    // Assumes the captured application is a ResourceConfig; otherwise the cast throws
    // ClassCastException.
    ctClass.addMethod(CtMethod.make("public ResourceConfig getConfiguration() { return (ResourceConfig)jrApplication;}", ctClass));

    // jrReloader is set only once a constructor has created an ApplicationHandler, so before that
    // this call does nothing.
    ctClass.addMethod(CtMethod.make("public void jrBeforeRequest() { "
        + " if (jrReloader != null) "
        + "    jrReloader.beforeRequest();"
      + "}", ctClass));

    // capture the constructor arguments needed for reloading
    for (CtConstructor ctr : ctClass.getDeclaredConstructors()) {
      ctr.instrument(new ExprEditor() {
        @Override
        public void edit(NewExpr e) throws CannotCompileException {
          // $1 and $2 are the handler's first two constructor arguments. The reloader is created
          // only after the handler exists, with this container as its target.
          if (e.getClassName().equals("org.glassfish.jersey.server.ApplicationHandler")) {
            e.replace("" +
                    "  $_ = $proceed($$); " +
                    "  jrApplication = $1; " +
                    "  jrBinder = $2; " +
                    "  jrReloader = new Jersey2Reloader(this);"
                );
          } else if (e.getClassName().equals("io.helidon.webserver.jersey.JerseySupport$ServerBinder")) {
            e.replace("" +
                "  $_ = $proceed($$); " +
                "  jrExecutorService = $1;"
        );
          }
        }

      });
    }


  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool classPool, ClassLoader classloader) {
    // Ties cached output to Jersey2Reloader, since whether that class is present decides whether
    // process changes anything.
    return CachingPolicy.keyOnClasses(classPool, "org.glassfish.jersey.server.Jersey2Reloader");
  }
}
