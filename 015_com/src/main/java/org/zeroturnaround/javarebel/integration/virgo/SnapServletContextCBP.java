/*
 * Hooks the servlet context class into the servlet integration. Each constructed context registers
 * itself with ServletIntegrationFactory. Four resource getters are then prefixed with code that
 * returns the integration's answer when the resource is replaced. In all other cases the original
 * method body runs unchanged.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Modifies SnapServletContext resource getters to return our custom resource if available.
 */
public class SnapServletContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * getResource and getResourceAsStream delegate to SnapServletContextUtil with an AtomicBoolean
   * flag. The flag tells "replaced but null" apart from "not replaced", so a replaced resource may
   * still return null. getResourcePaths and getRealPath check isResourceReplaced only on the path
   * as given, without the snapContextPath handling.
   */
  public void process(ClassPool cp, ClassLoader loader, final CtClass cc) throws Exception {
    // These imports supply the short names used in the inserted source strings.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("java.io");
    cp.importPackage("java.util.concurrent.atomic");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.zeroturnaround.javarebel.integration.support");

    CtConstructor[] ctors = cc.getDeclaredConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // This runs at the end of every declared constructor.
      ctors[i].insertAfter("ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext)$0);");
    }

    //getResource(String)
    cc.getDeclaredMethod("getResource", cp.get(new String[]{String.class.getName()})).insertBefore("{" +
      "  AtomicBoolean isReplaced = new AtomicBoolean(false);" +
      "  URL rebelUrl = " + SnapServletContextUtil.class.getName() + ".getResource($0, $1, this.snapContextPath, isReplaced);" +
      "  if (isReplaced.get()) {" +
      "    return rebelUrl;" +
      "  }" +
      "}");

    //getResourceAsStream(String)
    cc.getDeclaredMethod("getResourceAsStream", cp.get(new String[]{String.class.getName()})).insertBefore("{" +
      "  AtomicBoolean isReplaced = new AtomicBoolean(false);" +
      "  InputStream stream = " + SnapServletContextUtil.class.getName() + ".getResourceAsStream($0, $1, this.snapContextPath, isReplaced);" +
      "  if (isReplaced.get()) {" +
      "    return stream;" +
      "  }" +
      "}");
      
    //getResourcePaths(String)
    cc.getDeclaredMethod("getResourcePaths", cp.get(new String[]{String.class.getName()})).insertBefore("{" +
      "  if ($0 instanceof RebelServletContext) {" +
      "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "    RebelServletContext servletContext = (RebelServletContext) $0;" +
      "    if (integration.isResourceReplaced(servletContext, $1))" +
      "      return integration.getResourcePaths(servletContext, $1);" +
      "  }" +
      "}");

    //getRealPath(String)
    cc.getDeclaredMethod("getRealPath", cp.get(new String[]{String.class.getName()})).insertBefore("{" +
      "  if ($0 instanceof RebelServletContext) {" +
      "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
      "    RebelServletContext servletContext = (RebelServletContext) $0;" +
      "    if (integration.isResourceReplaced(servletContext, $1))" +
      "      return integration.getRealPath(servletContext, $1);" +
      "  }" +
      "}");
  }

}
