/*
 * Redirects a servlet context's resource lookups to the integration layer. Each constructor
 * registers the new context with ServletIntegrationFactory. getResource, getResourceAsStream,
 * getResourcePaths and getRealPath each get a prologue that returns the integration's answer for
 * replaced resources and otherwise falls through to the original body.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class SnapServletContextCBP extends JavassistClassBytecodeProcessor {

  static Class class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil;

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    // These imports let short names in the inserted source resolve, including AtomicBoolean from
    // the support package.
    pool.importPackage("java.util");
    pool.importPackage("java.net");
    pool.importPackage("java.io");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");
    pool.importPackage("org.zeroturnaround.javarebel.integration.support");

    CtConstructor[] ctor = cc.getDeclaredConstructors();
    // Every declared constructor is patched, including any that delegate through this(...). The
    // cast throws ClassCastException unless the instance is a RebelServletContext.
    for (int i = 0; i < ctor.length; i++) {
      CtConstructor ctConstructor = ctor[i];
      ctConstructor.insertAfter("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext)$0);");
    }

    CtMethod m1 = cc.getMethod("getResource", "(Ljava/lang/String;)Ljava/net/URL;");
    // The flag lets the helper report a replacement separately from its return value. Once it is
    // set, the prologue returns rebelUrl even when that is null, and the original lookup never
    // runs. snapContextPath must be a field of the target class.
    m1.insertBefore("{"
        + "  AtomicBoolean isReplaced = new AtomicBoolean(false);"
        + "  URL rebelUrl = " + (class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil == null ? (class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil = classForName("org.zeroturnaround.javarebel.integration.virgo.SnapServletContextUtil")) : class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil).getName() + ".getResource($0, $1, this.snapContextPath, isReplaced);"
        + "  if (isReplaced.get()) {"
        + "    return rebelUrl;"
        + "  }"
        + "}");

    CtMethod m2 = cc.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
    // Same pattern for streams; a flag left unset lets the original body open the resource.
    m2.insertBefore("{"
        + "  AtomicBoolean isReplaced = new AtomicBoolean(false);"
        + "  InputStream stream = " + (class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil == null ? (class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil = classForName("org.zeroturnaround.javarebel.integration.virgo.SnapServletContextUtil")) : class$org$zeroturnaround$javarebel$integration$virgo$SnapServletContextUtil).getName() + ".getResourceAsStream($0, $1, this.snapContextPath, isReplaced);"
        + "  if (isReplaced.get()) {"
        + "    return stream;"
        + "  }"
        + "}");

    CtMethod m3 = cc.getMethod("getResourcePaths", "(Ljava/lang/String;)Ljava/util/Set;");
    // Instances that are not RebelServletContext, and paths that are not replaced, fall through to
    // the original body. Unlike the two lookups above, no context-path prefix is stripped here.
    m3.insertBefore("{"
        + "  if ($0 instanceof RebelServletContext) {"
        + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
        + "    RebelServletContext servletContext = (RebelServletContext) $0;"
        + "    if (integration.isResourceReplaced(servletContext, $1))"
        + "      return integration.getResourcePaths(servletContext, $1);"
        + "  }"
        + "}");

    CtMethod m4 = cc.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;");
    // Same rule as getResourcePaths, answering with the integration's real path.
    m4.insertBefore("{"
        + "  if ($0 instanceof RebelServletContext) {"
        + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
        + "    RebelServletContext servletContext = (RebelServletContext) $0;"
        + "    if (integration.isResourceReplaced(servletContext, $1))"
        + "      return integration.getRealPath(servletContext, $1);"
        + "  }"
        + "}");
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
