package com.talnolio.jrebelbase.util;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BootstrapClassesTest {

  /** A resource that no bootstrap jar holds gives null, whether or not a jar was registered. */
  @Test
  public void missingBootstrappedResourceGivesNull() {
    assertNull(BootstrapClasses.findBootstrappedResource("no/such/BootstrapResource.class"));
  }
}
