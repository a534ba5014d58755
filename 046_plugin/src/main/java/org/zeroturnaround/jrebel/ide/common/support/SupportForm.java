package org.zeroturnaround.jrebel.ide.common.support;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The support ticket form: email, description, and which log files to attach.
 */
public class SupportForm extends JPanel {

  public interface FormValueChangeListener {
    void closeWindowWithCancel();

    void openAdvancedSettings();
  }

  private final JTextField email = new JTextField(30);
  private final JTextArea comment = new JTextArea(8, 40);
  private final List<JCheckBox> logs = new ArrayList<>();
  private final JLabel validation = new JLabel(" ");

  public SupportForm(SupportFormInfoProvider infoProvider, FormValueChangeListener listener) {
    super(new BorderLayout(5, 5));
    setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    email.setText(SupportFormInfoProvider.getStoredEmail());
    comment.setText(SupportFormInfoProvider.getStoredComment());
    comment.setLineWrap(true);
    JPanel top = new JPanel(new BorderLayout(5, 5));
    top.add(new JLabel("Your email"), BorderLayout.WEST);
    top.add(email, BorderLayout.CENTER);
    add(top, BorderLayout.NORTH);
    add(new JScrollPane(comment), BorderLayout.CENTER);
    JPanel attachments = new JPanel(new GridLayout(0, 1));
    for (File log : infoProvider.getLogFiles()) {
      JCheckBox box = new JCheckBox("Attach " + log.getName(), true);
      box.putClientProperty(File.class, log);
      logs.add(box);
      attachments.add(box);
    }
    JButton logLevel = new JButton("Change log level...");
    logLevel.setToolTipText(infoProvider.getTooltipHowToChangeLogLevel());
    logLevel.addActionListener(e -> listener.openAdvancedSettings());
    attachments.add(logLevel);
    attachments.add(validation);
    add(attachments, BorderLayout.SOUTH);
  }

  public SupportFormData getData() {
    List<File> files = new ArrayList<>();
    for (JCheckBox box : logs) {
      if (box.isSelected()) {
        files.add((File) box.getClientProperty(File.class));
      }
    }
    return new SupportFormData(email.getText().trim(), comment.getText().trim(), files);
  }

  /** A ticket needs an email address to answer to and a description. */
  public boolean canSend() {
    SupportFormData data = getData();
    return data.getEmail().contains("@") && !data.getComment().isEmpty();
  }

  public void triggerInvalidOkPressed() {
    validation.setText("Enter your email address and describe the problem.");
  }
}
