/*
 * Instruments a servlet context class with Javassist so that each instance registers itself with
 * the servlet integration once constructed, and so that four resource lookups consult that
 * integration first. The injected code runs before each original body: when the integration
 * reports a path as replaced, its answer is returned and the original lookup is skipped. Otherwise
 * execution falls through to the unchanged method. The package imports come first because the
 * inserted source is compiled against them when each insert call runs.
 */
package org.zeroturnaround.javarebel.integration.virgo;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers the Snap servlet context and serves replaced resources from it.
 */
public class SnapServletContextCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader loader, CtClass ctClass) throws Exception {
    // Without these imports, short names in the inserted source such as URL, InputStream and
    // ServletIntegrationFactory would not resolve, and the insert calls would fail to compile.
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    cp.importPackage("java.io");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Registration is appended after every declared constructor body, so the context passed as $0
    // has finished its own initialization.
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; ++i) {
      cs[i].insertAfter(
          "ServletIntegrationFactory.getInstance().registerServletContext((RebelServletContext)$0);");
    }

    // The exact JVM descriptor selects only the single String overload.
    CtMethod method = ctClass.getMethod("getResource", "(Ljava/lang/String;)Ljava/net/URL;");
    // Tries the raw path, then the path with snapContextPath stripped, for example "/app/a.css"
    // then "/a.css" when the prefix is "/app". The second try runs only when the first gave no
    // entry. A replaced path returns even a null entry. Null paths and paths starting with "host:"
    // skip straight to the original body.
    String src = "{"
        + "  if ($1!= null && !$1.startsWith(\"host:\") && $0 instanceof RebelServletContext) {"
        + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
        + "    RebelServletContext servletContext = (RebelServletContext) $0;"
        + "    URL entry = null;" 
        + "    boolean replaced = false;" 
        + "    if (integration.isResourceReplaced(servletContext, $1)){" 
        + "      entry = integration.getResource(servletContext, $1);"
        + "      replaced = true;" 
        + "    }" 
        + "    if (entry == null && $1.startsWith(this.snapContextPath) && integration.isResourceReplaced(servletContext, $1.substring(this.snapContextPath.length()))) {" 
        + "      entry = integration.getResource(servletContext, $1.substring(this.snapContextPath.length()));"
        + "      replaced = true;" 
        + "    }" 
        + "    if (replaced) {" 
        + "      return entry;" 
        + "    }"
        + "  }" 
        + "}";    
    method.insertBefore(src);

    method = ctClass.getMethod("getResourceAsStream", "(Ljava/lang/String;)Ljava/io/InputStream;");
    // Mirrors the getResource block for streams, so a change to one path rule belongs in both.
    src = "{"
        + "  if ($1!= null && !$1.startsWith(\"host:\") && $0 instanceof RebelServletContext) {"
        + "    ServletIntegration integration = ServletIntegrationFactory.getInstance();"
        + "    RebelServletContext servletContext = (RebelServletContext) $0;"
        + "    InputStream entry = null;" 
        + "    boolean replaced = false;" 
        + "    if (integration.isResourceReplaced(servletContext, $1)) {" 
        + "      entry = integration.getResourceAsStream(servletContext, $1);"
        + "      replaced = true;" 
        + "    }" 
        + "    if (entry == null && $1.startsWith(this.snapContextPath) && integration.isResourceReplaced(servletContext, $1.substring(this.snapContextPath.length()))) {" 
        + "      entry = integration.getResourceAsStream(servletContext, $1.substring(this.snapContextPath.length()));"
        + "      replaced = true;" 
        + "    }" 
        + "    if (replaced) {" 
        + "      return entry;" 
        + "    }"
        + "  }" 
        + "}";    
    method.insertBefore(src);    

    // Unlike the two blocks above, there is no null or "host:" guard, so every path reaches
    // isResourceReplaced.
    method = ctClass.getMethod("getResourcePaths", "(Ljava/lang/String;)Ljava/util/Set;");
    src = "{" + 
        "  if ($0 instanceof RebelServletContext) {" + 
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" + 
        "    RebelServletContext servletContext = (RebelServletContext) $0;" + 
        "    if (integration.isResourceReplaced(servletContext, $1))" + 
        "      return integration.getResourcePaths(servletContext, $1);" + 
        "  }" + 
        "}";
    method.insertBefore(src);

    // Same pattern as getResourcePaths: a replaced path gets its real path from the integration.
    method = ctClass.getMethod("getRealPath", "(Ljava/lang/String;)Ljava/lang/String;");
    src = "{" + 
        "  if ($0 instanceof RebelServletContext) {" + 
        "    ServletIntegration integration = ServletIntegrationFactory.getInstance();" + 
        "    RebelServletContext servletContext = (RebelServletContext) $0;" + 
        "    if (integration.isResourceReplaced(servletContext, $1))" + 
        "      return integration.getRealPath(servletContext, $1);" + 
        "  }" + 
        "}";
    method.insertBefore(src);
  }
}
