package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IncludeExcludeFilterTest {

  @Test
  public void excludesWinOverIncludesAndPatternsSpanSegments() {
    ResourceFilter filter = IncludeExcludeFilter.create(
        new String[] {"com/acme/**"}, new String[] {"com/acme/**/*Test.class", "com/acme/Secret.class"});
    assertTrue(filter.accepts("com/acme/web/Controller.class"));
    assertTrue(filter.accepts("COM\\ACME\\Main.class"));
    assertFalse(filter.accepts("com/acme/web/ControllerTest.class"));
    assertFalse(filter.accepts("com/acme/Secret.class"));
    assertFalse(filter.accepts("org/other/Main.class"));
  }

  @Test
  public void withoutIncludesEverythingNotExcludedIsAccepted() {
    ResourceFilter filter = IncludeExcludeFilter.create(null, new String[] {"**/*.tmp"});
    assertTrue(filter.accepts("a/b/c.txt"));
    assertFalse(filter.accepts("a/b/c.tmp"));
    assertSame(AcceptAllFilter.ACCEPT_ALL, IncludeExcludeFilter.create(null, new String[0]));
  }

  @Test
  public void aParentFolderOfAnIncludeIsAcceptedAsPrefix() {
    ResourceFilter filter = IncludeExcludeFilter.create(new String[] {"com/acme/*.class"}, null);
    assertTrue(filter.acceptsPrefix("com"));
    assertTrue(filter.acceptsPrefix("com/acme"));
    assertFalse(filter.acceptsPrefix("org"));
    assertFalse(filter.accepts("com/acme"));
  }
}
