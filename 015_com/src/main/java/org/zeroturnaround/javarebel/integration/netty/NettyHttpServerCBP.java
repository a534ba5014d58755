package org.zeroturnaround.javarebel.integration.netty;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * CBP that modifies the method registering the handler and wraps the handler,
 * so that the ServiceRequestIntegration events are fired around each request.
 */
public class NettyHttpServerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    
    // Lets the inserted source name NettyHandlerWrapper without its package.
    pool.importPackage(NettyHandlerWrapper.class.getName());
    
    CtMethod registrationMethod = getHandlerRegistrationMethod(cc);
    // $1 is the handler argument; replacing it before the body runs means the method stores the
    // wrapper, not the original handler.
    registrationMethod.insertBefore("{  $1 = new NettyHandlerWrapper($1);}");

  }
  
  /**
   * Tries newHandler, then handler, then handle; if none is declared, NotFoundException escapes
   * from process.
   */
  private CtMethod getHandlerRegistrationMethod(CtClass cc) throws NotFoundException {
    CtMethod method;
    
    // fall back through the known registration method names
    if (JavassistUtil.hasDeclaredMethod(cc, "newHandler")) {
      method = cc.getDeclaredMethod("newHandler");
    } else if (JavassistUtil.hasDeclaredMethod(cc, "handler")) {
      method = cc.getDeclaredMethod("handler");
    } else {
      method = cc.getDeclaredMethod("handle");
    }
    
    return method;
  }
}
