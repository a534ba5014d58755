package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.RebelServletContext;

public class RemotingContextTest {

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void equalContextsHaveEqualHashCodes() throws Exception {
    final File xml = root.newFile("rebel-remote.xml");
    RemotingContext byUrl = RemotingContext.forUrl(new URL("file:" + xml.getAbsolutePath()));
    RemotingContext byServletContext = RemotingContext.forServletContext(new RebelServletContext() {
      public Set<String> getResourcePaths(String path) { return null; }
      public URL getResource(String path) { return null; }
      public InputStream getResourceAsStream(String path) { return null; }
      public String getRealPath(String path) { return xml.getAbsolutePath(); }
      public String getInitParameter(String name) { return null; }
      public String getContextPath() { return "/app"; }
      public Object getAttribute(String name) { return null; }
      public void setAttribute(String name, Object object) { }
      public void removeAttribute(String name) { }
    });

    assertEquals(byUrl, byServletContext);
    assertEquals(byUrl.hashCode(), byServletContext.hashCode());
  }
}
