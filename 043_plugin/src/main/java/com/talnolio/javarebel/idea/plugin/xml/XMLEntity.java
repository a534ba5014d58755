/*
 * Gives each module-bound XML configuration file a resolved path on disk, shared location
 * handling, cached existence checks and backup-before-delete. All entities of one module share one
 * XMLLocation, which is kept in a static identity map and dropped when the module is disposed. The
 * location decides the folder and notifies every entity registered on it, and each entity then
 * recomputes its own file. Subclasses supply generate(), and refresh() re-resolves the folder,
 * which moves every entity's file for that module.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.settings.misc.ValueCache;

import java.io.File;
import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.LinkedList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;

public abstract class XMLEntity {
  private static final Log log = Log.getInstance(XMLEntity.class);

  private static final IdentityHashMap<Module, XMLLocation> map = new IdentityHashMap<Module, XMLLocation>();

  private final XMLLocation location;
  private final String filename;
  private File file;
  private Module module;

  private ValueCache<Boolean> existsValueCache;
  private final Object deleteLock = new Object();

  /** Need to be implemented by the appropriate XML files. */
  public abstract void generate();
  public void generate(boolean xmlRefreshLocation) {
    generate();
  }

  public XMLEntity(@NotNull Module module, @NotNull String filename) {
    this.module = module;
    this.filename = filename;

    // Creates the shared location the first time a module is seen. Later entities of the same
    // module reuse it and only add their own listener.
    synchronized (map) {
      XMLLocation loc = map.get(module);
      if (loc == null) {
        loc = new XMLLocation(module);
        map.put(module, loc);
        final Module key = module;
        Disposer.register(module, new Disposable() {
          public void dispose() {
            synchronized (map) {
              map.remove(key);
            }
          }
        });
      }
      location = loc;

      addListener();
      // The location's first ensureFolder ran before this listener existed, so the path is
      // resolved here directly.
      ensureFile();

      // Caches getFile().exists(). Because pullValue reads the current file, a path change made by
      // a listener is seen on the next pull.
      existsValueCache = new ValueCache<Boolean>(TimeAmount.seconds(1)) {
        public Boolean pullValue() {
          return getFile().exists();
        }
      };
    }
  }

  private void addListener() {
    location.listeners.add(new ChangeListener() {
      public void onChange() {
        ensureFile();
      }
    });
  }

  public boolean existsInCache(TimeAmount cacheTime){
    // Reads under deleteLock so that an existence check cannot run in the middle of delete's
    // removal and cache refresh.
    synchronized (deleteLock){
      return existsValueCache.get(cacheTime);
    }
  }
  public boolean existsInCacheRefresh(){
    synchronized (deleteLock){
      existsValueCache.refresh();
      return existsValueCache.get();
    }
  }
  public File getFile() {
    synchronized (location) {
      return file;
    }
  }

  /** Saves pending editor changes, backs up the XML file and then deletes it. */
  public void delete() {
    // The order matters: pending editor text is saved first, then the saved file is backed up, and
    // only then is it removed. A later generate can therefore restore the user's content.
    saveChangesToDisk();
    File moduleDir = new File(module.getModuleFilePath()).getParentFile();
    RebelConfBackupUtil.backup(moduleDir, getFile(), RebelConfBackupUtil.Product.INTELLIJ);

    synchronized (location) {
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          synchronized (deleteLock) {
            try {
              VirtualFile vfile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(getFile());
              vfile.delete(XMLEntity.this);
            } catch (Exception e) {
              // If finding or deleting the virtual file throws, the file is removed through
              // java.io instead.
              if (file.exists()) {
                file.delete();
              }
            }
            // Refreshes the cached existence so callers see the deletion at once.
            existsValueCache.refresh();
          }
        }
      });
    }
  }

  private void saveChangesToDisk() {
    // Saves only a file that the IDE finds and that has a document; otherwise nothing happens.
    VirtualFile virtualFile = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(getFile());
    if (virtualFile != null) {
      FileDocumentManager fileDocumentManager = FileDocumentManager.getInstance();
      Document document = fileDocumentManager.getDocument(virtualFile);
      if (document != null) {
        fileDocumentManager.saveDocument(document);
      }
    }
  }

  private void ensureFile() {
    // Picks the path in falling order: the location's folder, then the project base directory,
    // then a new temp file in the configured temp directory. The last two choices log a warning.
    synchronized (location) {
      if (location.getFolder() != null) {
        file = new File(location.getFolder(), this.filename);
        return;
      }
      VirtualFile baseDir = module.getProject().getBaseDir();
      log.debug("Basedir = {}", baseDir);
      if (baseDir != null) {
        file = new File(VfsUtil.virtualToIoFile(baseDir), this.filename);
        warnXmlLocationIssue();
        return;
      }

      try {
        // createTempFile adds generated characters to the name, so each call that reaches this
        // line makes a different file.
        file = File.createTempFile(this.filename, "", JRebelConfiguration.getDefault().getTempDirectory());
        warnXmlLocationIssue();
      } catch (IOException e) {
        // On failure, file keeps its previous value, which is null if no path was ever resolved.
        log.warn(e);
      }
    }
  }

  private void warnXmlLocationIssue() {
    log.warn("The expected location to put {} was not found, will create one here {}. ", filename, file.getAbsolutePath());
    log.warn("This situation may come up if your project has not fully finished importing / initialising / its first build. ");
    log.warn("If you believe this to be in error, simply wait until the process is finished, and re-generate {}. ", filename);
  }

  /**
   * Recomputes the folder; the listeners it notifies reset the file of every entity for this
   * module.
   */
  public synchronized void refresh() {
    synchronized (location) {
      location.ensureFolder();
    }
  }

  public void openFile() {
    try {
      ensureFile();
      VirtualFile file = LocalFileSystem.getInstance().refreshAndFindFileByIoFile(getFile());
      FileEditorManager.getInstance(module.getProject()).openFile(file, true);
    } catch (Exception e) {
      log.error(e);
    }
  }

  @Nullable
  public static File getXMLFolder(@NotNull Module m) {
    synchronized (map) {
      XMLLocation loc = map.get(m);
      if (loc == null) {
        return null;
      } else {
        return loc.getFolder();
      }
    }
  }

  private interface ChangeListener {
    void onChange();
  }

  private class XMLLocation {

    private LinkedList<ChangeListener> listeners;

    private File folder;
    private Module module;

    private XMLLocation(@NotNull Module module) {
      this.listeners = new LinkedList<ChangeListener>();

      this.module = module;
      ensureFolder();
    }

    @NotNull
    public Module getModule() {
      return module;
    }


    /**
     * Starts from the default XML root and replaces it with the facet's own directory only when
     * manual XML is on and a directory is set. Listeners are then told to update.
     */
    private synchronized void ensureFolder() {
      this.folder = RebelXmlUtils.getAppropriateXMLRoot(getModule());
      JRebelFacet facet = JRebelFacet.getInstance(getModule());
      if (facet != null) {
        if (facet.getConfiguration().isManualXML()) {
          String dir = facet.getConfiguration().getXmlDir();
          if (dir != null) {
            this.folder = new File(dir);
          }
        }
      }
      notifyListeners();
    }

    public synchronized File getFolder() {
      return folder;
    }

    private synchronized void notifyListeners() {
      for (ChangeListener listener : listeners) {
        listener.onChange();
      }
    }
  }
}
