package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskClassCacheTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /** Copies the cache files, so that another cache can open them while the first holds its lock. */
  private File copyOf(File dir) throws Exception {
    File copy = temp.newFolder();
    for (String name : new String[] {"classcache.b", "classcache.i"}) {
      Files.copy(new File(dir, name).toPath(), new File(copy, name).toPath());
    }
    return copy;
  }

  @Test
  public void storedBytesAreFoundAgainAfterReopening() throws Exception {
    File dir = temp.newFolder();
    DiskClassCache<CacheKey2> cache = DiskClassCache.open("test", dir, new StringKeyConverter());
    cache.put(new CacheKey2("cbp;a/B.class"), new byte[] {1, 2, 3});
    cache.put(new CacheKey2("cbp;a/C.class"), new byte[] {4});
    assertArrayEquals(new byte[] {1, 2, 3}, cache.get(new CacheKey2("cbp;a/B.class")));

    DiskClassCache<CacheKey2> reopened = DiskClassCache.open("test", copyOf(dir), new StringKeyConverter());
    assertArrayEquals(new byte[] {1, 2, 3}, reopened.get(new CacheKey2("cbp;a/B.class")));
    assertArrayEquals(new byte[] {4}, reopened.get(new CacheKey2("cbp;a/C.class")));
    assertNull(reopened.get(new CacheKey2("cbp;a/D.class")));
  }

  @Test
  public void anIndexThatPointsPastTheDataDropsTheCache() throws Exception {
    File dir = temp.newFolder();
    DiskClassCache.open("test", dir, new StringKeyConverter()).put(new CacheKey2("k"), new byte[] {1});
    File copy = copyOf(dir);
    Files.write(new File(copy, "classcache.i").toPath(), "k;1;100\n".getBytes(StandardCharsets.UTF_8));

    DiskClassCache<CacheKey2> broken = DiskClassCache.open("test", copy, new StringKeyConverter());
    assertNull(broken.get(new CacheKey2("k")));
    assertFalse(new File(copy, "classcache.b").exists());
  }
}
