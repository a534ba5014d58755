package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

/**
 * The __xr__write that HttpServerResponseImplCBP adds to the response classes writes the last
 * chunk straight to the connection: the connection's writeToChannel methods are made public for it.
 */
public class ConnectionBaseCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    for (CtMethod method : clazz.getDeclaredMethods()) {
      if (method.getName().equals("writeToChannel")) {
        method.setModifiers(Modifier.setPublic(method.getModifiers()));
      }
    }
  }
}
