/*
 * Patches deploy only when Util reports a WildFly container. A non-null URL returned by
 * findExportedLocalBeansXml is replaced with the URL of the VFS child at that URL's path. If the
 * conversion throws or yields null, the original URL is kept.
 */
package org.zeroturnaround.javarebel.integration.wildfly.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.wildfly.Log;
import org.zeroturnaround.javarebel.integration.wildfly.Util;

public class ExternalBeanArchiveProcessorCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    
    if(!Util.isWildFly(pool, loader)) {
      return;
    }
    
    Log.log.debug("Patching ExternalBeanArchiveProcessor, because assuming container is WildFly");
    
    CtMethod method = cc.getDeclaredMethod("deploy");
    
    // These imports let the injected snippet refer to VFS by its simple name.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.jboss.vfs");
    
    // try and convert the file to virtual
    Util.interceptMethodCall(pool, method, "findExportedLocalBeansXml", 
        "if($_ == null) return;"
       +"try{"
       + "  java.net.URL ret = VFS.getChild($_.getPath()).toURL();"
       + "  if(ret != null) $_ = ret;"
       +"} catch(Exception e){ }");
  }
}
