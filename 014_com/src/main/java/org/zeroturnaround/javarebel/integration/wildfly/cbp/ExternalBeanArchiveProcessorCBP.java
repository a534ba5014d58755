/*
 * On WildFly only, rewrites deploy so that each URL returned by findExportedLocalBeansXml is
 * swapped for the URL that VFS.getChild gives for the same path.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass c) throws Exception {

    if (!Util.isWildFly(pool, cl)) return;
    
    Log.log.debug("Patching ExternalBeanArchiveProcessor, because assuming container is WildFly");
    
    CtMethod m = c.getDeclaredMethod("deploy");    
    
    // Lets the injected source refer to VFS by its simple name.
    pool.importPackage("org.zeroturnaround.javarebel"); 
    pool.importPackage("org.jboss.vfs"); 
       
    // A null result makes deploy return immediately. Any exception from the VFS lookup is
    // swallowed, and a null lookup result also keeps the original URL.
    Util.interceptMethodCall(
        pool,
        m,
        "findExportedLocalBeansXml",
        "if($_ == null) return;"+
        "try{"+
        "  java.net.URL ret = VFS.getChild($_.getPath()).toURL();"+
        "  if(ret != null) $_ = ret;"+
        "} catch(Exception e){ }"
        );

  }

}
