/*
 * Configures InterfaceAddingCBP with XrHttpServerResponse; VertxPatcher registers it under the
 * same response type name as HttpServerResponseImplCBP, whose injected methods return this cast to
 * XrHttpServerResponse.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class XrHttpServerResponseCBP extends InterfaceAddingCBP {

  public XrHttpServerResponseCBP() { super(XrHttpServerResponse.class); }

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    // Pure delegation, so processing is exactly that of InterfaceAddingCBP.
    super.process(pool, cl, clazz);
  }
}
