/*
 * Gives plugin code the JRebel user directory, creating it if absent. It also gives the IDE frame
 * for a project, or any visible frame when no project is given.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.io.File;

import javax.swing.JFrame;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class Util {

  public static File ensureJRebelPropertiesDir() {
    File rebelUserDir = JRebelCommon.getUserHomeDir();
    // mkdir creates only the last path element, and the File is returned whether or not creation
    // succeeded.
    if (!rebelUserDir.exists()) {
      rebelUserDir.mkdir();
    }
    return rebelUserDir;
  }

  public static JFrame findVisibleFrame() {
    return findVisibleFrame(null);
  }

  public static synchronized JFrame findVisibleFrame(Project project) {
    if (project != null) {
      return WindowManager.getInstance().getFrame(project);
    }

    return WindowManager.getInstance().findVisibleFrame();
  }

}
