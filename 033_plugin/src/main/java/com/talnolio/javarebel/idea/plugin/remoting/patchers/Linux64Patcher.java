/*
 * Runs at application start to swap the plugin's bundled lib/libjnotify.so for the copy in
 * lib/linux64 on 64-bit Unix-like systems. initComponent builds the four file paths from the
 * plugin's install folder and then calls startPatching. needsPatching decides whether to patch
 * using, in order, the alreadyPatched flag, the rebel.intellij.patch64linux property, the OS and
 * architecture, and whether the backup and linux64 folder exist. doPatch runs inside a write
 * action, backs up the original, and then overwrites it. The backup file acts as a marker, so
 * later starts skip patching once a patch has been applied.
 */
package com.talnolio.javarebel.idea.plugin.remoting.patchers;

import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.util.io.FileUtil;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.UiUtil;
import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class Linux64Patcher implements ApplicationComponent {

  private static Log log = Log.getInstance(Linux64Patcher.class.getSimpleName());
  private File linux64Dir;
  private File backupFile;
  private File file32;
  private File file64;
  private static final String EXPLANATION = "\n\nThis message was displayed because 64-bit Linux requires local patching of JRebel bundled JNotify files.";
  /**
   * Set only after both copies succeed, so later checks in the same session say no. It is volatile
   * because needsPatching reads it without a lock.
   */
  private volatile boolean alreadyPatched = false;
  
  public boolean needsPatching() {
    // A value of "true" or "false", in any case, overrides detection, and any other value falls
    // through to it. The alreadyPatched check still comes first.
    String flag = JRebelConfiguration.getDefault().getCustomProperty("rebel.intellij.patch64linux");
    if (alreadyPatched) return false;
    if (Boolean.TRUE.toString().equalsIgnoreCase(flag)) {
      log.debug("needs patching because of rebel.intellij.patch64linux=true");
      return true;
    }
    // Any exception while checking, such as one from paths that were never set, is logged and
    // treated as no patching needed.
    try {
      if (Boolean.FALSE.toString().equalsIgnoreCase(flag)) {
        log.debug("does not need patching because of rebel.intellij.patch64linux=false");
        return false;
      }
      if (is64bit() && isUnix()) {
        // A backup left by an earlier patch means the swap is already done.
        if (backupFile.exists()) {
          log.debug("not patching because backupFile exists");
          return false;
        }
        if (linux64Dir.exists()) {
          return true;
        } else {
          log.debug("not patching because linux64Dir !exists");
          return false;
        }
      } else {
        log.debug("not patching because is x64: " + is64bit() + " & is Linux: " + isUnix());
        return false;
      }
    } catch (Exception e) {
      log.debug("not patching because:");
      log.debug(e);
      return false;
    }
  }

  /**
   * Synchronized so that two callers cannot both pass the check and copy the files at the same
   * time.
   */
  public synchronized void startPatching() {
    if (needsPatching()){
      doPatchWriteSafe();
    }
  }

  private void doPatchWriteSafe() {
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        doPatch();
      }
    });
  }

  private synchronized void doPatch() {
    log.debug("starting patching.");
    try {
      // The original is backed up before it is overwritten. If the backup copy fails, the
      // overwrite is skipped and the flag stays false.
      FileUtil.copy(file32, backupFile);
      FileUtil.copy(file64, file32);
      alreadyPatched = true;
    } catch (Exception e) {
      log.debug(e);
      showErrorDialog(e);
    }
  }

  private void showErrorDialog(Exception e) {
    // The dialog text is the exception message followed by EXPLANATION.
    UiUtil.msg(UiUtil.MsgType.WARN, "JRebel", e.getMessage() + EXPLANATION);
  }

  private static boolean isUnix() {
    String OS = System.getProperty("os.name").toLowerCase();
    // The name is matched on substrings, so "Linux" lowercased matches "nux", while "Mac OS X"
    // matches none.
    return (OS.contains("nix") || OS.contains("nux") || OS.contains("aix"));
  }

  private boolean is64bit() {
    String OS = System.getProperty("os.arch");
    // Both "amd64" and "x86_64" match, but "x86" does not.
    return OS.contains("64");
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
        // Any exception from setup or patching is dropped here, so component start-up carries on.
        startPatching();
      } catch (Exception ignore) {
      }
    } else
    log.error("Cannot run Linux64Patcher - PluginManager.getPlugin() returned null");
  }

  public void disposeComponent() {
  }

  @NotNull
  public String getComponentName() {
    return Linux64Patcher.class.getName();
  }
}
