/*
 * Instruments a Vert.x server response class so outgoing body bytes pass through an optional
 * interceptor and a request-finally event fires when the response ends. process adds context,
 * injection manager, interceptor and RequestIntegration fields plus servlet-style setters. It then
 * picks which end and write overloads to hook, based on the class name and on which signatures
 * resolve: the HTTP/2 class, Http1xServerResponse, or a chain of fallbacks for other classes. Each
 * hook runs before the original method body and may replace its first argument, and while the
 * interceptor is null the hooks leave the data as it is.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.http.HttpServerResponseInterceptor;
import com.talnolio.xrebel.sdk.request.RequestIntegration;
import com.talnolio.xrebel.sdk.request.RequestIntegrationFactory;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.util.NoConflict;

import org.zeroturnaround.javarebel.integration.http.InjectionManager;

import java.io.File;

public class HttpServerResponseImplCBP extends JavassistClassBytecodeProcessor {
  /**
   * Computed once so the added field and every hook source string, in HOOK_CODE and in
   * addBufferEndHook, refer to the same member name.
   */
  private static final String INTERCEPTOR_FIELD_NAME = NoConflict.name("interceptor");
  // Replaces the outgoing ByteBuf with the bytes returned by the interceptor
  private static final String HOOK_CODE = "" +
          "  if(" + INTERCEPTOR_FIELD_NAME + " != null && $1 != null) { " +
          "   ByteBuf byteBuf = ((ByteBuf) $1).copy();" +
          "   byte[] bytes = new byte[byteBuf.readableBytes()];" +
          "   byteBuf.readBytes(bytes);" +
          "   byteBuf.release();" +
          "   $1 = io.netty.buffer.Unpooled.buffer().writeBytes(" + INTERCEPTOR_FIELD_NAME + ".write(bytes)); " +
          " }";

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    pool.importPackage(InjectionManager.class.getPackage().getName());
    pool.importPackage(XrHttpServerResponse.class.getPackage().getName());
    pool.importPackage(HttpServerResponseInterceptor.class.getPackage().getName());
    pool.importPackage(PseudoServletContext.class.getPackage().getName());
    pool.importPackage(RequestIntegration.class.getPackage().getName());
    pool.importPackage(RequestIntegrationFactory.class.getPackage().getName());
    pool.importPackage(File.class.getPackage().getName());
    pool.importPackage("io.netty.buffer.ByteBuf");
    pool.importPackage("io.vertx.core.buffer.Buffer");
    pool.importPackage("io.vertx.core.http.HttpHeaders");
    pool.importPackage("io.netty.handler.codec.http.LastHttpContent");

    clazz.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext(\"/\", \"/\");", clazz));
    clazz.addField(CtField.make("private InjectionManager __xr__injectionManager = null;", clazz));
    clazz.addField(CtField.make("private HttpServerResponseInterceptor " + INTERCEPTOR_FIELD_NAME + " = null;", clazz));
    // Obtained from RequestIntegrationFactory once per response instance when the field
    // initialiser runs, and shared by the end, end0 and handleClose hooks.
    clazz.addField(CtField.make("RequestIntegration __xr__ri = RequestIntegrationFactory.getInstance();", clazz));

    clazz.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerResponseInterceptor i) { " + "  " + INTERCEPTOR_FIELD_NAME + " = i; } ", clazz));
    clazz.addMethod(CtMethod.make("public HttpServerResponseInterceptor getXRebelInterceptor() { " + "  return " + INTERCEPTOR_FIELD_NAME + "; } ", clazz));

    clazz.addMethod(CtMethod.make("public void __xr__setInjectionManager(" +
            "InjectionManager injection) {" +
            "  __xr__injectionManager = injection;" +
            "}", clazz));

    // Both overloads delegate to the path-based sendFile; the File variant passes its absolute
    // path.
    clazz.addMethod(CtMethod.make("public XrHttpServerResponse __xr__sendFile(String fileName) {" +
            "  this.sendFile(fileName);" +
            "  return (XrHttpServerResponse) this;" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public XrHttpServerResponse __xr__sendFile(File file) {" +
            "  this.sendFile(file.getAbsolutePath());" +
            "  return (XrHttpServerResponse) this;" +
            "}", clazz));

    // HTTP/2 responses with the three-argument write finish in handleClose, so the request-finally
    // event fires there, after the original close logic.
    if(clazz.getName().equals("io.vertx.core.http.impl.Http2ServerResponseImpl")) {
      try {
        // If write(ByteBuf, boolean, Handler) does not compile, the catch branch uses the
        // two-argument write instead and fires the finally event from end(ByteBuf) only, as
        // handleClose is hooked after that write compiled.
        clazz.addMethod(CtMethod.make("public XrHttpServerResponse __xr__write(String string) {" +
                "  write(Buffer.buffer(string).getByteBuf(), true, null);" +
                "  return (XrHttpServerResponse) this;" +
                "}", clazz));
        // insertAfter without the finally flag runs only when handleClose returns normally, so a
        // close that throws does not fire the event.
        clazz.getDeclaredMethod("handleClose").insertAfter("{" +
                "  __xr__ri.fireRequestFinally(__xr__context);" +
                "}");
        // Only CannotCompileException switches to the two-argument branch; a NotFoundException
        // from this lookup propagates out of process.
        addWriteHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf", boolean.class.getName(), "io.vertx.core.Handler"}));
      } catch (CannotCompileException e) {
        clazz.addMethod(CtMethod.make("public XrHttpServerResponse __xr__write(String string) {" +
                "  write(Buffer.buffer(string).getByteBuf(), true);" +
                "  return (XrHttpServerResponse) this;" +
                "}", clazz));
        // In this branch the finally event comes from end(ByteBuf), which also rewrites the buffer
        // through HOOK_CODE.
        addEndHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf"}));
        addWriteHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf", boolean.class.getName()}));
      }
    }
    else {
      // Finishes a response in one call: it switches to chunked mode and writes the string. Then,
      // under the connection lock, it sends the empty last chunk, marks the response written,
      // closes the connection when keep-alive is off, notifies the connection and runs the
      // body-end handler. A response that is already closed returns right after the write. The
      // source names conn, closed, written, keepAlive and bodyEndHandler directly, so it compiles
      // only against a class that declares them.
      clazz.addMethod(CtMethod.make("public XrHttpServerResponse __xr__write(String string) { " +
              "  setChunked(true);" +
              "  XrHttpServerResponse response = write(string);" +
              "  synchronized (conn) {" +
              "    if (closed) { " +
              "      return response;" +
              "    }" +
              "    conn.writeToChannel(LastHttpContent.EMPTY_LAST_CONTENT);" +
              "    written = true;" +
              "    if (!keepAlive) {" +
              "      closeConnAfterWrite();" +
              "    }" +
              "    conn.responseComplete();" +
              "    if (bodyEndHandler != null) {" +
              "       bodyEndHandler.handle(null);" +
              "    }" +
              "  }" +
              "  return response;" +
              "} ", clazz));

      if(clazz.getName().equals("io.vertx.core.http.impl.Http1xServerResponse")) {
        // Http1xServerResponse is matched by exact name and hooked on its PromiseInternal
        // overloads of end and write.
        addBufferEndHook(clazz, pool.get(new String[] {"io.vertx.core.buffer.Buffer", "io.vertx.core.impl.future.PromiseInternal"}));
        addWriteHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf", "io.vertx.core.impl.future.PromiseInternal"}));
      }
      else {

        // Signature sets are tried from most to least specific. A NotFoundException, whether a
        // type is missing from the pool or no such overload is declared, moves on to the next set,
        // and the last set hooks end0 instead of end.
        try {
          addBufferEndHook(clazz, pool.get(new String[] {"io.vertx.core.buffer.Buffer", "io.netty.channel.ChannelPromise"}));
          addWriteHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf", "io.netty.channel.ChannelPromise"}));
        }
        catch (NotFoundException nfe) {
          try {
            addBufferEndHook(clazz, pool.get(new String[] {"io.vertx.core.buffer.Buffer"}));
            addWriteHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf"}));
          }
          catch (NotFoundException nfe2) {
            addEnd0Hook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf"}));
            addWriteHook(clazz, pool.get(new String[]{"io.netty.buffer.ByteBuf", "io.vertx.core.Handler"}));
          }
        }
      }
    }

    // The prefixed name avoids clashing with the class's own headers method while returning the
    // same object typed as Iterable.
    clazz.addMethod(CtMethod.make("public java.lang.Iterable __xr__headers() {" +
            "  return (Iterable) this.headers();" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public void setHeader(String key, String value) {" +
            "  this.putHeader(key, value);" +
            "}", clazz));
    // Returns the fluent setStatusCode result as Object, while setStatus below discards it to
    // match a void servlet-style signature.
    clazz.addMethod(CtMethod.make("public Object __xr__setStatusCode(int code) {" +
            "  return (Object) this.setStatusCode(code);" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public void setStatus(int sc) {" +
            "  this.setStatusCode(sc);" +
            "}", clazz));

    clazz.addMethod(CtMethod.make("public void setContentType(String value) {" +
            "  this.putHeader(HttpHeaders.CONTENT_TYPE, value);" +
            "}", clazz));

    clazz.addMethod(CtMethod.make("public void setContentLength(int value) {" +
            "  this.putHeader(HttpHeaders.CONTENT_LENGTH, String.valueOf(value));" +
            "}", clazz));
    
    // Declared with an empty body, so calls to it change nothing.
    clazz.addMethod(CtMethod.make( "public void setKeepAlive() {}", clazz));
  }

  /**
   * Replaces the Buffer argument with a new Buffer holding the interceptor's output, then fires
   * the finally event whether or not an interceptor is set; both steps run before end's original
   * body.
   */
  private void addBufferEndHook(CtClass clazz, CtClass[] params) throws CannotCompileException, NotFoundException {
    clazz.getDeclaredMethod("end", params).insertBefore("{" +
            "  if(" + INTERCEPTOR_FIELD_NAME + " != null) {" +
            "    $1 = Buffer.buffer(" + INTERCEPTOR_FIELD_NAME + ".write($1.getBytes()));" +
            "  }" +
            "  __xr__ri.fireRequestFinally(__xr__context);" +
            "}");
  }

  /**
   * Reuses HOOK_CODE for the ByteBuf argument, then fires the finally event before the original
   * end body.
   */
  private void addEndHook(CtClass clazz, CtClass[] params) throws CannotCompileException, NotFoundException {
    clazz.getDeclaredMethod("end", params).insertBefore("{" + HOOK_CODE + "  __xr__ri.fireRequestFinally(__xr__context);}");
  }

  /**
   * Same as addEndHook but targets end0; process uses it only in its last fallback.
   */
  private void addEnd0Hook(CtClass clazz, CtClass[] params) throws CannotCompileException, NotFoundException {
    clazz.getDeclaredMethod("end0", params).insertBefore("{" + HOOK_CODE + "  __xr__ri.fireRequestFinally(__xr__context);}");
  }

  /**
   * Adds only the interceptor rewrite; write hooks never fire the finally event, which is left to
   * the end, end0 or handleClose hooks.
   */
  private void addWriteHook(CtClass clazz, CtClass[] params) throws CannotCompileException, NotFoundException {
    clazz.getDeclaredMethod("write", params).insertBefore("{" + HOOK_CODE + "}");
  }
}
