/*
 * Rewrites sendNotFound so that each cast whose target type equals the named server request class
 * first checks whether the value is a ServletRequestWrapper. A wrapper is replaced by its
 * getRequest() result cast to that type, anything else takes the original cast, and casts to other
 * types are not edited.
 */
package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.Cast;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class NotFoundServletCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {

    // Importing this single class lets the injected source name ServletRequestWrapper without its
    // package.
    pool.importPackage("javax.servlet.ServletRequestWrapper");

    CtMethod m = cc.getDeclaredMethod("sendNotFound");
    //check for possible cast exception, try to unwrap the original request
    //@formatter:off
    m.instrument(new ExprEditor()
    {
      public void edit(Cast c) throws CannotCompileException
      {
        try
        {
          if (!c.getType().equals(pool.get("com.evermind.server.http.EvermindHttpServletRequest")))
          {
            return;
          }
        }
        catch (NotFoundException e)
        {
          throw new CannotCompileException(e);
        }                        
        // $1 is the cast operand, $r the cast's target type, and $proceed($$) performs the
        // original cast.
        c.replace(
            "if ($1 instanceof ServletRequestWrapper) { " +
            "  $_ = ($r) ((ServletRequestWrapper) $1).getRequest();" +
            "} else { " +
            "  $_ = $proceed($$);" +
            "}"
            );
      }
    });
    //@formatter:on                               
  }
}
