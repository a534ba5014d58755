package com.talnolio.xrebel.reqint.vertx;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;

public class HttpServerResponseImplCBPTest {

  private static CtClass makeClass(ClassPool pool, String name, String... members) throws Exception {
    CtClass clazz = pool.makeClass(name);
    for (String member : members) {
      if (member.endsWith(";")) {
        clazz.addField(CtField.make(member, clazz));
      } else {
        clazz.addMethod(CtNewMethod.make(member, clazz));
      }
    }
    return clazz;
  }

  private static List<String> methodsThatFinishTheRequest(byte[] bytes) {
    ClassNode node = new ClassNode();
    new ClassReader(bytes).accept(node, ClassReader.SKIP_DEBUG);
    List<String> names = new ArrayList<String>();
    for (MethodNode method : node.methods) {
      for (AbstractInsnNode insn : method.instructions) {
        if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("fireRequestFinally")) {
          names.add(method.name);
        }
      }
    }
    return names;
  }

  @Test
  public void anHttp2ResponseWithTheTwoArgumentWriteFinishesTheRequestOnlyInEnd() throws Exception {
    ClassPool pool = new ClassPool(true);
    makeClass(pool, "io.netty.buffer.ByteBuf",
        "public io.netty.buffer.ByteBuf copy() { return this; }",
        "public int readableBytes() { return 0; }",
        "public io.netty.buffer.ByteBuf readBytes(byte[] b) { return this; }",
        "public boolean release() { return true; }",
        "public io.netty.buffer.ByteBuf writeBytes(byte[] b) { return this; }");
    makeClass(pool, "io.netty.buffer.Unpooled", "public static io.netty.buffer.ByteBuf buffer() { return null; }");
    makeClass(pool, "io.vertx.core.buffer.Buffer",
        "public static io.vertx.core.buffer.Buffer buffer(String s) { return null; }",
        "public io.netty.buffer.ByteBuf getByteBuf() { return null; }");
    makeClass(pool, "io.vertx.core.http.HttpHeaders",
        "public static String CONTENT_TYPE = \"Content-Type\";",
        "public static String CONTENT_LENGTH = \"Content-Length\";");
    CtClass response = makeClass(pool, "io.vertx.core.http.impl.Http2ServerResponseImpl",
        "void handleClose() {}",
        "void end(io.netty.buffer.ByteBuf chunk) {}",
        "void write(io.netty.buffer.ByteBuf chunk, boolean end) {}",
        "public void sendFile(String file) {}",
        "public Object headers() { return null; }",
        "public Object putHeader(String key, String value) { return this; }",
        "public Object setStatusCode(int code) { return this; }");

    new HttpServerResponseImplCBP().process(pool, getClass().getClassLoader(), response);

    assertEquals(Collections.singletonList("end"), methodsThatFinishTheRequest(response.toBytecode()));
  }
}
