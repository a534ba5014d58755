package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;

import com.talnolio.reload.ReloadModuleGroup;
import org.junit.Test;

/**
 * The class info gathered while visiting a class keeps the class's access flags and superclass.
 */
public class InnerClassVisitor2Test {

  @Test
  public void visitKeepsAccessFlagsAndSuperclass() throws Exception {
    ReloadModuleGroup group = new ReloadModuleGroup(getClass().getClassLoader());
    InnerClassVisitor2 visitor = new InnerClassVisitor2(null, "a/Outer", new byte[0], group.getFirstVersion(), "a/Outer", "a/Outer", false, new ArrayList<Object>());
    visitor.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, "a/Outer", null, "a/Base", null);

    Field field = InnerClassVisitor2.class.getDeclaredField("classInfoBuilder");
    field.setAccessible(true);
    ClassInfo2 info = (ClassInfo2) field.get(visitor);
    assertEquals(Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, info.getAccess());
    assertEquals("a/Base", info.getSuperClassName());
  }
}
