package org.zeroturnaround.javarebel.watcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;

public class DirWatcherTest {

  /** The watcher is handed to its master, which initializes it after the first scan. */
  @Test(timeout = 20000)
  public void aNewWatcherSeesTheFilesOfItsDirectory() throws Exception {
    File dir = Files.createTempDirectory("dirwatcher").toFile();
    Files.write(new File(dir, "a.txt").toPath(), new byte[] {1});
    DirWatcher watcher = DirWatcher.make(dir, null);
    assertEquals(Collections.singleton("a.txt"), watcher.getPaths());
  }

  /** The master marks the watcher dirty while the watcher rescans: the mark is kept for the next check. */
  @Test(timeout = 20000)
  public void aMarkMadeDuringARescanIsKept() throws Exception {
    File dir = Files.createTempDirectory("dirwatcher").toFile();
    Files.write(new File(dir, "a.txt").toPath(), new byte[] {1});
    final boolean[] armed = {false};
    final DirWatcher[] watcher = new DirWatcher[1];
    watcher[0] = DirWatcher.make(dir, null, (path, bytes) -> {
      if (armed[0]) {
        watcher[0].makeDirty();
      }
      return true;
    }, false);
    watcher[0].getPaths();
    Field lastScan = DirWatcher.class.getDeclaredField("lastScan");
    lastScan.setAccessible(true);
    lastScan.setLong(watcher[0], 0L);
    watcher[0].makeDirty();
    armed[0] = true;
    watcher[0].hasChanged();
    Field dirty = DirWatcher.class.getDeclaredField("dirty");
    dirty.setAccessible(true);
    assertTrue(dirty.getBoolean(watcher[0]));
  }
}
