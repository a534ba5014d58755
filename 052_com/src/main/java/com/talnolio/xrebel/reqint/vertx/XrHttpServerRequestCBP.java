/*
 * Configures InterfaceAddingCBP with XrHttpServerRequest; VertxPatcher registers it under the same
 * request type name as HttpServerRequestImplCBP, which injects servlet-style methods such as
 * getReader.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class XrHttpServerRequestCBP extends InterfaceAddingCBP {
  
  public XrHttpServerRequestCBP() { super(XrHttpServerRequest.class); }
  
  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    // Delegates unchanged, so the behaviour is that of InterfaceAddingCBP.
    super.addInterface(pool, clazz);
  }
}
