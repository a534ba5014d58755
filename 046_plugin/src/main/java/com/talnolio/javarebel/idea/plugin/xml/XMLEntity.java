/*
 * Base for a per-module rebel XML file stored at a root folder joined with the subclass's
 * getFilename. The path lives in a volatile LazyXMLFileInitializer, which is replaced when the
 * location changes. The XMLFile inside it wraps the IntelliJ VirtualFile and guards reads, copies
 * and deletes with a read-write lock. Subclasses supply the filename, generation and configuration
 * source. The base handles backup before delete, restore from backup, deletion as a queued
 * undoable write command, refresh with change notification, a cached existence check, opening in
 * the editor, and copying.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.settings.misc.ValueCache;
import com.talnolio.javarebel.idea.plugin.util.ModuleUtil;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.Future;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

public abstract class XMLEntity<S extends XMLEntity<S>> {
  private static final Log log = Log.getInstance(XMLEntity.class);

  /**
   * A fixed identity object passed as the requestor to VirtualFile.delete, so delete events
   * started here carry this marker.
   */
  public static final Object DELETE_REQUESTOR = new Object();

  /**
   * Volatile so threads reading the path without locking see a holder swapped in by
   * updateForLocationChange; swaps happen under synchronized(this).
   */
  private volatile LazyXMLFileInitializer currentXMLFileHolder;
  private final Module module;

  /**
   * Caches exists(), which may refresh the VFS, with a one-second lifetime given to ValueCache.
   */
  private final ValueCache<Boolean> existsValueCache = new ValueCache<Boolean>(TimeAmount.seconds(1)) {
    public Boolean pullValue() {
      return exists();
    }
  };

  public XMLEntity(@NotNull Module module, @NotNull Path folder) {
    this.module = module;
    // getFilename is overridable and runs during construction, so subclass implementations must
    // not rely on their own fields.
    Path xmlLocation = ensureLocation(folder);

    LazyXMLFileInitializer xmlFileHolder = new LazyXMLFileInitializer(xmlLocation);
    //initialize the file holder eagerly
    xmlFileHolder.initializeXMLFile();
    currentXMLFileHolder = xmlFileHolder;
  }

  @NotNull
  protected abstract String getFilename();

  public void updateForLocationChange(@NotNull Path xmlRootFolder) {
    Path newLocation = ensureLocation(xmlRootFolder);
    synchronized (this) {
      // The compare and swap share the monitor so concurrent updates cannot interleave; an
      // unchanged path keeps the old holder and its XMLFile.
      if (!currentXMLFileHolder.location.equals(newLocation)) {
        currentXMLFileHolder = new LazyXMLFileInitializer(newLocation);
      }
    }
    // Runs outside the monitor; the holder's synchronized initializer makes repeated calls no-ops.
    currentXMLFileHolder.initializeXMLFile();
  }

  public Path getPath() {
    return currentXMLFileHolder.location;
  }

  public File getFile() {
    return getPath().toFile();
  }

  public abstract Future<?> generate();

  public Future<?> generate(boolean forceNew) {
    // forceNew is ignored here unless a subclass overrides this method.
    return generate();
  }

  /**
   * @return    backup hash corresponding
   *            to the module of this XML
   */
  public String backupHash() {
    // Joined without a separator, so base path "/p" and module "m" hash the ID "/pm".
    String backupId = module.getProject().getBasePath() + module.getName();
    return RebelConfBackupUtil.backupHash(backupId);
  }

  public void delete() {
    // A disposed module gets neither a backup nor a delete.
    if (module.isDisposed()) return;

    // By default the file is backed up to the rebel base under backupHash; otherwise it goes into
    // the first module root, and the backup is skipped when the module has no root.
    if (RebelConf.getBooleanOrDefault("rebel.ide.rebel_base_xml_backup", true)) {
      RebelConfBackupUtil.backupToRebelBase(backupHash(), getPath().toFile());
    } else {
      Path moduleFileDir = ModuleUtil.getFirstModuleRoot(module);
      if (moduleFileDir != null) {
        RebelConfBackupUtil.backupToProject(moduleFileDir.toFile(), getPath().toFile(), RebelConfBackupUtil.Product.INTELLIJ);
      }
    }

    // Deletion is queued on the UI thread, so the file may still exist when this method returns.
    deleteXmlFile(currentXMLFileHolder.getXmlFile());
  }

  public boolean restoreFromBackup(String invariantToken) {
    boolean rebelBaseBackup = RebelConf.getBooleanOrDefault("rebel.ide.rebel_base_xml_backup", true);
    boolean restoreSuccess = false;
    if (rebelBaseBackup)
      restoreSuccess = RebelConfBackupUtil.restoreFromRebelBase(backupHash(), getPath().toFile(), invariantToken);

    // Falls back to the project backup when rebel-base backup is off or its restore failed. An
    // unrecognised file type leaves the earlier result, and a missing module root gives false.
    if (!rebelBaseBackup || !restoreSuccess) {
      Path moduleDir = ModuleUtil.getFirstModuleRoot(module);
      RebelConfBackupUtil.Xml type = RebelConfBackupUtil.Xml.ofFile(getPath().toFile());
      // The project restore takes the target folder, not the file path.
      File xmlDestination = getPath().getParent().toFile();
      if (type != null)
        restoreSuccess = moduleDir != null && RebelConfBackupUtil.restoreFromProject(moduleDir.toFile(), xmlDestination, type, RebelConfBackupUtil.Product.INTELLIJ, invariantToken);
    }
    return restoreSuccess;
  }

  private void deleteXmlFile(XMLFile file) {
    Application app = ApplicationManager.getApplication();
    // VFS changes need a write action on the UI thread; executeCommand also registers the delete
    // with the project's undo support without asking for confirmation.
    app.invokeLater(() -> app.runWriteAction(() ->
        {
          CommandProcessor instance = CommandProcessor.getInstance();
          Project project = module.getProject();
          instance.executeCommand(
              project,
              file::delete,
              null,
              null,
              UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION);
        }
    ), ModalityState.defaultModalityState());
  }

  @NotNull
  private Path ensureLocation(@NotNull Path xmlRoot) {
    // For example, folder /proj/res and filename rebel-remote.xml give /proj/res/rebel-remote.xml.
    return xmlRoot.resolve(getFilename());
  }

  @NotNull
  public static Path createTempFolder(Module module) {
    Path tempDir;
    try {
      // The directory goes under JRebel's configured temp directory with prefix "rebel-" plus the
      // module name. A test file is also created and deleted in the JVM default temp directory,
      // and any IOException here becomes an IllegalStateException.
      tempDir = Files.createTempDirectory(JRebelConfiguration.getDefault().getTempDirectory().toPath(), "rebel-" + module.getName());
      Path testFile = Files.createTempFile("test", "");
      Files.delete(testFile);
    }
    catch (IOException e) {
      throw new IllegalStateException("Unable to create temp directory under " + JRebelConfiguration.getDefault().getTempDirectory(), e);
    }
    return tempDir;
  }

  public S refresh() {
    XMLFile currentXMLFile = currentXMLFileHolder.getXmlFile();
    // Refreshing first lets a file just created on disk resolve to a VirtualFile; listeners are
    // notified only when one exists.
    currentXMLFile.refresh();

    VirtualFile xmlFile = currentXMLFile.getVirtualFile();
    if (xmlFile != null) {
      RebelXmlChangeManager.getInstance(module.getProject()).notifyModification(module, xmlFile);
    }
    // The unchecked cast holds because each subclass names itself as S, as RemoteXML does.
    return (S) this;
  }

  public XMLFileTask<InputStream> getContent() {
    XMLFile currentXMLFile = currentXMLFileHolder.getXmlFile();
    // Captures the current XMLFile, so the task reads this location even after a later move; the
    // stream is null when no valid VirtualFile exists.
    return currentXMLFile::getInputStream;
  }

  public abstract ConfigurationSource getConfigurationSource();

  public boolean exists() {
    return currentXMLFileHolder.getXmlFile().exists();
  }

  public boolean existsInCache(TimeAmount cacheTime) {
    return existsValueCache.get(cacheTime);
  }

  /** Drops the cached answer, so a file written or deleted just now is seen at once. */
  public boolean existsInCacheRefresh() {
    existsValueCache.refresh();
    return existsValueCache.get();
  }

  public void openFile() {
    // Runs synchronously inside a write action; refresh resolves the VirtualFile before opening,
    // and any exception is logged rather than thrown.
    ApplicationManager.getApplication().runWriteAction(() -> {
      try {
        XMLFile xmlFile = currentXMLFileHolder.getXmlFile();
        xmlFile.refresh();
        FileEditorManager.getInstance(module.getProject()).openFile(xmlFile.getVirtualFile(), true);
      }
      catch (Exception e) {
        log.error(e);
      }
    });
  }

  public XMLFileTask<Boolean> copyTo(VirtualFile targetDir) {
    XMLFile currentXMLFile = currentXMLFileHolder.getXmlFile();
    // Like getContent, this binds to the XMLFile current at call time.
    return () -> currentXMLFile.copy(targetDir);
  }

  public String locationInfo() {
    return currentXMLFileHolder.location.toString();
  }

  /**
   * Lets callers run file work later through a lambda that may throw IOException.
   */
  public interface XMLFileTask<T> {
    T run() throws IOException;
  }

  private static class XMLFile {
    private final Path location;
    private final ReadWriteLock lock = new ReentrantReadWriteLock();
    /**
     * Looked up in the constructor without a VFS refresh; refresh may replace it later.
     */
    private VirtualFile virtualFile;

    private XMLFile(Path location) {
      this.location = location;
      virtualFile = VfsUtil.findFileByIoFile(location.toFile(), false);
    }

    private VirtualFile getVirtualFile() {
      return virtualFile;
    }

    private void refresh() {
      // A valid handle gets a synchronous, non-recursive refresh; otherwise the file is looked up
      // again with a refresh so one created on disk after construction can be found.
      if (virtualFile != null && virtualFile.isValid()) {
        virtualFile.refresh(false, false);
      } else {
        virtualFile = VfsUtil.findFileByIoFile(location.toFile(), true);
      }
    }

    private boolean exists() {
      Lock lock = this.lock.readLock();
      lock.lock();
      try {
        // Re-resolving first keeps a stale or missing handle from reporting a file on disk as
        // absent.
        if (virtualFile == null || !virtualFile.isValid()) {
          refresh();
        }

        return virtualFile != null && virtualFile.exists();
      } finally {
        lock.unlock();
      }
    }

    private InputStream getInputStream() throws IOException {
      Lock lock = this.lock.readLock();
      lock.lock();
      try {
        if (virtualFile == null || !virtualFile.isValid()) {
          // Returns null rather than throwing, so callers must handle a missing file.
          return null;
        }
        return virtualFile.getInputStream();
      } finally {
        lock.unlock();
      }
    }

    private void delete() {
      // The write lock keeps readers out during the delete. The VFS delete is preferred; a plain
      // disk delete is used when there is no valid handle or the VFS delete throws, and its
      // IOException is ignored.
      Lock lock = this.lock.writeLock();
      lock.lock();
      try {
        if (virtualFile != null && virtualFile.isValid()) {
          virtualFile.delete(DELETE_REQUESTOR);
        } else {
          log.warn("Virtual file doesn't exist: {}", location);
          try {
            Files.deleteIfExists(location);
          } catch (IOException e) {
            // ignore
          }
        }
      } catch (Exception e) {
        log.warn("Unable to delete file: {}", location, e);
        try {
          Files.deleteIfExists(location);
        } catch (IOException e2) {
          // ignore
        }
      } finally {
        lock.unlock();
      }
    }

    private boolean copy(VirtualFile targetDir) throws IOException {
      Lock lock = this.lock.readLock();
      lock.lock();
      try {
        if (virtualFile == null || !virtualFile.isValid()) {
          log.info("No XML file to copy");
          return false;
        }
        VirtualFile folder = virtualFile.getParent();
        // Copying into its own folder is skipped; true means a copy was made.
        if (folder.equals(targetDir)) {
          log.info("XML files not moved because target folder is the same {}", targetDir);
          return false;
        } else {
          log.info("Copy XML file from {} to {}", folder, targetDir);
          VfsUtil.copy(this, virtualFile, targetDir);
          return true;
        }
      } finally {
        lock.unlock();
      }
    }
  }

  private static class LazyXMLFileInitializer {
    /**
     * Volatile so the unlocked check in getXmlFile sees xmlFile, which is assigned before the flag
     * turns true.
     */
    private volatile boolean initialized = false;
    private final Path location;
    private XMLFile xmlFile;

    private LazyXMLFileInitializer(Path location) {
      this.location = location;
    }

    private synchronized void initializeXMLFile() {
      if (initialized) {
        return;
      }
      xmlFile = new XMLFile(location);
      initialized = true;
    }

    @SuppressWarnings("NullableProblems")
    @NotNull
    public XMLFile getXmlFile() {
      // Fast path without locking; initializeXMLFile checks the flag again under the monitor, so
      // only one XMLFile is created per holder.
      if (!initialized) {
        initializeXMLFile();
      }
      return xmlFile;
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + " for Module '" + module.getName() + "'" +
           ", xml dir '" + currentXMLFileHolder.location + "'";
  }
}
