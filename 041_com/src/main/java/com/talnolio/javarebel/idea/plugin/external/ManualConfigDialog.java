/*
 * Shows a modal dialog that previews the JVM arguments needed to start a server with the JRebel
 * agent for a JRE the user picks. The constructor builds the Swing layout first, then puts the
 * running JVM's path in the JRE field and recomputes the preview whenever that field's text
 * changes. Each recompute turns the field's path into a JavaVM through getJvm, asks JRebelRunUtils
 * for the argument changes and writes them as quoted text into the read-only area. The browse
 * button opens a file chooser that starts at the current JRE.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.ui.DocumentAdapter;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.JRebelFileChooser;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;

import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.store.StringArgStore;
import org.zeroturnaround.common.jvm.JavaExeJVM;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;
import org.zeroturnaround.jrebel.client.args.RebelArgs;

public class ManualConfigDialog extends JDialog {

  /**
   * Shared by every instance; updateArgs and the browse action log their failures here instead of
   * throwing them into Swing.
   */
  private static Log log = LoggerManager.getInstance().getLogger("Intellij UI");
  /**
   * Every component field is assigned inside $$$setupUI$$$, with openManualLabel assigned in
   * createUIComponents, so none of them may be used before that call returns.
   */
  private JPanel contentPane;
  private JButton closeButton;
  private JTextPane manualConfigTextPane;
  private TextFieldWithBrowseButton jreField;
  private JTextArea argsTextArea;
  private JLabel openManualLabel;
  private JTextField addTextField;

  public ManualConfigDialog() {
    // Must run first because it creates every component the rest of the constructor configures;
    // moving a line above it gives a NullPointerException.
    $$$setupUI$$$();
    setContentPane(contentPane);
    setModal(true);
    getRootPane().setDefaultButton(closeButton);
    // A null background makes the read-only title pane take its parent's background, so it looks
    // like a label rather than an input box.
    manualConfigTextPane.setBackground(null);
    closeButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dispose();
      }
    });
    // The text is set before the document listener is attached, so this assignment does not
    // trigger updateArgs; the deferred call below produces the first preview.
    jreField.setText(WizUtil.getSystemJava().pathToJavaExe());
    jreField.addActionListener(createBrowseButtonAction());
    // Every edit, whether typed or made through the chooser's text field, recomputes the preview,
    // so the argument text follows the current path.
    jreField.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override
      protected void textChanged(DocumentEvent documentEvent) {
        updateArgs();
      }
    });
    // Queues the first preview on the Swing event thread, so it is filled only after the
    // constructor has returned and earlier queued events have run.
    updateArgsLaterToAvoidAbnormalWindowResize();
    // A fixed argument for the WebSphere row; it does not depend on the chosen JRE.
    addTextField.setText(RebelArgs.SHARECLASSES_NONE.asString(ArgFormatter.ID));
  }

  private void updateArgsLaterToAvoidAbnormalWindowResize() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        updateArgs();
      }
    });
  }

  /**
   * Rebuilds the preview from the JRE field. Every failure path clears the text area, so a preview
   * for an earlier path never stays on screen.
   */
  private void updateArgs() {
    JavaVM vm = getJvm();
    if (vm != null) {
      // A path that exists but is not a valid Java home, for example an empty folder, clears the
      // preview without computing any arguments.
      if (vm instanceof JavaHomeJVM && !((JavaHomeJVM)vm).isValid()) {
        argsTextArea.setText("");
        return;
      }
      try {
        // Starts from an empty argument string with quoted formatting, so the preview shows only
        // the arguments that the changes add.
        StringArgStore store = new StringArgStore("", ArgFormatter.QUOTED, false);
        ArgChanges changes = JRebelRunUtils.getArgChanges(vm, JRebelRunUtils.getJRebel(), null, null);
        argsTextArea.setText(store.preview(changes));
      } catch (Exception e) {
        argsTextArea.setText("");
        log.error(e);
      }

    } else {
      // getJvm returned null because the path does not exist or could not be turned into a JavaVM.
      argsTextArea.setText("");
    }
  }

  /**
   * Runs at the very start of $$$setupUI$$$ because the layout code later reads openManualLabel
   * and would fail if the hyperlink label did not exist yet.
   */
  private void createUIComponents() {
    openManualLabel = new JHyperLabel("Open the Reference Manual", "http://manuals.vendor.example/jrebel/standalone/launch-from-command-line.html");
  }

  /**
   * The chooser starts at the JRE currently in the field, or at the running JVM when getJvm finds
   * no usable path there.
   */
  private ActionListener createBrowseButtonAction() {
    return new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        JavaVM file = getJvm();
        if (file == null) {
          file = WizUtil.getSystemJava();
        }
        try {
          URL url;
          if (file instanceof JavaHomeJVM) {
            url = ((JavaHomeJVM)file).getJavaHome().toURI().toURL();
          } else {
            url = new URL("file://" + file.pathToJavaExe());
          }
          // This callback does nothing; the preview is recomputed by the document listener on the
          // text field instead.
          ActionListener onUpdate = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

            }
          };
          @SuppressWarnings("unchecked") Project project = null;
          // The descriptor flags allow picking one file or folder but not jars. The JRE text field
          // and the start file resolved from the URL are handed to the chooser.
          JRebelFileChooser.chooseFile(new FileChooserDescriptor(
            true, true, false, false, false, false), jreField.getTextField(), null, onUpdate, null, project, VfsUtil.findFileByURL(url)
          );
        } catch (Exception ex) {
          // Errors while building the URL or opening the chooser are logged, and the dialog stays
          // open.
          log.error(ex);
        }
      }
    };
  }

  /**
   * A path that does not exist gives null. An existing directory becomes a JavaHomeJVM and any
   * other existing file becomes a JavaExeJVM, for example "/opt/jdk" versus "/opt/jdk/bin/java".
   */
  private JavaVM getJvm() {
    try {
      File file = new File(jreField.getText());
      if (!file.exists()) {
        return null;
      } else {
        final JavaVM javaVM;
        if (file.isDirectory()) {
          // The system temp directory is passed as the second argument, just as in getSystemJava.
          javaVM = new JavaHomeJVM(file, new File(System.getProperty("java.io.tmpdir")));
        } else {
          javaVM = new JavaExeJVM(jreField.getText(), new File(System.getProperty("java.io.tmpdir")));
        }
        return javaVM;
      }
    } catch (Exception e) {
      // An exception from either constructor also gives null, so callers treat it like a missing
      // path.
      return null;
    }
  }

  /** @noinspection ALL */
  private void $$$setupUI$$$() {
    createUIComponents();
    JPanel rootPanel;
    rootPanel = new JPanel();
    // Root grid of 8 rows by 2 columns with 10-pixel insets. Rows are: 0 title, 1 separator, 2
    // manual link, 3 hint, 4 JRE chooser, 5 argument preview, 6 WebSphere label and field, 7 Close
    // bar.
    rootPanel.setLayout(new GridLayoutManager(8, 2, new Insets(10, 10, 10, 10), -1, -1, false, false));
    contentPane = rootPanel;
    JPanel bottomPanel;
    bottomPanel = new JPanel();
    // Three cells hold a spacer, a spacer that wants horizontal growth and then the Close panel,
    // so the growing spacer pushes the button to the right edge.
    bottomPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPanel.add(
      bottomPanel, new GridConstraints(
        7, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 7, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null
      )
    );
    bottomPanel.add(
      new Spacer(), new GridConstraints(
        0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null
      )
    );
    JPanel closeButtonPanel;
    closeButtonPanel = new JPanel();
    closeButtonPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    bottomPanel.add(
      closeButtonPanel, new GridConstraints(
        0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null
      )
    );
    JButton closeBtn;
    closeBtn = new JButton();
    closeButton = closeBtn;
    closeBtn.setText("Close");
    closeButtonPanel.add(
      closeBtn, new GridConstraints(
        0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null
      )
    );
    bottomPanel.add(
      new Spacer(), new GridConstraints(
        0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null
      )
    );
    JTextPane titlePane;
    titlePane = new JTextPane();
    manualConfigTextPane = titlePane;
    Font titleFont = titlePane.getFont();
    // Uses the pane's default font name and size, made bold.
    titlePane.setFont(new Font(titleFont.getName(), Font.BOLD, titleFont.getSize()));
    titlePane.setEditable(false);
    titlePane.setText("Manual Server Configuration");
    rootPanel.add(
      titlePane, new GridConstraints(
        0, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 0, null, new Dimension(150, 50), null
      )
    );
    rootPanel.add(
      new JSeparator(), new GridConstraints(
        1, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null
      )
    );
    JLabel hintLabel;
    hintLabel = new JLabel();
    hintLabel.setText("See below for example JVM arguments to enable the JRebel agent");
    hintLabel.setEnabled(true);
    rootPanel.add(
      hintLabel, new GridConstraints(
        3, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null
      )
    );
    JTextArea argsArea;
    argsArea = new JTextArea();
    argsTextArea = argsArea;
    // With twenty rows and word wrapping, long argument lines break at word boundaries instead of
    // widening the dialog.
    argsArea.setRows(20);
    argsArea.setLineWrap(true);
    argsArea.setWrapStyleWord(true);
    argsArea.setText("");
    argsArea.setEditable(false);
    argsArea.setEnabled(true);
    // A minimum size of 600x150 and a maximum height of 550, with the maximum width left unset,
    // keep the preview from collapsing or growing taller than that.
    rootPanel.add(
      argsArea, new GridConstraints(
        5, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(600, 150), new Dimension(-1, 550)
      )
    );
    JTextField addField;
    addField = new JTextField();
    addTextField = addField;
    addField.setText("");
    addField.setEditable(false);
    // Sits in column 1 of row 6, beside the WebSphere label in column 0, and takes the spare
    // width.
    rootPanel.add(
      addField, new GridConstraints(
        6, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null
      )
    );
    JLabel webSphereLabel;
    webSphereLabel = new JLabel();
    webSphereLabel.setText("For WebSphere on IBM Java, add");
    rootPanel.add(
      webSphereLabel, new GridConstraints(
        6, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null
      )
    );
    JPanel jrePanel;
    jrePanel = new JPanel();
    jrePanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The JRE row places its label in column 0 and the browse field in column 1, which takes the
    // spare width.
    rootPanel.add(
      jrePanel, new GridConstraints(
        4, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null
      )
    );
    TextFieldWithBrowseButton jreBrowseField;
    jreBrowseField = new TextFieldWithBrowseButton();
    jreField = jreBrowseField;
    jrePanel.add(
      jreBrowseField, new GridConstraints(
        0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null
      )
    );
    JLabel jreLabel;
    jreLabel = new JLabel();
    jreLabel.setText("JRE:");
    jrePanel.add(
      jreLabel, new GridConstraints(
        0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(21, 16), null
      )
    );
    JPanel manualPanel;
    manualPanel = new JPanel();
    // The left-aligned flow keeps the hyperlink and the sentence after it on one line.
    manualPanel.setLayout(new FlowLayout(FlowLayout.LEFT, -1, -1));
    rootPanel.add(
      manualPanel, new GridConstraints(
        2, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null
      )
    );
    // Reuses the hyperlink label made in createUIComponents; this sets the text it already has.
    JLabel manualLabel = openManualLabel;
    manualLabel.setText("Open the Reference Manual");
    manualPanel.add(manualLabel);
    JLabel serverHelpLabel;
    serverHelpLabel = new JLabel();
    serverHelpLabel.setText(" for help specific to your server");
    manualPanel.add(serverHelpLabel);
  }

  /**
   * Returns the root panel that the constructor installs with setContentPane.
   */
  public JComponent $$$getRootComponent$$$() {
    return contentPane;
  }

}
