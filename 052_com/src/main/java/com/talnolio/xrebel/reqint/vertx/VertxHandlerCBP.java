/*
 * Turns a Vert.x Handler's handle method into a wrapper that reports each incoming HTTP request to
 * RequestIntegration before running the handler's own code. The original body is copied to a new
 * method under a NoConflict name and two fields are added. handle's body is then replaced so that
 * it fires the raw-request and before-request events and delegates to the copy. A class without a
 * suitable handle method is left unchanged.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.HandlerName;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.util.NoConflict;

public class VertxHandlerCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    try {
      CtMethod method;
      try {
        method = clazz.getDeclaredMethod("handle", pool.get(new String[]{"io.vertx.core.http.HttpServerRequest"}));
      } catch (NotFoundException e) {
        // The erased handle(Object) form is patched only for lambda classes, recognised by the
        // $$Lambda$ marker in the name; other classes return before anything is added.
        method = clazz.getDeclaredMethod("handle", pool.get(new String[]{"java.lang.Object"}));
        if (!clazz.getName().contains("$$Lambda$")) return;
      }

      String originalName = NoConflict.name(method.getName());
      // The copy must be made before setBody below; otherwise it would contain the new wrapper and
      // call itself.
      clazz.addMethod(CtNewMethod.copy(method, originalName, clazz, null));
      pool.importPackage(PseudoServletContext.class.getPackage().getName());
      pool.importPackage(RequestIntegrationFactory.class.getPackage().getName());
      pool.importPackage(RequestIntegration.class.getPackage().getName());
      pool.importPackage(LoggerFactory.class.getPackage().getName());
      pool.importPackage("io.vertx.core.http.HttpServerRequest");
      // Initialised per handler instance, so one context object is shared by every request that
      // instance handles.
      clazz.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext();", clazz));
      clazz.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", clazz));

      // The generated body fires no events in Http1xServerConnection and RouterImpl handlers,
      // except that an Http2ServerRequestImpl argument is always reported. When fireRawRequest
      // returns true the original body is not run at all. If either event call throws, the error
      // is logged and the original still runs, with all arguments passed through $$.
      method.setBody("{" +
              "  String className = getClass().getName();" +
              "  boolean classNameCondition = !(className.startsWith(\"io.vertx.core.http.impl.Http1xServerConnection\") " +
              "    || className.startsWith(\"io.vertx.ext.web.impl.RouterImpl\"));" +
              "  if ((classNameCondition && $1 instanceof HttpServerRequest) " +
              " || ($1 != null && $1.getClass().getName().equals(\"io.vertx.core.http.impl.Http2ServerRequestImpl\"))) {" +
              "    try {" +
              "      HttpServerRequest request = (HttpServerRequest) $1; " +
              "      boolean __xr__raw = __xr__ri.fireRawRequest(__xr__context, request, request.response());" +
              "      if (__xr__raw) {" +
              "        return;" +
              "      }" +
              "      __xr__ri.fireBeforeRequest(__xr__context, request, " + HandlerName.literal(clazz, method) + ");" +
              "    } catch (Exception x) {" +
              "      LoggerFactory.getLogger(\"XRebel\").error(\"Error while patching Vertx\", x);" +
              "    }" +
              "    " + originalName + "($$);" +
              "    return;" +
              "  } else {" +
              "    " + originalName + "($$);" +
              "  }" +
              "}");
    } catch (NotFoundException e) {}
  }
}
