package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class BeansXmlProcessorCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    
    // Patch only when the container is WildFly; otherwise the class is left unchanged.
    if(!Util.isWildFly(pool, loader)) {
      return;
    }
    
    Log.log.debug("Patching BeansXmlProcessor, because assuming container is WildFly");
    
    CtMethod method = cc.getDeclaredMethod("deploy");
    
    // These imports let the injected source strings use short names such as RebelSource,
    // VirtualFile and File.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.jboss.vfs");
    pool.importPackage("java.io");
    
    
    // holds, per thread, the rebel directory that replaces the deployment root in the current deploy call
    CtField vfsField = CtField.make("private final ThreadLocal _jrRoot; ", cc);
    cc.addField(vfsField, "new ThreadLocal()");
    
    // look up the rebel classpath for the attached resource root and remember its directory
    String rootPatch = (
        "if($_ != null) {"
           + " RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(((org.jboss.as.server.deployment.module.ResourceRoot)$_).getRoot().toURL());"
           + " if(sources != null && sources.length > 0) {"
           + "   RebelSource source = sources[0];"
           + "   File rebelDir = source.getDir();"
           + "   "+Log.LOG+".trace(\"Replacing BeanXmlProcessor deploymentRoot with: \" + rebelDir);"
           + "   VirtualFile _temp = VFS.getChild(rebelDir.getPath());"
           + "   if(_temp != null) _jrRoot.set(_temp);"
           + "  }"
        + "}"
      );
    // as it is fake resource root, we cast to "special" type, rest of the object will stay as it was
    
    
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Every getRoot call in deploy returns the rebel directory once _jrRoot is set; until then
        // the original call runs.
        if("getRoot".equals(m.getMethodName())) {
          m.replace("{ "
            + " if(_jrRoot.get() != null) $_ = (VirtualFile)_jrRoot.get(); "
            + " else $_ = $proceed($$); "
          + "}");
        }
      }
    });
    
    // Runs after the getRoot rewrite, so the getRoot call inside rootPatch is not redirected and
    // still reads the attachment's own root. Only the first rebel source is used; with no sources,
    // _jrRoot keeps any value set earlier in the same deploy call.
    Util.interceptMethodCall(pool, method, "getAttachment", rootPatch);
    method.insertBefore("_jrRoot.remove();");
  }
}
