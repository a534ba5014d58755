/*
 * Builds and drives the license activation form of the settings dialog, which has three mutually
 * exclusive modes (pasted code, license file, license server URL) edited against
 * JRebelConfiguration.getDefault(). The constructor lays out the widgets, loads their values from
 * the configuration, and routes edits, clicks and radio changes through a TriggerBuffer whose
 * action recomputes isModified and enables or disables the Apply button. save writes the chosen
 * mode and its values back to the configuration, then hands an Activator to a shared single-thread
 * executor. The Activator reports back through onActivationChanged, which refreshes the other
 * settings panels. Preferred-license codes are 0 for file, 1 for license server and 2 for pasted
 * code throughout.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ui.UIUtil;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.settings.listeners.BrowseLicenseFileAction;
import com.talnolio.javarebel.idea.plugin.settings.listeners.RequestLicenseAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;

import java.awt.Color;
import java.awt.Container;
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
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.zeroturnaround.common.options.IOption;
import org.zeroturnaround.common.options.IValueChangedListener;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.stats.TimeAmount;

/**
 * Receives activation results as an ActivationListener through onActivationChanged.
 */
public class ActivationEditor implements ActivationListener {

  private static Log log = LoggerManager.getInstance().getLogger("Settings");

  // constants

  public static final String LICENSE_LINK = "http://vendor.example/offline-registration/?source=intellij-config";

  private static final String LICENSE_SERVER_LINK = "http://vendor.example/download/license-server/";

  private static final Font font = new Font("sansserif", Font.BOLD, 15);

  private static final int EDGE_PADDING = 15;

  /**
   * Static, so every editor instance shares one worker thread, and submitted activations run one
   * at a time in submission order.
   */
  private static Executor activateExecutor = Executors.newSingleThreadExecutor();

  // fields
  private JPanel rootComponent;
  private JTextPane licenseCodeText;
  private JTextField licenseUrl;
  private JLabel licenseServerExplanation;
  private JRadioButton pasteLicenseCodeFromRadioButton;
  private JRadioButton chooseLicenseFileFromRadioButton;
  private JRadioButton specifyLicenseServerAddressRadioButton;
  private JLabel applyForTheLicenseLink;
  private JButton okButton;
  private JButton applyButton;
  private JButton cancelButton;
  private JCheckBox useIDEProxySettingsCheckBox;
  private TextFieldWithBrowseButton fileField;
  private JScrollPane licenseTextScroll;

  private ButtonGroup group;
  /**
   * Last non-empty pasted code written by save. It starts null, so any non-empty pasted text
   * counts as a modification until the first save stores it.
   */
  private String lastLicenseCode;

  /**
   * Created in the constructor with a 150 ms amount, and its action calls checkModified. The three
   * listeners below only schedule through it and never update the Apply button directly.
   */
  private TriggerBuffer<Object> modifiedCallBuffer;

  private ActionListener checkIfModifiedAction;
  private MouseListener checkIfModifiedOnClick;
  private DocumentListener checkModifiedOnEdit;
  /**
   * Created lazily by getEvaluationHandler, so every Activator built by this editor receives the
   * same listener instance.
   */
  private ActionListener evaluationHandler;

  public JPanel getRootComponent() {
    return rootComponent;
  }

