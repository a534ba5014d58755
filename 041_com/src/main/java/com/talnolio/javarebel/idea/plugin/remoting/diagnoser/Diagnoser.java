/*
 * Produces a diagnostics report for a project, saves it as a text file and opens it in the
 * desktop's default application. If that fails, the report goes to the IDE log instead. One lazily
 * created instance is shared through getInstance. It holds no per-project state, so each diagnose
 * call stands alone.
 */
package com.talnolio.javarebel.idea.plugin.remoting.diagnoser;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.ProjectState;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

public class Diagnoser {

  private static Diagnoser diagnostics;

  public static Diagnoser getInstance() {
    if (diagnostics == null) {
      diagnostics = new Diagnoser();
    }
    return diagnostics;
  }

  public void diagnose(Project project) {
    ProjectState state = ProjectState.getInstance(project);
    Diagnose diagnose = new Diagnose(project, state);

    final File saveFile = getFile(project);

    try {
      // If saving fails or the desktop cannot open files, the report goes to standard output and
      // the IDE log instead, and the popup says so.
      saveFile(diagnose, saveFile);

      if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
        throw new IOException("Desktop not supported");
      } else {
        Desktop.getDesktop().open(saveFile);
        PopupManager.getInstance().create(project).setText("Diagnose data: " + saveFile.getAbsolutePath()).execute();
      }
    } catch (IOException e) {
      RebelLog.error(e);
      System.out.println(diagnose);
      RebelLog.info(diagnose.toString());
      PopupManager.getInstance().create(project).setText("Diagnose data written to IDEA log").execute();
    }
  }

  private void saveFile(Diagnose diagnose, File saveFile) throws IOException {
    OutputStream out = null;
    try {
      out = new FileOutputStream(saveFile);
      IOUtils.write(diagnose.toString(), out);
    } catch (IOException e) {
      if (out != null) {
        out.close();
      }
      throw(e);
    }
    finally {
      if (out != null) {
        out.close();
      }
    }
  }

  public File getFile(Project project) {
    File folder = new File(Util.findJRebelPropertiesDir(), "diagnostics");

    // If the folder cannot be created, the later FileOutputStream fails and the log fallback in
    // diagnose applies.
    folder.mkdirs();

    // The name joins the project name and the current milliseconds, as in demo-<millis>.txt, so
    // repeated runs add new files instead of overwriting earlier ones.
    return new File(folder, project.getName() + "-" + System.currentTimeMillis() + ".txt");
  }
}
