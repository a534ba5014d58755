package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Field;

import org.junit.Test;

public class SerialVersionUIDAdderTest {

  public static class Sample implements Serializable, Comparable<Sample> {
    static int counter = 1;
    protected String name;
    private transient int cache;
    private static final String PRIVATE_CONSTANT = "x";

    public Sample() {
    }

    Sample(String name) {
      this.name = name;
    }

    public int compareTo(Sample o) {
      return 0;
    }

    private void hidden() {
    }

    protected static long twice(long v) {
      return 2 * v;
    }
  }

  static class Loader extends ClassLoader {
    Class<?> define(String name, byte[] bytes) {
      return defineClass(name, bytes, 0, bytes.length);
    }
  }

  @Test
  public void addsTheIdThatJavaSerializationComputes() throws Exception {
    byte[] rewritten;
    try (InputStream in = Sample.class.getResourceAsStream("SerialVersionUIDAdderTest$Sample.class")) {
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(in).accept(new SerialVersionUIDAdder(writer), 0);
      rewritten = writer.toByteArray();
    }
    Class<?> copy = new Loader().define(Sample.class.getName(), rewritten);
    Field field = copy.getDeclaredField("serialVersionUID");
    field.setAccessible(true);
    long added = field.getLong(null);
    assertEquals(ObjectStreamClass.lookup(Sample.class).getSerialVersionUID(), added);
  }

  @Test
  public void keepsAnIdThatTheClassDeclares() throws Exception {
    byte[] rewritten;
    try (InputStream in = ObjectStreamClass.class.getResourceAsStream("/java/lang/Integer.class")) {
      ClassWriter writer = new ClassWriter(0);
      new ClassReader(in).accept(new SerialVersionUIDAdder(writer), 0);
      rewritten = writer.toByteArray();
    }
    ClassReader reader = new ClassReader(rewritten);
    final int[] fields = {0};
    reader.accept(new ClassVisitor(589824) {
      @Override
      public FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
        if (name.equals("serialVersionUID")) {
          fields[0]++;
        }
        return null;
      }
    }, 0);
    assertEquals(1, fields[0]);
  }
}
