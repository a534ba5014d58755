package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelServletContext;

public class ServletResourceSourceTest {

  /** An empty servlet context. */
  private static RebelServletContext emptyContext() {
    return new RebelServletContext() {
      public Set<String> getResourcePaths(String path) { return null; }
      public URL getResource(String path) { return null; }
      public InputStream getResourceAsStream(String path) { return null; }
      public String getRealPath(String path) { return null; }
      public String getInitParameter(String name) { return null; }
      public String getContextPath() { return "/app"; }
      public Object getAttribute(String name) { return null; }
      public void setAttribute(String name, Object object) { }
      public void removeAttribute(String name) { }
    };
  }

  @Test
  public void aPathAboveTheRootIsListedByTheFallbackSource() {
    ServletContextSource2 servletRoot = new ServletContextSource2(emptyContext());
    VirtualSource2 linked = CompositeSource2.of(Arrays.asList(new PrefixedVirtualSource("static", servletRoot), servletRoot));
    ServletResourceSource source = new ServletResourceSource(linked, servletRoot, false);
    assertEquals(Collections.emptySet(), source.getResourcePaths("/../x"));
  }
}
