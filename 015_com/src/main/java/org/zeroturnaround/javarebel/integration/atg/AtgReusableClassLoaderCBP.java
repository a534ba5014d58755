/*
 * Makes ReusableClassLoader consult the reloading integration before its own lookups, and exposes
 * local lookups through ClassResourceSource. Constructors that call super register the loader.
 * findClass, findResource, findResources and localGetResourceAsStream get prologues that return
 * the integration's class or resource when it has one, and otherwise fall through to the original
 * body. A copy of findResource named _findResource, with its getParent calls replaced by null,
 * backs getLocalResource so that local lookups skip the parent.
 */
package org.zeroturnaround.javarebel.integration.atg;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * <code>com._18c.io.reuse.ReusableClassLoader</code> transformer.
 * It handles class and resource finding.
 */
public class AtgReusableClassLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ct) throws Exception {
    // These imports give the inserted source short names for URL and the integration helper types
    // used below.
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    //Allows class to find class resource
    ct.addInterface(cp.get(ClassResourceSource.class.getName()));

    // Register internal child loaders for JR.
    CtConstructor[] cs = ct.getDeclaredConstructors();
    // Only constructors that call super are patched, so a constructor that delegates to this(...)
    // does not register the loader a second time.
    for (int i = 0; i < cs.length; i++) {
      // Sub classing loader.
      if (cs[i].callsSuper()) {
        // Inserted after the constructor body, so the loader is fully built when it is registered.
        // $0, the new loader, is passed as both arguments.
        cs[i].insertAfter("IntegrationFactory.getInstance().registerClassLoader($0, $0);");
      }
    }

    // Find Class resources.
    ct.getDeclaredMethod("findClass",
      cp.get(new String[]{"java.lang.String", "boolean"})
    ).insertBefore(
      "{" +
        "Class result = findLoadedClass($1);" +
        "if (result != null) return result;" +
        "result = IntegrationFactory.getInstance().findReloadableClass($0, $1);" +
        "if (result != null) return result;" +
      "}"
    );


    // Find resource.
    CtMethod m1 = ct.getDeclaredMethod("findResource",
      cp.get(new String[]{"java.lang.String"}));
    // The copy is taken before m1 is patched, so _findResource keeps the original body without the
    // integration prologue.
    CtMethod m2 = CtNewMethod.copy(m1, "_findResource", ct, null);
    // When the integration replaces the name, the original body is skipped. The integration's URL
    // is returned if there is one, otherwise the parent's lookup, otherwise null.
    m1.insertBefore(
      "Integration integration = IntegrationFactory.getInstance();" +
      "if (integration.isResourceReplaced($0, $1)) {" +
        "URL u = integration.findResource($0, $1);" +
        "if (u != null) return u;" +
        // Otherwise delegate to the parent, if any
        "if (getParent() != null) return getParent().getResource(pName);" +
        "return null;" +
      "}"
    );
    // The copy searches only locally: calls to getParent() yield null.
    m2.instrument(new ExprEditor() {
      // Each method call inside the copy is checked by name.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getParent".equals(m.getMethodName())) {
          // Every getParent call inside the copy yields null, so its parent-delegation branches
          // act as if there is no parent.
          m.replace("$_ = null;");
        }
      }
    });

    // Added after instrumenting, so the class receives the already edited copy.
    ct.addMethod(m2);

    // Find resources.
    ct.getDeclaredMethod("findResources",
      cp.get(new String[]{"java.lang.String"})
    ).insertBefore(
      "Integration integration = IntegrationFactory.getInstance();" +
      "if (integration.isResourceReplaced($0, $1)) {" +
        "return integration.findResources($0, $1);" +
      "}"
    );

    // InputStream lookup context.
    ct.getDeclaredMethod("localGetResourceAsStream",
      cp.get(new String[]{"java.lang.String"})
    ).insertBefore(
      "Integration integration = IntegrationFactory.getInstance();" +
      "if (integration.isResourceReplaced($0, $1)) {" +
        "URL u = integration.findRebelResource($0, $1);" +
        "if (u != null) return ResourceUtil.asRawInputStream(u);" +
      "}"
    );

    // Class resources lookup support.
    ct.addMethod(CtNewMethod.make(
      "public Resource getClassResource(String className) {" +
        "return ResourceUtil.getClassResource(this, className);" +
      "}", ct
    ));
    // Goes through _findResource, so a local lookup avoids both the integration prologue and
    // parent delegation.
    ct.addMethod(CtNewMethod.make(
      "public Resource getLocalResource(String name) {" +
        "return ResourceUtil.asResource(_findResource(name));" +
      "}", ct
    ));
    // Unlike getLocalResource, this uses the patched findResources, so a replaced name returns the
    // integration's results.
    ct.addMethod(CtNewMethod.make(
      "public Resource[] getLocalResources(String name) {" +
        "return ResourceUtil.asResources(findResources(name));" +
      "}", ct
    ));
  }

}
