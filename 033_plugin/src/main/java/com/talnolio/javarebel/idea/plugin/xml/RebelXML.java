/*
 * Handles one module's rebel.xml. It keeps a single instance per module, generates the file,
 * deletes it (asking first if it looks hand-edited) and reads the class path directories it lists.
 * Instances sit in a static identity map that getInstance fills lazily and that empties an entry
 * when its module is disposed. Generation is passed to RebelXmlUtils, after which listeners get a
 * creation event.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.common.xml.XmlUtil;

public class RebelXML extends XMLEntity {

  private static Log log = Log.getInstance("rebel.xml");

  /**
   * Keys are compared by reference, not equals. Access is guarded by the RebelXML class lock.
   */
  private static IdentityHashMap<Module, RebelXML> map = new IdentityHashMap<Module, RebelXML>();

  private Module module;

  public static synchronized RebelXML getInstance(Module module) {
    RebelXML instance = map.get(module);
    if (instance == null) {
      instance = new RebelXML(module);
      map.put(module, instance);
      final Module key = module;
      // Ties removal of the map entry to the module's lifetime. The callback takes the same class
      // lock as getInstance.
      Disposer.register(module, new Disposable() {
        public void dispose() {
          synchronized (RebelXML.class) {
            map.remove(key);
          }
        }
      });
    }
    return instance;
  }

  @Override
  public Log log() {
    return log;
  }

  private RebelXML(@NotNull Module module) {
    super(module, "rebel.xml");
    this.module = module;
  }

  public void conditionalDelete() {
    // Runs of whitespace are collapsed to single spaces, so formatting-only differences don't
    // count as edits. For example, "<a>\n  <b/>" becomes "<a> <b/>".
    String gen = RebelXmlUtils.generateRebelXmlContents(module).replaceAll("\\s+", " ");
    String real = RebelXmlUtils.getRebelXmlContents(this).replaceAll("\\s+", " ");
    if (!gen.equals(real)) {
      // The dialog appears only when the contents differ. Any answer other than OK keeps the file.
      if (UiUtil.msg(UiUtil.MsgType.WARN, "Delete rebel.xml?",
                  "The rebel.xml configuration file may have been manually modified, are you sure you want to delete it?", 1,
                  new UiUtil.MsgButton[]{UiUtil.MsgButton.OK, UiUtil.MsgButton.CANCEL})  != UiUtil.MsgButton.OK) {
        return;
      }
    }
    delete();
  }

  /**
   * @return class path folders observed by rebel.xml.
   */
  public List<VirtualFile> getObservedClassPathFromRebelXml() {
    String rebelXmlContent = RebelXmlUtils.getRebelXmlContents(this);
    // No readable contents gives an empty list.
    if (rebelXmlContent == null) {
      return Collections.emptyList();
    }

    List<VirtualFile> result = new ArrayList<VirtualFile>();
    try {
      Document document = XmlUtil.loadXml(rebelXmlContent);
      Element root = document.getDocumentElement();
      // getElementsByTagName matches descendants at any depth, not just direct children.
      NodeList classPathes = root.getElementsByTagName("classpath");
      for (int i = 0; i < classPathes.getLength(); i++) {

        Element classPath = (Element)classPathes.item(i);
        NodeList dirs = classPath.getElementsByTagName("dir");
        for (int d = 0; d < dirs.getLength(); d++) {

          String path = ((Element)dirs.item(d)).getAttribute("name");
          // In DOM, a dir with no name attribute yields an empty string, so it is skipped.
          if (path != null && !path.isEmpty()) {
            VirtualFile vfile = LocalFileSystem.getInstance().findFileByIoFile(new File(path));
            // Paths that don't resolve on the local file system are dropped. Relative paths
            // resolve against the process working directory.
            if (vfile != null) {
              result.add(vfile);
            }
          }
        }
      }
    }
    catch (Exception ex) {
      log.error("Error during extraction of class path folders from rebel.xml");
      log.error(ex);
    }
    return result;
  }

  @Override
  public void generate() {
    final File file = getFile();
    RebelXmlUtils.generate(this, module, file);
    // Listeners are told only after generation returns. The event always reports a creation, never
    // a deletion.
    notifyListeners(new XmlEvent() {
      @Override
      public File getFile() {
        return file;
      }

      @Override
      public boolean wasCreated() {
        return true;
      }

      @Override
      public boolean wasDeleted() {
        return false;
      }
    });
  }
}
