/*
 * Patches RoutingContext implementations so that fail calls getStackTrace on the failure's
 * Throwable, discarding the result, before its original body runs. fail(int, Throwable) is tried
 * first, then fail(Throwable), and a class with neither is left unchanged.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;

public class RoutingContextImplCBP extends JavassistClassBytecodeProcessor {
  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      clazz.getDeclaredMethod("fail", new CtClass[] {
        pool.get(int.class.getName()),
        pool.get(Throwable.class.getName())
      }).insertBefore("{ ((" + Throwable.class.getName() + ") $2).getStackTrace();}");
    }
    catch (NotFoundException e) {
      // Here the Throwable is the only parameter, so the hook reads $1 instead of $2.
      try {
        clazz.getDeclaredMethod("fail", new CtClass[]{
          pool.get(Throwable.class.getName())
        }).insertBefore("{ ((" + Throwable.class.getName() + ") $1).getStackTrace();}");
      }
      catch (NotFoundException ex) {}
    }
  }
}
