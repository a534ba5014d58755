/*
 * Patches a class loader class so that performLoadClass, getResource and getResourceAsStream first
 * ask MiscIntegrationFactory whether the name is a rebel system class or resource and, if so, try
 * a system lookup before their original bodies. The Java source for those lookups comes from one
 * LoaderHelper, chosen by probing the class for a definingLoader field and the pool for
 * org.jboss.modules.JDKSpecific. When performLoadClassChecked exists, each construction of a class
 * whose name ends in LoadRequest is followed by a disableWaitForPluginInit call.
 */
package org.zeroturnaround.javarebel.integration.jboss7;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ConcurrentClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader tccl, CtClass ctClass) throws Exception {
    // Lets the inserted source below name MiscIntegrationFactory without its package.
    cp.importPackage("org.zeroturnaround.javarebel");
    boolean jboss7 = false;
    // older versions don't have this field
    try {
      // Only the presence of the field matters; NotFoundException leaves jboss7 false.
      ctClass.getDeclaredField("definingLoader");
      jboss7 = true;
    } catch (NotFoundException e) {
    }
    boolean wildfly11 = cp.getOrNull("org.jboss.modules.JDKSpecific") != null;
    CtMethod ctMethod = ctClass.getDeclaredMethod("performLoadClass");
    LoaderHelper helper;
    // The JDKSpecific check comes first, so LoaderHelperWildfly11 is chosen even when
    // definingLoader also exists.
    if (wildfly11) {
      // Needed so the bare JDKSpecific name in LoaderHelperWildfly11's snippets compiles.
      cp.importPackage("org.jboss.modules");
      helper = new LoaderHelperWildfly11();
    } else if (jboss7) {
      helper = new LoaderHelperJboss7();
    } else {
      helper = new LoaderHelperOld();
    }
    // A ClassNotFoundException from the system lookup is swallowed, so control falls through to
    // the original performLoadClass body.
    ctMethod.insertBefore("if (MiscIntegrationFactory.getInstance().isRebelSystemClass(className)) {" +
                          "  try {" +
                          "    return " + helper.systemClass() + ";" +
                          "  } catch (ClassNotFoundException e) {" +
                          "  }" +
                          "}");

    ctMethod = ctClass.getDeclaredMethod("getResource");
    // A null URL from the system lookup falls through to the original getResource body; the stream
    // variant below works the same way.
    ctMethod.insertBefore("if (MiscIntegrationFactory.getInstance().isRebelSystemResource($1)) {" +
                          "  java.net.URL result = " + helper.systemResource() + ";" +
                          "  if (result != null)" +
                          "    return result;" +
                          "}");

    ctMethod = ctClass.getDeclaredMethod("getResourceAsStream");
    ctMethod.insertBefore("if (MiscIntegrationFactory.getInstance().isRebelSystemResource($1)) {" +
                          "  java.io.InputStream result = " + helper.systemResourceAsStream() + ";" +
                          "  if (result != null)" +
                          "    return result;" +
                          "}");

    // performLoadClassChecked is optional; when it is absent, NotFoundException skips this step.
    try {
      ctMethod = ctClass.getDeclaredMethod("performLoadClassChecked");
      ctMethod.instrument(new ExprEditor() {

        @Override
        public void edit(NewExpr newExpr) throws CannotCompileException {
          if (newExpr.getClassName().endsWith("LoadRequest")) {
            // $proceed($$) keeps the original construction and stores its result in $_, after
            // which the plugin-init call runs with this loader.
            newExpr.replace("$_ = $proceed($$);" +
                            "org.zeroturnaround.javarebel.MiscIntegrationFactory.getInstance().disableWaitForPluginInit(this);");
          }
        }

      });
    } catch (NotFoundException e) {
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader tccl) {
    // Keys cached output on whether JDKSpecific is in the pool, the same test that selects
    // LoaderHelperWildfly11.
    return CachingPolicy.keyOnFlags(cp.getOrNull("org.jboss.modules.JDKSpecific") != null);
  }

  /**
   * Each method returns a Java source expression that is spliced into the inserted code, so it may
   * use only names in scope there, such as className, name or $1.
   */
  static interface LoaderHelper {

    String systemClass();

    String systemResource();

    String systemResourceAsStream();
  }

  static class LoaderHelperOld implements LoaderHelper {

    public String systemClass() {
      return "findSystemClass(className)";
    }

    public String systemResource() {
      return "super.getResource($1)";
    }

    public String systemResourceAsStream() {
      return "super.getResourceAsStream(name)";
    }
  }

  /**
   * Prefers definingLoader when it is non-null and otherwise falls back to the system class
   * loader.
   */
  static class LoaderHelperJboss7 implements LoaderHelper {

    public String systemClass() {
      return "definingLoader != null ? definingLoader.loadClass(className) : findSystemClass(className)";
    }

    public String systemResource() {
      return "definingLoader != null ? definingLoader.getResource(name) : ClassLoader.getSystemResource($1)";
    }

    public String systemResourceAsStream() {
      return "definingLoader != null ? definingLoader.getResourceAsStream(name) : ClassLoader.getSystemResourceAsStream($1)";
    }
  }

  static class LoaderHelperWildfly11 implements LoaderHelper {

    @Override
    public String systemClass() {
      return "JDKSpecific.getSystemClass(this, className)";
    }

    @Override
    public String systemResource() {
      return "JDKSpecific.getSystemResource(name)";
    }

    @Override
    public String systemResourceAsStream() {
      return "JDKSpecific.getSystemResourceAsStream(name)";
    }
  }

}