  /**
   * Callers supply the OK, Apply and Cancel handlers, which are attached to the form's buttons
   * unchanged. $$$setupUI$$$ must run first, because every component field is null until it has
   * built the form.
   */
  public ActivationEditor(ActionListener saveAction, ActionListener applyAction, ActionListener cancelAction) {
    $$$setupUI$$$();
    // some action listeners for registering modifications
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
    // Paste mode is the fallback selection. setSelected leaves it in place when the stored
    // preference is not 0, 1 or 2.
    pasteLicenseCodeFromRadioButton.setSelected(true);
    // init the license
    File licFile = JRebelConfiguration.getDefault().licenseFile().getValue();
    // Only a non-null stored path other than the empty path is loaded here, with warnings if it is
    // invalid. Otherwise the browse field keeps its empty default.
    if (licFile != null && !licFile.equals(new File("")))
      initLicenseFileLocationFromProperties(true);

    // license server
    this.licenseUrl.setText(JRebelConfiguration.getDefault().licenseServerUrl().getValueOrDefault());
    // Request for license button
    new RequestLicenseAction();

    final JRebelConfiguration conf = JRebelConfiguration.getDefault();

    okButton.addActionListener(saveAction);
    applyButton.addActionListener(applyAction);
    cancelButton.addActionListener(cancelAction);

    // PASTE ACTION
    licenseCodeText.addMouseListener(getPasteAction());

    // Proxy settings
    this.useIDEProxySettingsCheckBox.setSelected(conf.passProxySettings().getValueOrDefault());
    // Keeps the proxy state in LicenseServerUtils in step with the option whenever it changes,
    // including changes written later by save.
    conf.passProxySettings().addValueChangedListener(getProxyListener());

    final GroupListener groupListener = new GroupListener();
    pasteLicenseCodeFromRadioButton.setActionCommand("code");
    chooseLicenseFileFromRadioButton.setActionCommand("file");
    specifyLicenseServerAddressRadioButton.setActionCommand("licenseserver");
    pasteLicenseCodeFromRadioButton.addActionListener(groupListener);
    chooseLicenseFileFromRadioButton.addActionListener(groupListener);
    specifyLicenseServerAddressRadioButton.addActionListener(groupListener);
    int pref = JRebelConfiguration.getDefault().preferredLicense().getValueOrDefault();
    // Calling setSelected on a radio button fires no ActionEvent, so the GroupListener is called
    // directly to enable only the preferred mode's controls, and the matching radio is then
    // selected.
    groupListener.set(pref);
    setSelected(pref);

    // modified buffer
    modifiedCallBuffer = new TriggerBuffer<Object>(new TriggerAction<Object>() {
      @Override
      public void onTrigger(Collection<Object> data) {
        checkModified();
      }
    }, TimeAmount.milliseconds(150));

    // add actions for registering on save or apply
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
    // set the initial apply button state according to current modified state
    modifiedCallBuffer.scheduleTrigger();
  }

  /**
   * The buffer's action may run on any thread, so invokeLater puts the Apply button update on the
   * Swing event thread.
   */
  private void checkModified() {
    SwingUtilities.invokeLater(new Runnable() {
       @Override
       public void run() {
         applyButton.setEnabled(isModified());
       }
     });
  }

