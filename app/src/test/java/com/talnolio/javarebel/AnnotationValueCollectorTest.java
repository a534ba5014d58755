package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * A member whose value is an annotation keeps that annotation's type and member names.
 */
public class AnnotationValueCollectorTest {

  @Test
  public void nestedAnnotationKeepsItsTypeAndMembers() {
    AnnotationInfo outer = new AnnotationInfo("a.Outer");
    AnnotationVisitor inner = new AnnotationValueCollector(null, outer).visitAnnotation("inner", "La/Inner;");
    inner.visit("x", 1);
    inner.visitEnd();

    AnnotationInfo nested = (AnnotationInfo) outer.values.get("inner");
    assertEquals("a.Inner", nested.descriptor);
    assertEquals(1, nested.values.get("x"));
  }
}
