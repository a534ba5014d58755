/*
 * On WildFly only, rewrites the deploy method so that when a deployment's resource root has rebel
 * class path sources, the first source's directory replaces the VirtualFile that deploy gets from
 * getRoot. A local variable _jrRoot carries that directory from the rewritten getAttachment calls
 * to the rewritten getRoot calls. A getAttachment call must therefore run before getRoot within
 * one deploy call for the swap to happen.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class BeansXmlProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {

    if (!Util.isWildFly(pool, cl)) return;
    // These imports let the injected source name RebelSource, RebelXmlIntegrationFactory,
    // VirtualFile, VFS and File without package prefixes.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.jboss.vfs");
    pool.importPackage("java.io");

    Log.log.debug("Patching BeansXmlProcessor, because assuming container is WildFly");
    
    CtMethod m = c.getDeclaredMethod("deploy");
       
    m.addLocalVariable("_jrRoot", pool.get("org.jboss.vfs.VirtualFile"));
    // Starting each deploy call with null makes the local definitely assigned before getRoot reads
    // it, and means no directory carries over from an earlier call.
    m.insertBefore("_jrRoot = null;");
    
    m.instrument(
                 new ExprEditor() {
                   public void edit(MethodCall m) throws CannotCompileException {
                     String methodName = m.getMethodName();
                     if("getAttachment".equals(methodName))
                     {
                       // Every non-null getAttachment result is cast to ResourceRoot. Only
                       // sources[0] is used, and if VFS.getChild returns null, _jrRoot keeps
                       // whatever it held before.
                       m.replace(
                                 "$_ = $proceed($$);"+
                                 "if($_ != null) {"+
                                 "  RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(((org.jboss.as.server.deployment.module.ResourceRoot)$_).getRoot().toURL());"+
                                
                                 "  if(sources != null && sources.length > 0) {"+
                                 "    RebelSource source = sources[0];" +
                                 "    File rebelDir = source.getDir();" +
                                 "    "+Log.LOG+".trace(\"Replacing BeanXmlProcessor deploymentRoot with: \" + rebelDir);"+
                                 "    VirtualFile _temp = VFS.getChild(rebelDir.getPath());"+
                                 "    if(_temp != null) _jrRoot = _temp; "+ 
                                 "  }"+
                                 "}"
                                 );
                       
                     }
                     else if("getRoot".equals(methodName))
                     {
                        // When a replacement directory is set, the original getRoot is not called
                        // at all.
                        m.replace(
                                  "{"+
                                  "  if(_jrRoot != null) $_ = _jrRoot;"+
                                  "  else $_ = $proceed($$); "+
                                  "}"
                                  );
                     }
                  }
                 }
                 );

  }
}
