/*
 * Instruments a Vert.x server request class so it can be read through a servlet-style API. process
 * locates the body handler, adds a byte buffer field, an interceptor field with accessors and a
 * PseudoServletContext field, then injects getters that map servlet names onto the request's own
 * methods. The body handler is patched first so that each incoming chunk is appended to the byte
 * field, which getReader later wraps. Optional Vert.x or Netty members are handled by compiling a
 * first variant and, if that throws, compiling a fallback instead.
 */
package com.talnolio.xrebel.reqint.vertx;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.grizzly.EnumerationConverter;
import com.talnolio.xrebel.reqint.sdk.http.PseudoServletContext;
import com.talnolio.xrebel.sdk.http.HttpServerRequestInterceptor;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.util.NoConflict;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

public class HttpServerRequestImplCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool pool, ClassLoader cl, CtClass clazz) throws CannotCompileException, NotFoundException {
    CtMethod method = findHandlerMethod(clazz);
    // Returning here before any import or addField keeps a class without handleContent or
    // handleData completely untouched.
    if (method == null) return;
    pool.importPackage(Map.class.getPackage().getName());
    pool.importPackage(Charset.class.getPackage().getName());
    pool.importPackage(List.class.getPackage().getName());
    pool.importPackage(ArrayList.class.getPackage().getName());
    pool.importPackage(Enumeration.class.getPackage().getName());
    pool.importPackage(EnumerationConverter.class.getPackage().getName());
    pool.importPackage(BufferedReader.class.getPackage().getName());
    pool.importPackage(ByteArrayInputStream.class.getPackage().getName());
    pool.importPackage(InputStreamReader.class.getPackage().getName());
    pool.importPackage(XrHttpServerResponse.class.getPackage().getName());
    pool.importPackage(HttpServerRequestInterceptor.class.getName());
    pool.importPackage(PseudoServletContext.class.getPackage().getName());
    pool.importPackage("io.netty.buffer.ByteBuf");
    pool.importPackage("io.vertx.core.buffer.Buffer");
    pool.importPackage("java.nio.charset.Charset");

    // The generated names are computed once and spliced into both the field declarations and every
    // source string that reads them, so the fields, the accessors and getReader all refer to the
    // same members.
    String contentFieldName = NoConflict.name("content");
    String interceptorFieldName = NoConflict.name("interceptor");

    // Starts empty rather than null, so the first chunk can be appended and getReader works before
    // any body arrives, yielding an empty reader.
    clazz.addField(CtField.make("private byte[] " + contentFieldName + " = new byte[0];", clazz));
    clazz.addField(CtField.make("private HttpServerRequestInterceptor " + interceptorFieldName + " = null;", clazz));
    clazz.addField(CtField.make("PseudoServletContext __xr__context = new PseudoServletContext(\"/\", \"/\");", clazz));

    clazz.addMethod(CtMethod.make("public void setXRebelInterceptor(HttpServerRequestInterceptor i) { " + "  " + interceptorFieldName + " = i; } ", clazz));
    clazz.addMethod(CtMethod.make("public HttpServerRequestInterceptor getXRebelInterceptor() { " + "  return " + interceptorFieldName + "; } ", clazz));
    
    // Runs before the original handler for each chunk: it copies the readable bytes out of the
    // Buffer argument and grows the content array by concatenation. For example, 3 stored bytes
    // plus a 5-byte chunk give an 8-byte array with the chunk at offset 3.
    method.insertBefore("{" +
            "  ByteBuf byteBuf = ((Buffer) $1).getByteBuf();" +
            "  byte[] incomingBytes = new byte[byteBuf.readableBytes()];" +
            "  byteBuf.readBytes(incomingBytes);" +
            "  byteBuf.release();" +
            "  byte[] both = Arrays.copyOf(" + contentFieldName + ", " + contentFieldName + ".length + incomingBytes.length);" +
            "  System.arraycopy(incomingBytes, 0, both, " + contentFieldName + ".length, incomingBytes.length);" +
            "  " + contentFieldName + " = both;" +
            "}");

    try {
      // Resolves the charset from the Content-Type header through Netty's HttpUtil, using the JVM
      // default when the header names none, and returns its canonical name.
      clazz.addMethod(CtMethod.make("public String getCharacterEncoding() {" +
              "  return io.netty.handler.codec.http.HttpUtil.getCharset(" +
              "    this.getHeader(\"Content-Type\")," +
              "    Charset.defaultCharset()" +
              "  ).name();" +
              "}", clazz));
    } catch (CannotCompileException e) { //if HttpUtil is not found
      clazz.addMethod(CtMethod.make("public String getCharacterEncoding() {" +
              "  return Charset.defaultCharset().name();" +
              "}", clazz));
    }

