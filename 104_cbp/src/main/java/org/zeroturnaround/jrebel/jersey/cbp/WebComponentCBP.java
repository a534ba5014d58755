/*
 * Rewrites the bytecode of a Jersey web component class with Javassist as it loads. The class is
 * made to implement JrWebComponent, and a getApplication() method is added that returns its
 * application field. If ReloadListener exists in the class pool, onReload() is also patched. At
 * its start, the patched method asks a resourceConfig that is a ReloadListener to reload, and logs
 * a warning for any other kind. After each destroy call inside it, the method hands application
 * and the call's target to JerseyUtil.transferContext.
 */
package org.zeroturnaround.jrebel.jersey.cbp;

import com.sun.jersey.server.impl.application.JerseyUtil;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.jersey.JrWebComponent;

public class WebComponentCBP extends JavassistClassBytecodeProcessor {

  /**
   * This is a Javassist source fragment, not a logger, and it is spliced into the generated code
   * so the patched class looks up the "Jersey" logger at runtime.
   */
  private static final String JR_LOG = LoggerFactory.class.getName() + ".getLogger(\"Jersey\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");

    addGetApplication(cp, ctClass);
    patchOnReload(cp, ctClass);
  }

  private void addGetApplication(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrWebComponent.class.getName()));

    // add getApplication() method to WebComponent class
    ctClass.addMethod(
        CtMethod.make("public com.sun.jersey.spi.container.WebApplication getApplication() {"
            + "  return application;"
            + "}",
            ctClass));
  }

  private void patchOnReload(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {

    final String className = "com.sun.jersey.spi.container.ReloadListener";
    try {
      // The lookup is only a presence check. It throws NotFoundException when the class is absent,
      // which skips both onReload patches.
      cp.get(className);

      // patch onReload() method
      CtMethod m = ctClass.getDeclaredMethod("onReload");
      m.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if (m.getMethodName().equals("destroy")) {
            // $_ = $proceed($$) keeps the original destroy call and its return value, and
            // transferContext then runs with $0, the object destroy was called on.
            m.replace("{"
                + "  $_ = $proceed($$);"
                + "  " + JerseyUtil.class.getName() + ".transferContext(application, $0);"
                + "}");
          }
        }
      });

      // The inserted code runs at the start of onReload, ahead of the destroy calls edited above.
      m.insertBefore("if (resourceConfig instanceof com.sun.jersey.spi.container.ReloadListener) {"
          + JR_LOG + ".info(\"Refreshing Jersey ResourceConfig ..\");"
          + "  ((com.sun.jersey.spi.container.ReloadListener) resourceConfig).onReload();"
          + "} else {"
          + JR_LOG + ".warn(\"Cannot refresh Jersey ResourceConfig for \" + resourceConfig.getClass().getName() + \". New resource classes will not be detected.\");"
          + "}"
          );
    } catch (NotFoundException e) {
      // ReloadListener is not available in this Jersey version
      LoggerFactory.getLogger("Jersey").warn("Class {} not found", className);
    }
  }

}
