package com.talnolio.javarebel;

import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import org.apache.commons.io.input.ProxyInputStream;
import org.junit.Test;

/**
 * A field that a class inherits, through a library class, from a class without field accessors
 * (here Wrapping reads the JDK's FilterInputStream.in through commons-io's ProxyInputStream) stays
 * a direct read after the system strategy's visitor: the class's accessors cover only its own fields.
 */
public class InheritedFieldReadTest {

  public static class Wrapping extends ProxyInputStream {
    public Wrapping(InputStream in) {
      super(in);
    }

    public InputStream wrapped() {
      return in;
    }
  }

  @Test
  public void inheritedJdkFieldIsReadDirectly() throws Exception {
    String name = Wrapping.class.getName().replace('.', '/');
    byte[] bytes;
    try (InputStream in = Wrapping.class.getResourceAsStream("/" + name + ".class")) {
      bytes = in.readAllBytes();
    }
    ClassLoader parent = getClass().getClassLoader();
    ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // the system strategy's visitor, which runs on JDK and library classes
    new ClassFileReader(bytes).accept(new JniBridgeClassVisitor(writer, new TypeCache(parent, false, false), name), 0);
    final byte[] transformed = writer.toByteArray();

    Class<?> defined = new ClassLoader(parent) {
      Class<?> define() {
        return defineClass(null, transformed, 0, transformed.length);
      }
    }.define();
    InputStream wrapped = new ByteArrayInputStream(new byte[0]);
    Object instance = defined.getConstructor(InputStream.class).newInstance(wrapped);
    assertSame(wrapped, defined.getMethod("wrapped").invoke(instance));
  }
}
