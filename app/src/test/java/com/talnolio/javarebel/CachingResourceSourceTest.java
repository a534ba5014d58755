package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;

import java.net.URL;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

public class CachingResourceSourceTest {

  private static Resource resource(final String url) {
    return new Resource() {
      public byte[] getBytes() {
        return new byte[0];
      }

      public long lastModified() {
        return 0L;
      }

      public URL toURL() {
        try {
          return new URL(url);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    };
  }

  @Test
  public void anUnlabeledRebelResourceIsKeptInAnOrderedMerge() {
    final Resource rebel = resource("file:/rebel/a.txt");
    final Resource nativeResource = resource("file:/native/a.txt");
    CachingResourceSourceBuilder builder = new CachingResourceSourceBuilder();
    builder.setExcludedPrefixes(new String[0]);
    builder.setParent(new ArchiveResourceSource() {
      public RebelSource[] getSources2() {
        return new RebelSource[0];
      }

      public Resource getLocalResource(String name) {
        return rebel;
      }

      public Resource[] getLocalResources(String name) {
        return new Resource[] {rebel};
      }
    });
    builder.setHost(new GuardedClassResourceSource(new ClassResourceSource() {
      public Resource getClassResource(String className) {
        return null;
      }

      public Resource getLocalResource(String name) {
        return nativeResource;
      }

      public Resource[] getLocalResources(String name) {
        return new Resource[] {nativeResource};
      }
    }));
    assertArrayEquals(new Resource[] {rebel, nativeResource}, builder.build().collectLocalResourcesMerged("a.txt"));
  }
}
