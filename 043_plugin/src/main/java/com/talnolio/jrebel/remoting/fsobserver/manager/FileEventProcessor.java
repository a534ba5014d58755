package com.talnolio.jrebel.remoting.fsobserver.manager;

import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.SyncOperationSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Watches the folder of one IDE project and, when files in it change and the IDE synchronizes on
 * build, schedules a synchronization of the project. The IDE side supplies the project, its
 * folder, and how to run work in the background and in the UI.
 */
public abstract class FileEventProcessor {

  private static final Log log = Log.getInstance(FileEventProcessor.class);

  /** Changes that come closer together than this are synchronized at once. */
  private static final long QUIET_PERIOD_MS = 500;

  private volatile WatchService watchService;
  private volatile boolean disposed;

  /** The project to synchronize, or null when its configuration cannot be built. */
  protected abstract Project getRemotingProject();

  protected abstract String getProjectName();

  protected abstract File getProjectRoot();

  protected abstract void runAsync(String title, Runnable runnable);

  protected abstract void scheduleSync(String id, Project remotingProject, SyncOperationSettings syncSettings);

  protected abstract void executeInUI(Runnable runnable);

  protected abstract boolean isSyncOnBuild();

  /** Starts watching the project folder in the background. */
  public void scheduleWatchInit() {
    runAsync("Watching " + getProjectName() + " for changes", new Runnable() {
      public void run() {
        watch();
      }
    });
  }

  /** Synchronizes the project now. */
  public void syncChanges() {
    Project project = getRemotingProject();
    if (project == null) {
      log.warn("Remoting configuration of " + getProjectName() + " is missing, not synchronizing");
      return;
    }
    scheduleSync(getProjectName(), project, new SyncOperationSettings());
  }

  /** The project's rebel.xml or rebel-remote.xml changed. */
  public void confChanged() {
    if (isSyncOnBuild()) {
      syncChanges();
    }
  }

  public void dispose() {
    disposed = true;
    WatchService ws = watchService;
    if (ws != null) {
      try {
        ws.close();
      } catch (IOException e) {
        log.debug("Closing the watch of " + getProjectName() + " failed", e);
      }
    }
  }

  private void watch() {
    File root = getProjectRoot();
    if (root == null || !root.isDirectory() || disposed) {
      return;
    }
    try {
      WatchService ws = FileSystems.getDefault().newWatchService();
      watchService = ws;
      register(ws, root.toPath());
      while (!disposed) {
        WatchKey key = ws.take();
        boolean changed = drain(ws, key);
        // Collects the changes of one build before synchronizing once.
        WatchKey next;
        while ((next = ws.poll(QUIET_PERIOD_MS, TimeUnit.MILLISECONDS)) != null) {
          changed |= drain(ws, next);
        }
        if (changed && isSyncOnBuild()) {
          syncChanges();
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    } catch (Exception e) {
      if (!disposed) {
        log.error("Watching " + getProjectName() + " for changes failed", e);
      }
    }
  }

  private boolean drain(WatchService ws, WatchKey key) throws IOException {
    boolean changed = false;
    Path dir = (Path) key.watchable();
    for (WatchEvent<?> event : key.pollEvents()) {
      changed = true;
      // An OVERFLOW event carries no path; only a created directory needs registering.
      if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
        Path child = dir.resolve((Path) event.context());
        if (Files.isDirectory(child)) {
          register(ws, child);
        }
      }
    }
    key.reset();
    return changed;
  }

  private static void register(final WatchService ws, Path start) throws IOException {
    Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        dir.register(ws, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
