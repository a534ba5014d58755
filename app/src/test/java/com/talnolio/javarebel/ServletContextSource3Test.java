package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.zeroturnaround.javarebel.RebelSource;

public class ServletContextSource3Test {

  /** Holds one directory, "WEB-INF/", whose only child is "WEB-INF/web.xml". */
  private static VirtualSource webInfOnly() {
    return new VirtualSource() {
      public VirtualResource getResource2(String name) {
        return null;
      }

      public boolean exists(String name) {
        return "WEB-INF/".equals(name);
      }

      public URL findURL(String name) {
        return null;
      }

      public byte[] readBytes2(String name) {
        return null;
      }

      public String getRealPath3(String name) {
        return null;
      }

      public String getLocalPath(String resource) {
        return null;
      }

      public RebelSource[] getSources() {
        return new RebelSource[0];
      }

      public Set getAllPaths() {
        return Collections.singleton("WEB-INF/web.xml");
      }

      public Set findPaths(String prefix) {
        return "WEB-INF/".equals(prefix) ? Collections.singleton("WEB-INF/web.xml") : Collections.emptySet();
      }
    };
  }

  @Test
  public void aDirectoryGivenWithoutItsTrailingSlashListsItsChildren() {
    ServletContextSource3 source = new ServletContextSource3(webInfOnly());
    assertEquals(Collections.singleton("/WEB-INF/web.xml"), source.getResourcePaths("/WEB-INF"));
  }
}
