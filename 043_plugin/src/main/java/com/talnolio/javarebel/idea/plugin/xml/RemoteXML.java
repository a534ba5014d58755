/*
 * Creates the remote-access XML file for a module on request and keeps one cached instance per
 * module. getInstance hands out that instance. generate resolves the target file through the base
 * class's shared per-module location, then keeps an existing file, restores a backed-up copy, or
 * writes a fresh file inside an IDE write action.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.IdentityHashMap;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.RebelConfBackupUtil;
import org.zeroturnaround.jrebel.ide.common.utils.SystemUtils;

public class RemoteXML extends XMLEntity {

  private static final Log log = Log.getInstance(RemoteXML.class);

  /**
   * One instance per module, matched by identity rather than equals(); an entry is removed when
   * its module is disposed.
   */
  private static IdentityHashMap<Module, RemoteXML> map = new IdentityHashMap<Module, RemoteXML>();

  private Module module;

  /**
   * Synchronized on the class so that two callers for one module cannot create two instances. The
   * dispose callback takes the same lock before it removes the entry.
   */
  public synchronized static RemoteXML getInstance(Module module) {
    RemoteXML instance = map.get(module);
    if (instance == null) {
      instance = new RemoteXML(module);
      map.put(module, instance);
      final Module key = module;
      Disposer.register(module, new Disposable() {
        public void dispose() {
          synchronized (RemoteXML.class) {
            map.remove(key);
          }
        }
      });
    }
    return instance;
  }

  private RemoteXML(@NotNull Module module) {
    super(module, "rebel-remote.xml");
    this.module = module;
  }

  public void enableRemoting() {
    generate();
  }

  public void generate() {
    // Returns silently when the module has no known XML folder, so this class never writes to the
    // base class's fallback path under the project base directory or a temp file.
    if (getXMLFolder(module) == null) return;

    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet == null) {
      PopupManager.getInstance().create(module.getProject()).setText("Please configure remote server from the JRebel facet.").execute();
      return;
    }

    // First look for a backup for this xml file
    File moduleDir = new File(module.getModuleFilePath()).getParentFile();
    File file = getFile();

    // An existing file is never overwritten, so user edits survive repeated calls.
    if (file.exists()) {
      log.debug("Will not re-generate rebel-remote.xml, as it already exists");
      return;
    }

    // A backup taken by the base class's delete() is used before a fresh file; when restore
    // reports success, nothing else is written.
    if (RebelConfBackupUtil.restore(moduleDir, file.getParentFile(), RebelConfBackupUtil.Xml.REBEL_REMOTE_XML, RebelConfBackupUtil.Product.INTELLIJ)) {
      return;
    }

    final RebelRemoteEditor editor = new RebelRemoteEditor(SystemUtils.ensurePathAndURLSafeName(module.getName()));

    write(editor, file);
  }

  private void write(final RebelRemoteEditor editor, final File remotingFile) {
    // Writes to disk inside the IDE's write action. Any exception is reported with the target path
    // instead of being thrown to the caller.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        try {
          editor.generateXml(new BufferedOutputStream(new FileOutputStream(remotingFile)), true);
          if (!remotingFile.isFile()) {
            RebelXmlUtils.handleError("rebel-remote.xml generation failed.");
          }
          // Refreshes the virtual file system so the IDE sees the new file.
          LocalFileSystem.getInstance().refreshAndFindFileByIoFile(remotingFile);
        } catch (Exception e) {
          RebelXmlUtils.handleError("rebel-remote.xml generation failed at path " + remotingFile.getAbsolutePath() + ". Maybe this path is already occupied or without write permission?", e);
        }
      }
    });
  }
}
