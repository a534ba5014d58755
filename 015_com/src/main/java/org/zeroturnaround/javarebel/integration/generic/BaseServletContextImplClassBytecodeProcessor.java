/*
 * Rewrites a servlet context class so that its resource lookups can be answered by the reloading
 * integration instead of the container. For each of four single-String methods it inserts a guard
 * at the start of the method. When the instance is a RebelServletContext and the
 * ServletIntegration reports the path as replaced, the integration's matching method supplies the
 * return value; otherwise the original body runs. A method the class does not declare is skipped,
 * so a class declaring only some of the four still gets the rest patched.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Patches BaseServletContextImpl classes.
 * 
 * Patches getResource(String), getResourceAsStream(String), getResourcePaths(String) and getRealPath(String)
 * 
 */
public class BaseServletContextImplClassBytecodeProcessor extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass cc) throws Exception {
    // Imported so that the unqualified names in the inserted source resolve against this package
    // when Javassist compiles each insertBefore.
    pool.importPackage("org.zeroturnaround.javarebel");
    // One-element parameter list matching (String), shared by all four lookups; getDeclaredMethod
    // sees only methods declared on this class itself, so inherited implementations are not
    // patched here.
    CtClass[] ccs = pool.get(new String[] { String.class.getName() });

    /* 
     * try a getResource(String) patch.
     */
    try {
      // In Javassist source $0 is the instance and $1 the path argument; a context that is not a
      // RebelServletContext, or a path the integration does not replace, continues into the
      // original getResource body.
      cc.getDeclaredMethod("getResource", ccs).insertBefore("{" +
          "  if ($0 instanceof RebelServletContext) {" +
          "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "    RebelServletContext servletContext = (RebelServletContext) $0;" +
          "    if (integration.isResourceReplaced(servletContext, $1))" +
          "      return integration.getResource(servletContext, $1);" +
          "  }" +
          "}");
    } catch (NotFoundException x) {
    }
    
    /*
     * try a getResourceAsStream(String) patch.
     */  
    try {
      // Same guard as getResource, but a replaced path returns the integration's stream.
      cc.getDeclaredMethod("getResourceAsStream", ccs).insertBefore("{" +
          "  if ($0 instanceof RebelServletContext) {" +
          "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "    RebelServletContext servletContext = (RebelServletContext) $0;" +
          "    if (integration.isResourceReplaced(servletContext, $1))" +
          "      return integration.getResourceAsStream(servletContext, $1);" +
          "  }" +
          "}");
    } catch (NotFoundException x) {
    }
    
    /* 
     * try a getResourcePaths(String) patch.
     */
    try {
      // Same guard again; a replaced path returns the integration's set of paths instead of the
      // container's listing.
      cc.getDeclaredMethod("getResourcePaths", ccs).insertBefore("{" +
          "  if ($0 instanceof RebelServletContext) {" +
          "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "    RebelServletContext servletContext = (RebelServletContext) $0;" +
          "    if (integration.isResourceReplaced(servletContext, $1))" +
          "      return integration.getResourcePaths(servletContext, $1);" +
          "  }" +
          "}");
    } catch (NotFoundException x) {
    }
    
    /* 
     * try a getRealPath(String) patch.
     */
    try {
      // Same guard again; a replaced path is mapped to a file path by the integration rather than
      // by the container.
      cc.getDeclaredMethod("getRealPath", ccs).insertBefore("{" +
          "  if ($0 instanceof RebelServletContext) {" +
          "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" +
          "    RebelServletContext servletContext = (RebelServletContext) $0;" +
          "    if (integration.isResourceReplaced(servletContext, $1))" +
          "      return integration.getRealPath(servletContext, $1);" +
          "  }" +
          "}");
    } catch (NotFoundException x) {
    }
    
  }

}
