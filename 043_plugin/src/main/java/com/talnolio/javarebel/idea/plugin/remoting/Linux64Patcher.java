/*
 * On 64-bit Unix-like systems, replaces the plugin's lib/libjnotify.so with
 * lib/linux64/libjnotify.so, first saving the original as lib/linux64/libjnotify.so.bkup. On later
 * starts the existing backup marks the patch as done, and the property rebel.intellij.patch64linux
 * forces it (true) or forbids it (false). initComponent sets the file paths and tries once, and
 * JNotifyFileListener.create tries again before its registry lookup.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.util.io.FileUtil;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Linux64Patcher implements ApplicationComponent {

  private static Log log = Log.getInstance(Linux64Patcher.class.getSimpleName());
  private File linux64Dir;
  private File backupFile;
  private File file32;
  private File file64;
  private static final String EXPLANATION = "\n\nThis message was displayed because 64-bit Linux requires local patching of JRebel bundled JNotify files.";
  private volatile boolean alreadyPatched = false;

  /**
   * Checks in order: already patched this session, forced true, forced false, OS and architecture,
   * existing backup, presence of lib/linux64. For example os.arch "amd64", os.name "Linux", no
   * backup and an existing linux64 directory gives true. If initComponent never set the files, the
   * NullPointerException from backupFile is caught and the answer is false.
   */
  public boolean needsPatching() {
    String flag = JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.patch64linux");

    if (alreadyPatched) {
      return false;
    }
    if (Boolean.TRUE.toString().equalsIgnoreCase(flag)) {
      log.debug("needs patching because of rebel.intellij.patch64linux=true");
      return true;
    }
    try {
      if (Boolean.FALSE.toString().equalsIgnoreCase(flag)) {
        log.debug("does not need patching because of rebel.intellij.patch64linux=false");
        return false;
      }
      if (!is64bit() || !isUnix()) {
        log.debug("not patching because is x64: " + is64bit() + " & is Linux: " + isUnix());
        return false;
      }
      if (backupFile.exists()) {
        log.debug("not patching because backupFile exists");
        return false;
      }
      if (linux64Dir.exists()) {
        return true;
      }
      log.debug("not patching because linux64Dir !exists");
      return false;
    }
    catch (Exception e) {
      log.debug("not patching because:");
      log.debug(e);
      return false;
    }
  }

  /**
   * Synchronized and rechecked under the lock, so two concurrent callers copy at most once.
   */
  public synchronized void startPatching() {
    if (needsPatching()) {
      doPatchWriteSafe();
    }
  }

  private void doPatchWriteSafe() {

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        doPatch();
      }
    });
  }

  private synchronized void doPatch() {
    log.debug("starting patching.");
    try {
      // The backup is written before the overwrite so the original library is kept. alreadyPatched
      // is set only if both copies succeed; on failure a warning dialog shows the error plus
      // EXPLANATION and a later call may try again.
      FileUtil.copy(file32, backupFile);
      FileUtil.copy(file64, file32);
      alreadyPatched = true;
    }
    catch (Exception e) {
      log.debug(e);
      showErrorDialog(e);
    }
  }

  private void showErrorDialog(Exception e) {
    JOptionPane.showMessageDialog(
      new JFrame(),
      e.getMessage() + EXPLANATION,
      "JRebel",
      JOptionPane.WARNING_MESSAGE
    );
  }

  private static boolean isUnix() {
    String OS = System.getProperty("os.name").toLowerCase();
    // Substring test: "linux" matches through "nux", "aix" through "aix".
    return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
  }

  private boolean is64bit() {
    // For example "amd64" and "x86_64" both count as 64-bit.
    return System.getProperty("os.arch").contains("64");
  }

  public void initComponent() {
    IdeaPluginDescriptor descriptor = JRebelIdeaPlugin.pluginDescriptor();
    if (descriptor != null) {
      File pluginRoot = descriptor.getPath();

      try {
        File libDir = new File(pluginRoot, "lib");
        linux64Dir = new File(libDir, "linux64");

        file64 = new File(linux64Dir, "libjnotify.so");
        file32 = new File(libDir, "libjnotify.so");
        backupFile = new File(linux64Dir, "libjnotify.so.bkup");

        // Exceptions here are swallowed so a failed patch does not stop the component from
        // loading.
        startPatching();
      }
      catch (Exception ignore) {
      }
    }
    else {
      log.error("Cannot run Linux64Patcher - PluginManager.getPlugin() returned null");
    }

  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return Linux64Patcher.class.getName();
  }
}