  /**
   * selects the radio button of the preferred license
   */
  public void setSelected(int pref) {
    // Maps preference codes to radios: 0 selects file, 1 selects license server and 2 selects
    // pasted code. Any other value changes nothing, and no GroupListener runs.
    switch (pref) {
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
    if (this.isModified())
      save();
  }

  public IValueChangedListener<Boolean> getProxyListener() {
    return new IValueChangedListener<Boolean>() {
       // Unboxes the new value; true enables the proxy for license server traffic and false
       // disables it.
       public void valueChanged(IOption<Boolean> option) {
         if (option.getValue()) LicenseServerUtils.enableProxy();
         else LicenseServerUtils.disableProxy();
       }
     };
  }

  /**
   * when activator returns an evaluation
   */
  public synchronized ActionListener getEvaluationHandler() {
    // The synchronized method and null check ensure at most one handler is ever created, even if
    // several threads request it.
    if (evaluationHandler == null) {
      evaluationHandler = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // An evaluation result always switches to file mode, both in the configuration and on
          // the form. A non-null action command is taken as a license file path and written to
          // both the browse field and the configuration.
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

  /**
   * Tracks which radio button was chosen by its action command and enables the input that belongs
   * to it.
   */
  private class GroupListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {

      if ("code".equals(e.getActionCommand())) set(2);
      if ("file".equals(e.getActionCommand()))  set(0);
      if ("licenseserver".equals(e.getActionCommand())) set(1);
      // A mode switch can change isModified even when no text changes, so a check is scheduled on
      // every radio action.
      modifiedCallBuffer.scheduleTrigger();
    }

    public void set(int lic) {
      // Exactly one mode's input is enabled, and the proxy checkbox belongs only to server mode.
      // For example, lic 1 enables licenseUrl and the checkbox, and disables the code pane and the
      // file field.
      licenseCodeText.setEnabled(2 == lic);
      fileField.setEnabled(0 == lic);
      licenseUrl.setEnabled(1 == lic);
      useIDEProxySettingsCheckBox.setEnabled(1 == lic);
    }
  }

  private void gatherAndProcessLicenseAsync() {
    // do and forget
    Activator activator = new Activator(getEvaluationHandler(), getChosenPreferredLicense(), licenseUrl.getText(), fileField.getText(), licenseCodeText.getText(), this);
    // Returns at once. The result arrives later through the evaluation handler and
    // onActivationChanged, since this editor is passed as the listener.
    activateExecutor.execute(activator);
  }

  // events for successful activation scenario
  @Override
  public void onActivationChanged() {
    log.debug("Activation change event received ..");
    refreshSettingPanels();
  }

  private void refreshSettingPanels() {
    ConfigurationAdapter adapter = ConfigurationAdapter.getInstance();
    // Nothing is refreshed when no ConfigurationAdapter instance exists.
    if (adapter != null) {
      ConfigurationAdapter.runInEDTAsap(new Runnable() {
        /**
         * refresh panels
         */
        @Override
        public void run() {
          JRebelSettingsComponent.getInstance().refresh();
          OfflineModeConfigurable.refreshEditor();
        }
      });
    }
  }

  /**
   * Compares each setting with the configuration and returns true at the first difference. The
   * URL, file and code are compared only when their own mode is selected.
   */
  public boolean isModified() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    if (conf.preferredLicense().getValue() != getChosenPreferredLicense())
      return true;
    // Compares the trimmed URL, or null when it is blank, so a field holding only spaces matches
    // an unset server URL.
    if (specifyLicenseServerAddressRadioButton.isSelected() && !Util.equals(conf.licenseServerUrl().getValue(), getLicenseURL()))
      return true;
    if (!conf.passProxySettings().getValueOrDefault().equals(useIDEProxySettingsCheckBox.isSelected()))
      return true;
    // also handle the case when field is empty
    if (chooseLicenseFileFromRadioButton.isSelected() &&
        (conf.licenseFile().getValue() != null || !fileField.getText().isEmpty()) &&
        !Util.equals(conf.licenseFile().getValue(), new File(fileField.getText())))
      return true;
    // also handle the case when field is empty
    if (pasteLicenseCodeFromRadioButton.isSelected() &&
        !licenseCodeText.getText().isEmpty() &&
        !licenseCodeText.getText().equals(lastLicenseCode))
      return true;
    return false;
  }

  /**
   * Returns 2 when neither the file nor the server radio is selected, matching the paste fallback.
   */
  private int getChosenPreferredLicense() {
    if (chooseLicenseFileFromRadioButton.isSelected()) return 0;
    if (specifyLicenseServerAddressRadioButton.isSelected()) return 1;
    return 2;
  }

  /**
   * Writes the form to the configuration, then starts activation and refreshes the panels. Values
   * of modes that are not selected are cleared to null rather than kept.
   */
  public void save() {
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    conf.preferredLicense().setValue(getChosenPreferredLicense());
    if (specifyLicenseServerAddressRadioButton.isSelected()) {
      // The URL is written only when it differs, so an unchanged value is not set again.
      if (!Util.equals(getLicenseURL(), conf.licenseServerUrl().getValue()))
        conf.licenseServerUrl().setValue(getLicenseURL());
    } else conf.licenseServerUrl().setValue(null);

    // update the code
    if (pasteLicenseCodeFromRadioButton.isSelected() && !licenseCodeText.getText().isEmpty())
      lastLicenseCode = licenseCodeText.getText();

    // The write fires the proxy listener added in the constructor, which switches
    // LicenseServerUtils.
    if (!conf.passProxySettings().getValueOrDefault().equals(useIDEProxySettingsCheckBox.isSelected()))
      conf.passProxySettings().setValue(useIDEProxySettingsCheckBox.isSelected());

    if (chooseLicenseFileFromRadioButton.isSelected()) {
      if (!Util.equals(new File(fileField.getText()), conf.licenseFile().getValue())) {
        // For example, a field holding "  " differs from any stored file, trims to empty and
        // clears the setting instead of storing a blank path.
        if (fileField.getText().trim().isEmpty())
          conf.licenseFile().setValue(null);
        else {
          File file = new File(fileField.getText());
          conf.licenseFile().setValue(file);
        }
      }
    } else {
      conf.licenseFile().setValue(null);
    }
    // do the license update asynchronously so that user will immediately see what was saved successfully
    gatherAndProcessLicenseAsync();
    // Re-runs the check so that Apply becomes disabled once the saved values match the
    // configuration.
    modifiedCallBuffer.scheduleTrigger();
    refreshSettingPanels();
  }

  /**
   * Blank input becomes null. For example, " host " gives "host", and "   " gives null.
   */
  private String getLicenseURL() {
    if (licenseUrl.getText().trim().isEmpty()) return null;
    return licenseUrl.getText().trim();
  }

  /**
   * Reloads the file and URL fields from the configuration without warnings. If a
   * NullPointerException occurs while loading, the file field is just cleared.
   */
  public void reset() {
    try {
      initLicenseFileLocationFromProperties(false);
    } catch (NullPointerException e) {
      this.fileField.setText("");
    }
    this.licenseUrl.setText(JRebelConfiguration.getDefault().licenseServerUrl().getValueOrDefault());
  }

  /**
   * Accepts only a non-directory path ending in ".lic". For example, /home/u/jrebel.lic is shown
   * in the field, while /home/u/notes.txt empties the field and logs warnings only when
   * warnOnError is true.
   */
  private void initLicenseFileLocationFromProperties(boolean warnOnError) {
    File licFile = JRebelConfiguration.getDefault().licenseFile().getValue();
    if (licFile != null) {
      if (licFile.isDirectory() || !licFile.getAbsolutePath().endsWith(".lic")) {
        if (warnOnError) {
          log.warn("License file location invalid: " + licFile.getAbsolutePath());
          log.warn("License file ignored.");
        }
        fileField.setText("");
        return;
      }
      else fileField.setText(licFile.getAbsolutePath());

      return;
    }
    fileField.setText("");
  }

  // PASTE ACTION

  private MouseListener getPasteAction() {
    return new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // Clicks on the code pane paste only while paste mode is selected.
        if (!pasteLicenseCodeFromRadioButton.isSelected()) return;
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        Transferable contents = clipboard.getContents(null);
        // Non-text clipboard contents are ignored and leave the pane unchanged.
        final boolean hasTransferableText = (contents != null) && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
        if (hasTransferableText) {
          try {
            String result = (String)contents.getTransferData(DataFlavor.stringFlavor);
            // Replaces the whole pane rather than inserting at the caret, and the document
            // listener then schedules a modification check.
            licenseCodeText.setText(result);
          }
          catch (UnsupportedFlavorException ex) {
            log.error(ex);
          }
          catch (IOException ex) {
            log.error(ex);
          }
        }
      }
    };
  }

  /**
   * Creates the components that the layout code only configures and places, so it must run before
   * any of them are read.
   */
  private void createUIComponents() {
    group = new ButtonGroup();
    licenseServerExplanation = new JHyperLabel("Read more about the License Server", LICENSE_SERVER_LINK);
    applyForTheLicenseLink = new JHyperLabel("Apply for the license at JRebel website", LICENSE_LINK);
    rootComponent = new JPanel();
    rootComponent.setBorder(new EmptyBorder(EDGE_PADDING, EDGE_PADDING, EDGE_PADDING, EDGE_PADDING));
    licenseTextScroll = new JBScrollPane();
    // The code pane is handed its scroll pane, and $$$setupUI$$$ later sets it as that scroll
    // pane's viewport view.
    licenseCodeText = new LicenseCodeTextArea(licenseTextScroll);
  }

  // form layout
  private void $$$setupUI$$$() {
    // Every field read below comes either from createUIComponents or from assignments made here,
    // so this call comes first.
    createUIComponents();
    JPanel root = this.rootComponent;
    // The GridConstraints arguments are row, column, row span, column span, anchor, fill,
    // horizontal and vertical size policies, minimum, preferred and maximum size, and indent. Root
    // rows are: 0 spacer, 1 instructions, 2 step one, 3 apply link, 4 step two, 5 license panel.
    root.setLayout(new GridLayoutManager(6, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    root.setPreferredSize(new Dimension(480, 450));

    JPanel licensePanel = new JPanel();
    // License panel rows are: 0 paste radio, 1 code pane, 2 spacer, 3 file radio, 4 name hint, 5
    // browse field, 6 spacer, 7 server radio, 8 explanation link, 9 URL, 10 proxy box, 11 buttons.
    licensePanel.setLayout(new GridLayoutManager(12, 7, new Insets(0, 0, 0, 0), -1, -1, false, false));
    Font panelFont = licensePanel.getFont();
    licensePanel.setFont(new Font(panelFont.getName(), panelFont.getStyle(), 20));
    root.add(licensePanel, new GridConstraints(5, 0, 1, 5, 0, 3, 3, 7, null, null, null, 2));
    Border emptyBorder = BorderFactory.createEmptyBorder();
    Font titleFont = licensePanel.getFont();
    licensePanel.setBorder(BorderFactory.createTitledBorder(emptyBorder, null, 0, 0, new Font(titleFont.getName(), 1, 11),
        SystemColor.activeCaptionBorder));

    JScrollPane scroll = this.licenseTextScroll;
    // The code pane spans all seven columns with a preferred height of 50 and can grow in both
    // directions.
    licensePanel.add(scroll, new GridConstraints(1, 0, 1, 7, 0, 3, 7, 7, null, new Dimension(-1, 50), null, 2));
    scroll.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, 0, 0, null, null));

    JTextPane codeText = this.licenseCodeText;
    Font codeFont = codeText.getFont();
    codeText.setFont(new Font("Monospaced", codeFont.getStyle(), 11));
    codeText.putClientProperty("html.disable", Boolean.TRUE);
    scroll.setViewportView(codeText);

    JRadioButton pasteButton = new JRadioButton();
    pasteLicenseCodeFromRadioButton = pasteButton;
    pasteButton.setText("Paste license code from the clipboard:");
    licensePanel.add(pasteButton, new GridConstraints(0, 0, 1, 4, 8, 0, 3, 0, null, null, null));

    JRadioButton fileButton = new JRadioButton();
    chooseLicenseFileFromRadioButton = fileButton;
    fileButton.setText("Choose license file from the disk:");
    licensePanel.add(fileButton, new GridConstraints(3, 0, 1, 4, 8, 0, 3, 0, null, null, null));

    JRadioButton serverButton = new JRadioButton();
    specifyLicenseServerAddressRadioButton = serverButton;
    serverButton.setText("Specify License Server address:");
    licensePanel.add(serverButton, new GridConstraints(7, 0, 1, 4, 8, 0, 3, 0, null, null, null));

    JTextField urlField = new JTextField();
    licenseUrl = urlField;
    licensePanel.add(urlField, new GridConstraints(9, 0, 1, 7, 8, 1, 6, 0, null, new Dimension(150, -1), null, 2));

    JLabel fileNameHint = new JLabel();
    fileNameHint.setText("File should be named 'jrebel.lic'");
    fileNameHint.setForeground(new Color(-10066330));
    licensePanel.add(fileNameHint, new GridConstraints(4, 0, 1, 4, 8, 0, 0, 0, null, null, null, 2));

    Container buttonPanel = new JPanel();
    buttonPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    licensePanel.add(buttonPanel, new GridConstraints(11, 0, 1, 7, 0, 3, 3, 3, null, null, null));

    JButton ok = new JButton();
    okButton = ok;
    ok.setText("OK");
    buttonPanel.add(ok, new GridConstraints(1, 3, 1, 1, 0, 1, 3, 0, null, null, null));
    // This spacer in column 0 takes the spare width and pushes Cancel, Apply and OK to the right
    // in columns 1 to 3.
    buttonPanel.add(new Spacer(), new GridConstraints(1, 0, 1, 1, 0, 1, 6, 1, null, null, null));

    JButton apply = new JButton();
    applyButton = apply;
    apply.setText("Apply");
    buttonPanel.add(apply, new GridConstraints(1, 2, 1, 1, 0, 1, 3, 0, null, null, null));

    JButton cancel = new JButton();
    cancelButton = cancel;
    cancel.setText("Cancel");
    buttonPanel.add(cancel, new GridConstraints(1, 1, 1, 1, 0, 1, 3, 0, null, null, null));
    buttonPanel.add(new Spacer(), new GridConstraints(0, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    JCheckBox proxyBox = new JCheckBox();
    useIDEProxySettingsCheckBox = proxyBox;
    proxyBox.setText("Use IDE proxy settings");
    licensePanel.add(proxyBox, new GridConstraints(10, 0, 1, 3, 8, 0, 3, 0, null, null, null, 2));

    TextFieldWithBrowseButton browseField = new TextFieldWithBrowseButton();
    fileField = browseField;
    licensePanel.add(browseField, new GridConstraints(5, 0, 1, 7, 0, 1, 7, 3, null, null, null, 2));
    licensePanel.add(new Spacer(),
        new GridConstraints(6, 1, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 10), new Dimension(-1, 10)));
    licensePanel.add(new Spacer(),
        new GridConstraints(2, 1, 1, 1, 0, 2, 1, 0, null, new Dimension(-1, 10), new Dimension(-1, 10)));

    JLabel serverExplanation = this.licenseServerExplanation;
    serverExplanation.setText("Read more about the License Server");
    serverExplanation.setToolTipText(LICENSE_SERVER_LINK);
    licensePanel.add(serverExplanation, new GridConstraints(8, 0, 1, 5, 8, 0, 0, 0, null, null, null, 2));

    JLabel registerLabel = new JLabel();
    registerLabel.setText("2. If you have a license and want to register it");
    root.add(registerLabel, new GridConstraints(4, 0, 1, 3, 8, 0, 0, 0, null, null, null));

    JLabel applyLink = this.applyForTheLicenseLink;
    applyLink.setText("Apply for the license at JRebel website");
    root.add(applyLink, new GridConstraints(3, 0, 1, 5, 8, 0, 0, 0, null, null, null, 3));

    JLabel noLicenseLabel = new JLabel();
    noLicenseLabel.setText("1. If you don't have a JRebel license yet");
    Font noLicenseFont = noLicenseLabel.getFont();
    noLicenseLabel.setFont(new Font(noLicenseFont.getName(), 0, noLicenseFont.getSize()));
    root.add(noLicenseLabel, new GridConstraints(2, 0, 1, 4, 8, 0, 0, 0, null, null, null));

    JLabel instructionsLabel = new JLabel();
    instructionsLabel.setText("To activate JRebel, please follow the instructions");
    root.add(instructionsLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    // The top spacer spans all five root columns and can grow horizontally.
    root.add(new Spacer(), new GridConstraints(0, 0, 1, 5, 0, 1, 6, 1, null, null, null));
  }

  /**
   * Returns the same panel as getRootComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return rootComponent;
  }
}
