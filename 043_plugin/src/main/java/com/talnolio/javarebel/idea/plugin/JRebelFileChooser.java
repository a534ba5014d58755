package com.talnolio.javarebel.idea.plugin;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.PathChooserDialog;
import com.intellij.openapi.fileChooser.ex.FileChooserDialogImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Consumer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Shows an IntelliJ path chooser whose single chosen path is written into a text field.
 */
public class JRebelFileChooser {

  public static final Log log = Log.getInstance(JRebelFileChooser.class);

  /**
   * Activates a file chooser for the given descriptor. The file chooser fills
   * the field JTextField with the selected file, and triggers the onSuccess
   * action (if not null).
   *
   * @param descriptor
   * @param field
   * @param onSuccess
   * @param parent
   * @param toSelect file (or dir) to preselect
   * @throws IllegalArgumentException if descriptor is multiple file chooser
   */
  public static void chooseFile(@NotNull final FileChooserDescriptor descriptor,
                                @NotNull final JTextField field,
                                @Nullable final ActionListener onSuccess,
                                @Nullable final Component parent,
                                @Nullable final VirtualFile toSelect) {
    // Passes no fallback and no project. An empty selection therefore leaves the field text
    // unchanged.
    chooseFile(descriptor, field, null, onSuccess, parent, null, toSelect);
  }

  /**
   * Activates a file chooser for the given descriptor. The file chooser fills
   * the field JTextField with the selected file, and triggers the onSuccess
   * action (if not null)
   *
   * @param descriptor
   * @param field
   * @param fallBack text to set when no file is chosen
   * @param onSuccess
   * @param parent
   * @param project
   * @param toSelect file (or dir) to preselect
   * @throws IllegalArgumentException if descriptor is multiple file chooser
   */
  public static void chooseFile(@NotNull
                                final FileChooserDescriptor descriptor, @NotNull
                                final JTextField field, @Nullable
                                final String fallBack, @Nullable
                                final ActionListener onSuccess, @Nullable
                                final Component parent, @Nullable
                                final Project project, @Nullable
                                final VirtualFile toSelect) {
    // Only the first chosen file is ever used, so multi-select descriptors are rejected before any
    // dialog opens.
    if (descriptor.isChooseMultiple()) {
      throw new IllegalArgumentException("This filechooser does not allow to choose multiple files");
    }

    final Consumer<List<VirtualFile>> consumer = new Consumer<List<VirtualFile>>() {

      public void consume(List<VirtualFile> files) {
        log.debug("Consuming " + files);
        // The field text is set before onSuccess runs, so the listener sees the new path. Its
        // ActionEvent source is the field. onSuccess fires only when at least one file was chosen.
        if (!files.isEmpty()) {
          field.setText(files.get(0).getCanonicalPath());
          if (onSuccess != null) {
            log.debug("Calling actionListener");
            onSuccess.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, null));
          }
        } else {
          // With an empty selection and no fallback, the field keeps its current text.
          if (fallBack != null) {
            log.debug("set fallback: '" + fallBack + "'");
            field.setText(fallBack);
          }
        }
      }
    };
    invokeDialog(descriptor, project, parent, toSelect, consumer);
  }

  /**
   * Responsible for calling correct PathChooserDialog method.
   *
   * @param descriptor - the descriptor for the file(s) to act on
   * @param project    - The corresponding project
   * @param parent     - The parent component for the dialog
   * @param toSelect   - Virtual file to select/preselect
   * @param callback   - The callback that operates on the chosen file(s).
   */
  private static void invokeDialog(@NotNull
                                   final FileChooserDescriptor descriptor, @Nullable
                                   final Project project, @Nullable
                                   final Component parent, @Nullable
                                   final VirtualFile toSelect, @NotNull
                                   final Consumer<List<VirtualFile>> callback) {
    log.debug("Parent component " + parent);
    // The guessed project is only logged. The dialog still receives the given project, which may
    // be null.
    if (project == null && parent != null && parent instanceof JComponent) {
      log.debug("Detected Project: " + ProjectUtil.guessCurrentProject((JComponent) parent));
    }
    final PathChooserDialog chooser;
    // With a parent the dialog is tied to that component. Otherwise only the project (possibly
    // null) is passed.
    if (parent != null) {
      log.debug("new FileChooserDialogImpl(descriptor, parent, project); selected");
      chooser = new FileChooserDialogImpl(descriptor, parent, project);
    } else {
      log.debug("new FileChooserDialogImpl(descriptor, project); selected");
      chooser = new FileChooserDialogImpl(descriptor, project);
    }
    chooser.choose(toSelect, callback);
  }
}
