package com.talnolio.jrebelbase.facade;

import static org.junit.Assert.assertSame;

import com.talnolio.jrebelbase.SharedStateObject;
import org.junit.Test;

public class SharedOriginTest {

  static class First extends SharedStateObject {}

  static class Second extends SharedStateObject {}

  @Test
  public void replacedFieldOriginIsFoundByItsClass() {
    SharedOrigin shared = SharedOrigin.ensureShared(new SharedStateObject());
    First first = new First();
    shared.updateFieldOrigin(first);
    shared.updateFieldOrigin(new Second());
    assertSame(first, shared.getFieldOrigin(First.class));
  }
}
