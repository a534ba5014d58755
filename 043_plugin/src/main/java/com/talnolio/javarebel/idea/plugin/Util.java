/*
 * Static helpers for the JRebel user-home directory, null-tolerant equality and finding the IDE
 * window frame.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.WindowManager;

import java.io.File;

import javax.swing.JFrame;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;

public class Util {

  /**
   * mkdir creates only the final path element; the directory is returned either way.
   */
  public static File ensureJRebelPropertiesDir() {
    File rebelUserDir = JRebelCommon.getUserHomeDir();
    if (!rebelUserDir.exists()) {
      rebelUserDir.mkdir();
    }
    return rebelUserDir;
  }

  public static boolean equals(Object first, Object second) {
    return first == second || (first != null && first.equals(second));
  }
  
  public static JFrame findVisibleFrame(){
    return findVisibleFrame(null);
  }
  
  /**
   * A null project, as passed by the no-argument overload, falls back to any visible frame.
   */
  public synchronized static JFrame findVisibleFrame(Project project) {
    if (project != null) {
      return WindowManager.getInstance().getFrame(project);
    }
    return WindowManager.getInstance().findVisibleFrame();
  }
}
