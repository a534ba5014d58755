package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A method's annotation values that name a renamed class reach the next visitor under the new name.
 */
public class MethodVisitorBaseTest {

  @Test
  public void annotationClassValueIsMapped() {
    final List<Object> values = new ArrayList<>();
    MethodVisitor out = new MethodVisitor(Opcodes.ASM9) {
      @Override
      public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        return new AnnotationVisitorBase(Opcodes.ASM9) {
          @Override
          public void visit(String name, Object value) {
            values.add(value);
          }
        };
      }
    };
    NameRemapper remapper = new NameRemapper() {
      @Override
      public String map(String internalName) {
        return "a/Old".equals(internalName) ? "b/New" : internalName;
      }
    };

    AnnotationVisitor av = new MethodVisitorBase(out, remapper).visitAnnotation("Lx/Ann;", true);
    av.visit("value", TypeDescriptor.getType("La/Old;"));

    assertEquals(TypeDescriptor.getType("Lb/New;"), values.get(0));
  }
}
