/*
 * IntelliJ application component that, on 64-bit Unix-like systems, overwrites the plugin's
 * lib/libjnotify.so with lib/linux64/libjnotify.so. Before overwriting, it copies the original to
 * linux64/libjnotify.so.bkup. initComponent resolves the paths and attempts the patch, and
 * JNotifyFileListener.create asks again before each new listener. The backup file marks the patch
 * as done across restarts, and alreadyPatched marks it within the session.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.PluginManager;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.util.io.FileUtil;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Simple workaround for linux64 systems
 * Copies x64 version of libjnotify.so over x32 in JRebel's plugin lib directory)
 */
public class Linux64Patcher implements ApplicationComponent {
  private static Log log = LoggerManager.getInstance().getLogger("Remoting").personalize(Linux64Patcher.class.getSimpleName());

  /**
   * All five paths are assigned only in initComponent.
   */
  private File libDir;
  /**
   * path to shiped lib for 64 linux systems
   */
  private File linux64Dir;
  /**
   * path to the backup copy of the x32 'libjnotify.so' file
   */
  private File backupFile;
  /**
   * path to x32 version of libjnotify.so
   */
  private File file32;
  /**
   * path to x64 version of libjnotify.so
   */
  private File file64;

  private static final String EXPLANATION = "\n\nThis message was displayed because 64-bit Linux requires local patching of JRebel bundled JNotify files.";
  /**
   * Set only after both copies succeed. Volatile because needsPatching reads it without a lock.
   */
  private volatile boolean alreadyPatched = false;

  /**
   * Patched state is inferred from the backup file alone.
   */
  public boolean isPatched() {
    return backupFile != null && backupFile.exists();
  }

  /**
   * Checks in order: already patched this session returns false; the property
   * rebel.intellij.patch64linux set to "true" forces true on any OS; "false" forbids patching.
   * Otherwise it needs a 64-bit arch, a Unix-like OS name, no backup file and an existing linux64
   * directory. For example, os.arch "amd64" with os.name "Linux" patches when the directory
   * exists. Exceptions in the later checks yield false.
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
      } else {
        if (backupFile.exists()) {
          log.debug("not patching because backupFile exists");
          return false;
        } else if (linux64Dir.exists()) {
          return true;
        } else {
          log.debug("not patching because linux64Dir !exists");
          return false;
        }
      }
    } catch (Exception e) {
      log.debug("not patching because:");
      log.debug(e);
      return false;
    }
  }

  /**
   * Re-checks under both the instance monitor and the libDir monitor, so concurrent callers copy
   * at most once.
   */
  public synchronized void startPatching() {
    synchronized (libDir) {
      if (needsPatching()) {
        doPatchWriteSafe();
      }
    }
  }

  private void doPatchWriteSafe() {
    // File writes run inside an IntelliJ write action.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        doPatch();
      }
    });
  }

  private void doPatch() {
    synchronized (libDir) {
      log.debug("starting patching.");
      try {
        // The original library is backed up before it is overwritten. If either copy fails, an
        // error dialog is shown and alreadyPatched stays false.
        FileUtil.copy(file32, backupFile);

        FileUtil.copy(file64, file32);

        alreadyPatched = true;
      } catch (Exception e) {
        log.debug(e);
        showErrorDialog(e);
      }
    }
  }

  private void showSuccessDialog(String resp) {
    JOptionPane.showMessageDialog(new JFrame(), resp + EXPLANATION, "JRebel", JOptionPane.INFORMATION_MESSAGE);
  }

  private void showErrorDialog(Exception e) {
    JOptionPane.showMessageDialog(new JFrame(), e.getMessage() + EXPLANATION, "JRebel", JOptionPane.WARNING_MESSAGE);
  }

  private static boolean isUnix() {
    String osName = System.getProperty("os.name").toLowerCase();
    return (osName.indexOf("nix") >= 0 || osName.indexOf("nux") >= 0 || osName.indexOf("aix") > 0);
  }

  private boolean is64bit() {
    return System.getProperty("os.arch").contains("64");
  }

  public void initComponent() {
    // The plugin root comes from the descriptor registered under the id "JRebelPlugin". Failures
    // inside the try block are swallowed, leaving the library unpatched.
    IdeaPluginDescriptor descriptor = PluginManager.getPlugin(PluginId.getId("JRebelPlugin"));
    File pluginRoot = descriptor.getPath();

    try {
      libDir = new File(pluginRoot, "lib");
      linux64Dir = new File(libDir, "linux64");
      file64 = new File(linux64Dir, "libjnotify.so");
      file32 = new File(libDir, "libjnotify.so");
      backupFile = new File(linux64Dir, "libjnotify.so.bkup");
      startPatching();
    } catch (Exception ignore) {
    }
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return Linux64Patcher.class.getName();
  }
}
