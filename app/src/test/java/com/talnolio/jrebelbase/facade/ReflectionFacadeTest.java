package com.talnolio.jrebelbase.facade;

import static org.junit.Assert.assertArrayEquals;

import com.talnolio.jrebelbase.VmBooted;
import org.junit.Test;

public class ReflectionFacadeTest {

  sealed interface Shape permits Circle {}

  static final class Circle implements Shape {}

  @Test
  public void singlePermittedSubclassIsKept() {
    boolean booted = VmBooted.booted;
    VmBooted.booted = true;
    try {
      Class<?>[] subs = Shape.class.getPermittedSubclasses();
      assertArrayEquals(new Class<?>[] {Circle.class}, ReflectionFacade.getPermittedSubclasses(subs, Shape.class));
    } finally {
      VmBooted.booted = booted;
    }
  }
}