    clazz.addMethod(CtMethod.make("public String getRemoteAddr() {" +
            "  return this.remoteAddress().host();" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public String getLocalAddr() {" +
            "  return this.localAddress().host();" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public int getRemotePort() {" +
            "  return this.remoteAddress().port();" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public int getLocalPort() {" +
            "  return this.localAddress().port();" +
            "}", clazz));

    // Prefers the request's own bytesRead counter, cast to int; if that member is absent the
    // source does not compile and the catch below reads the header instead.
    try {
      clazz.addMethod(CtMethod.make("public int getContentLength() {" +
              "  return (int) bytesRead();" +
              "}", clazz));
    } catch (Exception e) {
      // Parses the Content-Length header; a missing header or a non-numeric value throws inside
      // and yields 0.
      clazz.addMethod(CtMethod.make("public int getContentLength() {" +
              "  try {" +
              "    return Integer.parseInt(headers().get(\"Content-Length\"));" +
              "  } catch (Exception x) {" +
              "    return 0;" +
              "  }" +
              "}", clazz));
    }

    clazz.addMethod(CtMethod.make("public String getContentType() {" +
            "  return this.getHeader(\"Content-Type\");" +
            "}", clazz));

    clazz.addMethod(CtMethod.make("public Iterable getHeaders() {" +
            "  return (Iterable) this.headers();" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public String getRequestURI() {" +
            "  return this.path();" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public String getMethod() {" +
            "  return this.method().toString();" +
            "}", clazz));
    // Uses the full request path as the context path, the same value that getRequestURI returns.
    clazz.addMethod(CtMethod.make("public String getContextPath() {" +
            "  return this.path();" +
            "}", clazz));
    // Wraps only the single value from getHeader, so a repeated header yields one element.
    clazz.addMethod(CtMethod.make("public Enumeration getHeaders(String name) {" +
            "  List l = new ArrayList();" +
            "  l.add(this.getHeader(name));" +
            "  return (Enumeration) new EnumerationConverter(l.iterator());" +
            "}", clazz));
    // Collects each entry key in iteration order, so a header sent twice contributes its name
    // twice.
    clazz.addMethod(CtMethod.make("public Enumeration getHeaderNames() {" +
            "  List l = new ArrayList();" +
            "  Iterator iter = this.getHeaders().iterator();" +
            "  while(iter.hasNext()) {" +
            "    l.add(((java.util.Map.Entry)iter.next()).getKey().toString());" +
            "  }" +
            "  return (Enumeration) new EnumerationConverter(l.iterator());" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public String getParameter(String name) {" +
            "  return this.getParam(name);" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public StringBuffer getRequestURL() {" +
            "  return new StringBuffer(this.absoluteURI() == null ? \"\" : this.absoluteURI().split(\"\\\\?\")[0]);" +
            "}", clazz));
    // Each parameter becomes a one-element array; because HashMap.put replaces earlier values, a
    // repeated name keeps only the last entry seen.
    clazz.addMethod(CtMethod.make("public Map getParameterMap() {" +
            "  Iterator iter = this.params().iterator();" +
            "  Map response = new HashMap();" +
            "  while (iter.hasNext()) {" +
            "    java.util.Map.Entry mapEntry = ((java.util.Map.Entry) iter.next());" +
            "    response.put((String) mapEntry.getKey(), new String[]{mapEntry.getValue()});" +
            "  }" +
            "  return response;" +
            "}", clazz));
    clazz.addMethod(CtMethod.make("public XrHttpServerResponse getResponse() { " +
            "  return (XrHttpServerResponse) response();" +
            "}", clazz));
    // Builds the reader over everything the handler hook has accumulated so far, decoding with the
    // platform default charset rather than getCharacterEncoding.
    clazz.addMethod(CtMethod.make("public BufferedReader getReader() {" +
            "  InputStream is = new ByteArrayInputStream(" + contentFieldName + ");" +
            "  return new BufferedReader(new InputStreamReader(is));" +
            "}", clazz));
  }

  /**
   * Looks up handleContent first and handleData second, and returns null when the class declares
   * neither so that process can skip it.
   */
  private CtMethod findHandlerMethod(CtClass clazz) {
    try {
      return clazz.getDeclaredMethod("handleContent");
    } catch (NotFoundException e) {
      try {
        return clazz.getDeclaredMethod("handleData");
      } catch (NotFoundException nfe) {
        return null;
      }
    }
  }
}
