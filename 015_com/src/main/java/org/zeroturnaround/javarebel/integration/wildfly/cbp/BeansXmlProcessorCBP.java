/*
 * Replaces every getChild call inside deploy with a lookup of the same relative path in the
 * rebel.xml source directories matching the parent file's URL. The first existing match is used;
 * otherwise the original call runs. Importing the package lets the inserted code name RebelSource
 * and the factories unqualified.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Replaces beans.xml with the one found in rebel.xml sources for Weld deployments.
 */
public class BeansXmlProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");
    
    CtMethod mDeploy = ctClass.getDeclaredMethod("deploy");
    
    mDeploy.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getChild".equals(m.getMethodName())) {
          
          // $0 is the VirtualFile that getChild is called on, and $1 the relative path. For
          // example, "WEB-INF/beans.xml" is checked against web sources and "META-INF/beans.xml"
          // against class path sources. Sources are tried in array order and break stops at the
          // first accepting source whose child exists. When $0 is null, or when no source matches,
          // $_ stays null and the original getChild result is used.
          m.replace("if($0 != null) {" + 
              "  RebelSource[] sources = null;" +
              "  if ($1.startsWith(\"WEB-INF\")) {" + 
              "    sources = RebelXmlIntegrationFactory.getInstance().getRebelWebSources($0.toURL());" + 
              "  } else {" + 
              "    sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources($0.toURL());" + 
              "  }" + 
              "  if(sources != null && sources.length > 0) {"+
              "    for (int i = 0; i<sources.length; i++) {" +
              "      RebelSource source = sources[i];" +
              "      if (source.acceptPath($1)) {"+ 
              "        java.io.File rebelDir = source.getDir();" +
              "        org.jboss.vfs.VirtualFile _temp = org.jboss.vfs.VFS.getChild(rebelDir.getPath());" +
              "        if(_temp != null) {" +
              "           org.jboss.vfs.VirtualFile f = _temp.getChild($1);" +
              "           if (f.exists()) {" +
              "             $_ = f;" +
              "             LoggerFactory.getLogger(\"JBoss\").trace(\"Using rebel source beans.xml {} in BeanXmlProcessor\", f);" +
              "             break;" +
              "            }" +
              "        }" +
              "      }" +
              "    }" +
              "  }" +
              "}" + 
              "if ($_ == null) {" +
              "  $_ = $proceed($$);" +
              "}");
        }
      }
    });
    
  }
  
}
