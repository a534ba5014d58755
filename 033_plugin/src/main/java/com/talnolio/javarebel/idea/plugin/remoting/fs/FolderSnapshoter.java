/*
 * Records a modification time for each file or folder reached under a set of virtual-file roots,
 * then walks the same roots again to sort entries into created, modified and deleted. doSnapshot
 * fills the path-to-timestamp map and stores the roots. findChanges revisits those roots and
 * removes every matched path, so whatever is left afterwards must be gone. All reads and writes of
 * the map and roots happen while holding the lock on the map. If doSnapshot has not run since the
 * last clear, roots is empty and findChanges returns an empty map.
 */
package com.talnolio.javarebel.idea.plugin.remoting.fs;

import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileVisitor;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.ide.common.fsobserver.FSEvent;

public final class FolderSnapshoter {

  private static final Collection<VirtualFile> EMPTY_ROOTS = Collections.emptyList();
  /**
   * Keyed by canonical path, holding the java.io.File lastModified value read when the snapshot
   * was taken.
   */
  private final Map<String, Long> snapshotOfFilePathsAndTimestamps = new HashMap<String, Long>();
  /**
   * These roots are walked again by findChanges, and clear resets them to the shared empty list.
   */
  private Collection<VirtualFile> roots = EMPTY_ROOTS;

  public void doSnapshot(Collection<VirtualFile> roots) {
    synchronized (snapshotOfFilePathsAndTimestamps) {
      // Clearing first stops entries from an earlier snapshot surviving into this one.
      this.clear();
      this.roots = roots;
      VirtualFileVisitor<?> visitor = new VirtualFileVisitor<Object>() {
        public boolean visitFile(@NotNull VirtualFile file) {
          File ioFile = VfsUtil.virtualToIoFile(file);
          if (file != null)
          snapshotOfFilePathsAndTimestamps.put(file.getCanonicalPath(), ioFile.lastModified());
          return true;
        }
      };
      for (VirtualFile root : roots) {
        VfsUtil.visitChildrenRecursively(root, visitor);
      }
    }
  }

  /**
   * Converts the virtual file to a java.io.File so every result map is keyed the same way.
   */
  private static Map<File, FSEvent> registerEventInMap(@NotNull Map<File, FSEvent> map, @NotNull VirtualFile vfile, @NotNull FSEvent eventType) {
    return registerEventInMap(map, VfsUtil.virtualToIoFile(vfile), eventType);
  }

  /**
   * A null file is skipped, and the same map is returned either way.
   */
  private static Map<File, FSEvent> registerEventInMap(@NotNull Map<File, FSEvent> map,
                                                  @Nullable File file,
                                                  @NotNull FSEvent eventType) {
    if (file != null)
    map.put(file, eventType);
    return map;
  }

  public void clear() {
    synchronized (snapshotOfFilePathsAndTimestamps) {
      this.roots = EMPTY_ROOTS;
      this.snapshotOfFilePathsAndTimestamps.clear();
    }
  }

  /**
   * The result is computed before the finally block runs, and clear still happens if the walk
   * throws, so a second call returns an empty map.
   */
  public Map<File, FSEvent> findChangesAndClear() {
    synchronized (snapshotOfFilePathsAndTimestamps) {
      try {
        return this.findChanges();
      } finally {
        this.clear();
      }
    }
  }

  public Map<File, FSEvent> findChanges() {
    synchronized (snapshotOfFilePathsAndTimestamps) {
      final Map<File, FSEvent> result = new HashMap<File, FSEvent>();
      {
        VirtualFileVisitor<?> visitor = new VirtualFileVisitor<Object>() {

          public boolean visitFile(@NotNull VirtualFile vFile) {
            String canonicalPath =  vFile.getCanonicalPath();
            // A path seen during the snapshot is compared and then removed, while a path the
            // snapshot lacks is reported as CREATED.
            if (snapshotOfFilePathsAndTimestamps.containsKey(canonicalPath)) {
              // The current time is read from disk through the path, so with a snapshot value of
              // 1000 and a disk value of 1500 the entry is MODIFIED, and an equal value records
              // nothing.
              if (isTimestampChanged(canonicalPath, snapshotOfFilePathsAndTimestamps.get(canonicalPath)))
              registerEventInMap(result, vFile, FSEvent.MODIFIED);
              snapshotOfFilePathsAndTimestamps.remove(canonicalPath);
            } else
            registerEventInMap(result, vFile, FSEvent.CREATED);
            return true;
          }

          private boolean isTimestampChanged(String path, long timestamp) {
            File f = new File(path);
            return f.lastModified() != timestamp;
          }
        };
        // The roots are the ones captured by doSnapshot, so after clear nothing is visited and
        // nothing is reported.
        for (VirtualFile root : roots) {
          VfsUtil.visitChildrenRecursively(root, visitor);
        }
      }
      // entries left in the snapshot were not found while visiting the roots
      if (!snapshotOfFilePathsAndTimestamps.isEmpty()) {
          Set<Map.Entry<String, Long>> x = snapshotOfFilePathsAndTimestamps.entrySet();
          for (Map.Entry<String, Long> entry : x) {
              // Deleted entries have no VirtualFile, so a File is built from the stored canonical
              // path.
              registerEventInMap(result, new File(entry.getKey()), FSEvent.DELETED);
          }
      }

      return result;
    }
  }
}
