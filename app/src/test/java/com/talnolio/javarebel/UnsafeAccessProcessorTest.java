package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

/**
 * The field passed to objectFieldOffset in a constructor goes through forceStateMigrate first.
 */
public class UnsafeAccessProcessorTest {

  static class OffsetHolder {
    final long offset;

    OffsetHolder(sun.misc.Unsafe unsafe, Field field) {
      offset = unsafe.objectFieldOffset(field);
    }
  }

  @Test
  public void objectFieldOffsetArgumentIsMigrated() throws Exception {
    ClassPool pool = new ClassPool(true);
    CtClass cc = pool.get(OffsetHolder.class.getName());
    new UnsafeAccessProcessor().process(pool, getClass().getClassLoader(), cc);

    final List<String> calls = new ArrayList<>();
    cc.getDeclaredConstructors()[0].instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) {
        calls.add(m.getMethodName());
      }
    });
    assertEquals(Arrays.asList("forceStateMigrate", "objectFieldOffset"), calls);
  }
}
