package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.settings.listeners.BrowseLicenseFileAction;
import com.talnolio.javarebel.idea.plugin.settings.listeners.RequestLicenseAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.jrebel.ide.common.ui.activation.IDEContextType;
import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class ActivationEditor implements ActivationListener {

  private static final Log log = Log.getInstance(ActivationEditor.class);

  private static final Font font = new Font("sansserif", Font.BOLD, 15);

  private static final int EDGE_PADDING = 15;

  private static Executor activateExecutor = Executors.newSingleThreadExecutor();

  private JPanel rootComponent;
  private JTextPane licenseCodeText;
  private JTextField licenseUrl;
  @SuppressWarnings("UnusedDeclaration")
  private JLabel licenseServerExplanation;
  private JRadioButton pasteLicenseCodeFromRadioButton;
  private JRadioButton chooseLicenseFileFromRadioButton;
  private JRadioButton specifyLicenseServerAddressRadioButton;
  @SuppressWarnings("UnusedDeclaration")
  private JLabel applyForTheLicenseLink;
  private JButton okButton;
  private JButton applyButton;
  private JButton cancelButton;
  private JCheckBox useIDEProxySettingsCheckBox;
  private TextFieldWithBrowseButton fileField;
  private JScrollPane licenseTextScroll;
  private ButtonGroup group;
  private String lastLicenseCode;

  private TriggerBuffer<Object> modifiedCallBuffer;
  private ActionListener checkIfModifiedAction;
  private MouseListener checkIfModifiedOnClick;
  private DocumentListener checkModifiedOnEdit;
  private ActionListener evaluationHandler;

  public JPanel getRootComponent() {
    return rootComponent;
  }

  public ActivationEditor(ActionListener saveAction, ActionListener applyAction, ActionListener cancelAction) {
    $$$setupUI$$$();

    checkIfModifiedAction = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        modifiedCallBuffer.scheduleTrigger();
      }
    };
    checkIfModifiedOnClick = new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        modifiedCallBuffer.scheduleTrigger();
      }
    };
    checkModifiedOnEdit = new DocumentListener() {
      @Override
      public void insertUpdate(DocumentEvent e) {
        modifiedCallBuffer.scheduleTrigger();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        modifiedCallBuffer.scheduleTrigger();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        modifiedCallBuffer.scheduleTrigger();
      }
    };

    fileField.addActionListener(new BrowseLicenseFileAction(fileField.getTextField(), this));
    group.add(pasteLicenseCodeFromRadioButton);
    group.add(chooseLicenseFileFromRadioButton);
    group.add(specifyLicenseServerAddressRadioButton);
    pasteLicenseCodeFromRadioButton.setSelected(true);

    File licFile = JRebelConfiguration.getDefault().licenseFile().getValue();
    if (licFile != null && !licFile.equals(new File(""))) {
      initLicenseFileLocationFromProperties(true);
    }

    licenseUrl.setText(JRebelConfiguration.getDefault().licenseServerUrl().getValueOrDefault());

    new RequestLicenseAction();

    final JRebelConfiguration conf = JRebelConfiguration.getDefault();

    okButton.addActionListener(saveAction);
    applyButton.addActionListener(applyAction);
    cancelButton.addActionListener(cancelAction);

    licenseCodeText.addMouseListener(getPasteAction());

    useIDEProxySettingsCheckBox.setSelected(conf.passProxySettings().getValueOrDefault());
    conf.passProxySettings().addValueChangedListener(getProxyListener());

    GroupListener groupListener = new GroupListener();

    pasteLicenseCodeFromRadioButton.setActionCommand("code");
    chooseLicenseFileFromRadioButton.setActionCommand("file");
    specifyLicenseServerAddressRadioButton.setActionCommand("licenseserver");

    pasteLicenseCodeFromRadioButton.addActionListener(groupListener);
    chooseLicenseFileFromRadioButton.addActionListener(groupListener);
    specifyLicenseServerAddressRadioButton.addActionListener(groupListener);

    int pref = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    groupListener.set(pref);
    setSelected(pref);

    modifiedCallBuffer = new TriggerBuffer<Object>(new TriggerAction<Object>() {
      public void onTrigger(Collection<Object> data) {
        checkModified();
      }
    }, TimeAmount.milliseconds(150L));

    pasteLicenseCodeFromRadioButton.addActionListener(checkIfModifiedAction);
    chooseLicenseFileFromRadioButton.addActionListener(checkIfModifiedAction);
    specifyLicenseServerAddressRadioButton.addActionListener(checkIfModifiedAction);
    useIDEProxySettingsCheckBox.addActionListener(checkIfModifiedAction);
    fileField.getTextField().addMouseListener(checkIfModifiedOnClick);
    licenseUrl.addMouseListener(checkIfModifiedOnClick);
    licenseCodeText.getDocument().addDocumentListener(checkModifiedOnEdit);
    licenseUrl.getDocument().addDocumentListener(checkModifiedOnEdit);
    fileField.getTextField().getDocument().addDocumentListener(checkModifiedOnEdit);
    licenseTextScroll.setBorder(UIUtil.getTextFieldBorder());

    modifiedCallBuffer.scheduleTrigger();
  }


  private void checkModified() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        applyButton.setEnabled(isModified());
      }
    });
  }

  public void setSelected(int index) {

    switch (index) {
      case 0:
        chooseLicenseFileFromRadioButton.setSelected(true);
        break;

      case 1:
        specifyLicenseServerAddressRadioButton.setSelected(true);
        break;

      case 2:
        pasteLicenseCodeFromRadioButton.setSelected(true);
        break;
    }
  }

  public void saveIfModified() {
    if (isModified()) save();
  }

  public IValueChangedListener<Boolean> getProxyListener() {
    return new IValueChangedListener<Boolean>() {
      public void valueChanged(IOption<Boolean> option) {
        if (option.getValue()) {
          LicenseServerUtils.enableProxy();
        } else {
          LicenseServerUtils.disableProxy();
        }
      }
    };
  }

  public synchronized ActionListener getEvaluationHandler() {
    if (evaluationHandler == null) {
      evaluationHandler = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          JRebelConfiguration.getDefault().preferredLicense().setValue(0);
          setSelected(0);
          if (e.getActionCommand() != null) {
            fileField.setText(e.getActionCommand());
            JRebelConfiguration.getDefault().licenseFile().setValue(new File(e.getActionCommand()));
          }
        }
      };
    }
    return evaluationHandler;
  }

  private class GroupListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      if ("code".equals(e.getActionCommand())) {
        set(2);
      }
      if ("file".equals(e.getActionCommand())) {
        set(0);
      }
      if ("licenseserver".equals(e.getActionCommand())) {
        set(1);
      }
      modifiedCallBuffer.scheduleTrigger();
    }

    public void set(int index) {
      licenseCodeText.setEnabled(2 == index);
      fileField.setEnabled(0 == index);
      licenseUrl.setEnabled(1 == index);
      useIDEProxySettingsCheckBox.setEnabled(1 == index);
    }
  }

  private void gatherAndProcessLicenseAsync() {
    Activator activator = new Activator(getEvaluationHandler(), getChosenPreferredLicense(), licenseUrl.getText(),
        fileField.getText(), licenseCodeText.getText(), this);

    activateExecutor.execute(activator);
  }

  @Override
  public void onActivationChanged() {
    log.debug("Activation change event received ..");

    refreshSettingPanels();
  }

  private void refreshSettingPanels() {
    ConfigurationAdapter.runInEDTAsap(new Runnable() {
      @Override
      public void run() {
        JRebelSettingsComponent comp = JRebelSettingsComponent.getInstance();
        comp.refresh();
      }
    });
  }

  public boolean isModified() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();

    if (conf.preferredLicense().getValue() != getChosenPreferredLicense()) {
      return true;
    }

    if (specifyLicenseServerAddressRadioButton.isSelected()
        && !valuesEqual(conf.licenseServerUrl().getValue(), getLicenseURL())) {
      return true;
    }

    if (!conf.passProxySettings().getValueOrDefault().equals(useIDEProxySettingsCheckBox.isSelected())) {
      return true;
    }

    if (chooseLicenseFileFromRadioButton.isSelected()) {
      if (conf.licenseFile().getValue() != null || !fileField.getText().isEmpty()) {
        if (!valuesEqual(conf.licenseFile().getValue(), new File(fileField.getText()))) {
          return true;
        }
      }
    }

    if (pasteLicenseCodeFromRadioButton.isSelected()) {
      if (!licenseCodeText.getText().isEmpty()) {
        if (!licenseCodeText.getText().equals(lastLicenseCode)) {
          return true;
        }
      }
    }

    return false;
  }

  private int getChosenPreferredLicense() {
    if (chooseLicenseFileFromRadioButton.isSelected()) { return 0; }

    if (specifyLicenseServerAddressRadioButton.isSelected()) { return 1; }

    return 2;
  }

  public void save() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();

    conf.preferredLicense().setValue(getChosenPreferredLicense());

    if (specifyLicenseServerAddressRadioButton.isSelected()) {
      if (!valuesEqual(getLicenseURL(), conf.licenseServerUrl().getValue())) {
        conf.licenseServerUrl().setValue(getLicenseURL());
      }
    } else {
      conf.licenseServerUrl().setValue(null);
    }

    if (pasteLicenseCodeFromRadioButton.isSelected()) {
      if (!licenseCodeText.getText().isEmpty()) {
        lastLicenseCode = licenseCodeText.getText();
      }
    }

    if (!conf.passProxySettings().getValueOrDefault().equals(useIDEProxySettingsCheckBox.isSelected())) {
      conf.passProxySettings().setValue(useIDEProxySettingsCheckBox.isSelected());
    }

    if (chooseLicenseFileFromRadioButton.isSelected()) {
      if (!valuesEqual(new File(fileField.getText()), conf.licenseFile().getValue())) {
        if (fileField.getText().trim().isEmpty()) {
          // Clear the license file
          conf.licenseFile().setValue(null);
        } else {
          File file = new File(fileField.getText());
          conf.licenseFile().setValue(file);
        }
      }
    } else {
      conf.licenseFile().setValue(null);
    }

    gatherAndProcessLicenseAsync();

    modifiedCallBuffer.scheduleTrigger();

    refreshSettingPanels();
  }

  /**
   * Returns the trimmed license server url, or null if it is empty.
   *
   * @return string
   */
  private String getLicenseURL() {
    if (licenseUrl.getText().trim().isEmpty()) {
      return null;
    } else {
      return licenseUrl.getText().trim();
    }
  }

  public void reset() {
    try {
      initLicenseFileLocationFromProperties(false);
    } catch (NullPointerException e) {
      fileField.setText("");
    }

    licenseUrl.setText(JRebelConfiguration.getDefault().licenseServerUrl().getValueOrDefault());
  }

  /**
   * Sets the license file field according to the current
   * 'licenseFile' property.
   */
  private void initLicenseFileLocationFromProperties(boolean warnOnError) {
    File licFile = JRebelConfiguration.getDefault().licenseFile().getValue();

    if (licFile != null) {
      if (!licFile.isDirectory() && licFile.getAbsolutePath().endsWith(".lic")) {
        fileField.setText(licFile.getAbsolutePath());
      } else {
        if (warnOnError) {
          log.warn("License file location invalid: " + licFile.getAbsolutePath());
          log.warn("License file ignored.");
        }
        fileField.setText("");
      }
    } else {
      fileField.setText("");
    }
  }

  private MouseListener getPasteAction() {
    return new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        if (!pasteLicenseCodeFromRadioButton.isSelected()) {
          return;
        }

        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

        Transferable contents = clipboard.getContents(null);

        boolean hasTransferableText =
            (contents != null) &&
                contents.isDataFlavorSupported(DataFlavor.stringFlavor);

        if (hasTransferableText) {
          try {
            String result = (String) contents.getTransferData(DataFlavor.stringFlavor);
            licenseCodeText.setText(result);
          } catch (UnsupportedFlavorException ex) {
            log.error(ex);
          } catch (IOException ex) {
            log.error(ex);
          }
        }
      }
    };
  }

  private void createUIComponents() {
    group = new ButtonGroup();
    licenseServerExplanation = new JHyperLabel("Read more about the License Server",
        "https://vendor.example/software/license-server/");
    applyForTheLicenseLink = new JHyperLabel("Apply for the license at JRebel website",
        WebLink.getOfflineRegistrationLink(IDEContextType.IDEA));

    rootComponent = new JPanel();
    rootComponent.setBorder(new EmptyBorder(EDGE_PADDING, EDGE_PADDING, EDGE_PADDING, EDGE_PADDING));

    licenseTextScroll = new JBScrollPane();
    licenseCodeText = new LicenseCodeTextArea(licenseTextScroll);
  }

  private static boolean valuesEqual(Object first, Object second) {
    return first == second || (first != null && first.equals(second));
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    createUIComponents();
    final JPanel panel1 = rootComponent;
    panel1.setLayout(new GridLayoutManager(6, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel1.setPreferredSize(new Dimension(480, 450));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(12, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
    Font panel2Font = panel2.getFont();
    panel2.setFont(new Font(panel2Font.getName(), panel2Font.getStyle(), 20));
    panel1.add(panel2, new GridConstraints(5, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 2));
    panel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font(panel2.getFont().getName(), Font.BOLD, 11), SystemColor.activeCaptionBorder));
    final JScrollPane scrollPane1 = licenseTextScroll;
    panel2.add(scrollPane1, new GridConstraints(1, 0, 1, 7, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, new Dimension(-1, 50), null, 2));
    scrollPane1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JTextPane textPane1 = licenseCodeText;
    Font textPane1Font = textPane1.getFont();
    textPane1.setFont(new Font("Monospaced", textPane1Font.getStyle(), 11));
    textPane1.putClientProperty("html.disable", Boolean.TRUE);
    scrollPane1.setViewportView(textPane1);
    final JRadioButton radioButton1 = new JRadioButton();
    pasteLicenseCodeFromRadioButton = radioButton1;
    radioButton1.setText("Paste license code from the clipboard:");
    panel2.add(radioButton1, new GridConstraints(0, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton2 = new JRadioButton();
    chooseLicenseFileFromRadioButton = radioButton2;
    radioButton2.setText("Choose license file from the disk:");
    panel2.add(radioButton2, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JRadioButton radioButton3 = new JRadioButton();
    specifyLicenseServerAddressRadioButton = radioButton3;
    radioButton3.setText("Specify License Server address:");
    panel2.add(radioButton3, new GridConstraints(7, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JTextField textField1 = new JTextField();
    licenseUrl = textField1;
    panel2.add(textField1, new GridConstraints(9, 0, 1, 7, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 2));
    final JLabel label1 = new JLabel();
    label1.setText("File should be named 'jrebel.lic'");
    label1.setForeground(new Color(-10066330));
    panel2.add(label1, new GridConstraints(4, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(11, 0, 1, 7, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton button1 = new JButton();
    okButton = button1;
    button1.setText("OK");
    panel3.add(button1, new GridConstraints(1, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer1 = new Spacer();
    panel3.add(spacer1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
    final JButton button2 = new JButton();
    applyButton = button2;
    button2.setText("Apply");
    panel3.add(button2, new GridConstraints(1, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton button3 = new JButton();
    cancelButton = button3;
    button3.setText("Cancel");
    panel3.add(button3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel3.add(spacer2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JCheckBox checkBox1 = new JCheckBox();
    useIDEProxySettingsCheckBox = checkBox1;
    checkBox1.setText("Use IDE proxy settings");
    panel2.add(checkBox1, new GridConstraints(10, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
    final TextFieldWithBrowseButton textFieldWithBrowseButton1 = new TextFieldWithBrowseButton();
    fileField = textFieldWithBrowseButton1;
    panel2.add(textFieldWithBrowseButton1, new GridConstraints(5, 0, 1, 7, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 2));
    final Spacer spacer3 = new Spacer();
    panel2.add(spacer3, new GridConstraints(6, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 10), new Dimension(-1, 10)));
    final Spacer spacer4 = new Spacer();
    panel2.add(spacer4, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 10), new Dimension(-1, 10)));
    final JLabel label2 = licenseServerExplanation;
    label2.setText("Read more about the License Server");
    label2.setToolTipText("https://vendor.example/software/license-server/");
    panel2.add(label2, new GridConstraints(8, 0, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 2));
    final JLabel label3 = new JLabel();
    label3.setText("2. If you have a license and want to register it");
    panel1.add(label3, new GridConstraints(4, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label4 = applyForTheLicenseLink;
    label4.setText("Apply for the license at JRebel website");
    panel1.add(label4, new GridConstraints(3, 0, 1, 5, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 3));
    final JLabel label5 = new JLabel();
    label5.setText("1. If you don't have a JRebel license yet");
    Font label5Font = label5.getFont();
    label5.setFont(new Font(label5Font.getName(), Font.PLAIN, label5Font.getSize()));
    panel1.add(label5, new GridConstraints(2, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel label6 = new JLabel();
    label6.setText("To activate JRebel, please follow the instructions");
    panel1.add(label6, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer5 = new Spacer();
    panel1.add(spacer5, new GridConstraints(0, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}
