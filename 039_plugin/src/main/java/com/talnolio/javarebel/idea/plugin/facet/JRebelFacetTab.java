/*
 * Provides the settings tab of a module facet that controls whether the module's rebel XML file
 * exists and how syncing to a remote server is configured. The constructor builds the Swing form,
 * loads it from the JRebelFacetConfiguration and from whether the file exists, and wires listeners
 * so refreshVisuals keeps each control's enabled state consistent. The host calls isModified to
 * compare the form with the stored state, apply to write the form back and create or delete files
 * and remoting, and reset to reload the form. After each apply, a check on the chosen master
 * module is queued and run later through a TriggerBuffer.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.Util;
import com.talnolio.javarebel.idea.plugin.actions.GenerateRebelAction;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.settings.misc.ItemComboBox;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerAction;
import com.talnolio.javarebel.idea.plugin.settings.misc.TriggerBuffer;
import com.talnolio.javarebel.idea.plugin.toolwindow.ShowNotification;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import org.zeroturnaround.jrebel.client.stats.TimeAmount;
import org.zeroturnaround.common.util.HtmlUtils;

public class JRebelFacetTab extends FacetEditorTab {

  /**
   * Used only in apply, to record a failed file deletion before falling back to a direct delete.
   */
  Log log = Log.getInstance("Facet");

  private JPanel rootPane;
  private JCheckBox enableRebelCheckBox;
  private JTextField urlField;
  private JCheckBox autoSyncCheckBox;
  private JCheckBox securityCheckBox;
  private JLabel link;
  private JRadioButton offRadioButton;
  private JRadioButton useSettingsOfModuleRadioButton;
  private JRadioButton useSpecificSettingsRadioButton;
  /**
   * Built in createUIComponents rather than in the layout code; it lists the project's modules
   * other than this one, shown by name.
   */
  private ItemComboBox<Module> moduleComboBox;
  private JCheckBox deleteFilesCheckBox;
  private JCheckBox scanAllModuleFilesCheckBox;
  private JCheckBox httpAuthCheckBox;
  private JTextField txtUsername;
  private JPasswordField txtPassword;
  private JLabel lblPassword;
  private JLabel lblUsername;
  /**
   * Holds the stored settings that isModified compares against and that apply and
   * applyRemotingSettings overwrite.
   */
  private JRebelFacetConfiguration configuration;
  private Module module;
  private RemoteXML remoteXML;
  private RebelXML rebelXML;

  /**
   * Set once a "URL missing" notification has been shown, because isModified can be called many
   * times. No code in this class clears it, so each tab instance shows at most one such
   * notification.
   */
  private boolean hasShownError;
  /* circular dependency check */
  private TriggerBuffer<Object> afterSetupTrigger;
  /**
   * Queue of deferred checks filled by warnOnCircularDependency; every read or write of it holds
   * its own monitor.
   */
  private final LinkedList<Runnable> runnables = new LinkedList<Runnable>();

  /**
   * Steps run in a fixed order: the form fields must exist before listeners are added, and init
   * must load values before refreshVisuals derives enabled states from them. The trigger is
   * created last, so apply must not reach warnOnCircularDependency before the constructor
   * finishes.
   */
  public JRebelFacetTab(final FacetEditorContext editorContext, final JRebelFacetConfiguration configuration) {
    // Creates every Swing field used below; until this runs, they are all null.
    $$$setupUI$$$();
    JRebelFacet facet = (JRebelFacet) editorContext.getFacet();
    JRebelFacetAction.saveFacet(facet);
    this.module = editorContext.getModule();
    this.remoteXML = RemoteXML.getInstance(module);
    this.rebelXML = RebelXML.getInstance(module);
    this.configuration = configuration;

    // One shared listener re-derives all enabled states after any checkbox or radio change. Typing
    // in text fields does not trigger it.
    ActionListener visualUpdateAction = createRefreshVisualsAction();

    enableRebelCheckBox.addActionListener(visualUpdateAction);
    httpAuthCheckBox.addActionListener(visualUpdateAction);
    offRadioButton.addActionListener(visualUpdateAction);
    useSettingsOfModuleRadioButton.addActionListener(visualUpdateAction);
    useSpecificSettingsRadioButton.addActionListener(visualUpdateAction);

    init();
    // Needed once here because setSelected calls in init do not fire action listeners, so enabled
    // states would otherwise stay at their defaults.
    refreshVisuals();

    /* init this after everything else */
    afterSetupTrigger = new TriggerBuffer<Object>(new TriggerAction<Object>() {

      // The collected trigger data is ignored; firing only drains the queue of pending checks.
      @Override
      public void onTrigger(Collection<Object> data) {
        executeRunnables();
      }

      // Runs each queued check, then removes it, all under the queue's lock, so
      // warnOnCircularDependency cannot add entries mid-iteration. If a check throws, it and any
      // later entries stay queued.
      private void executeRunnables() {
        synchronized (runnables) {
          for (Iterator<Runnable> it = runnables.iterator(); it.hasNext(); ) {
            Runnable runnable = it.next();
            runnable.run();
            it.remove();
          }
        }
      }
    }, TimeAmount.seconds(1));
  }

  /**
   * Radio choice comes from the configuration: remoting disabled selects Off; enabled with a
   * master name selects the module option; enabled with no master selects specific settings. For
   * example, remoting on and master "core" gives the module option.
   */
  private void init() {
    final Module[] modules = ModuleManager.getInstance(module.getProject()).getModules();
    final String master = configuration.getMasterModuleName();
    if (!configuration.isRemotingEnabled()) {
      offRadioButton.setSelected(true);
    } else if (master != null) {
      useSettingsOfModuleRadioButton.setSelected(true);
    } else {
      useSpecificSettingsRadioButton.setSelected(true);
    }

    urlField.setText(configuration.getUrl());
    autoSyncCheckBox.setSelected(configuration.isAutosync());
    securityCheckBox.setSelected(configuration.isSecure());
    deleteFilesCheckBox.setSelected(configuration.isDeleteUnindexed());
    scanAllModuleFilesCheckBox.setSelected(configuration.isScanAllFiles());
    httpAuthCheckBox.setSelected(configuration.isHttpAuthEnabled());

    // The current module is filtered out first, so the combo can be empty in a single-module
    // project.
    moduleComboBox.populate(removeInvalidModules(modules));
    if (master != null) {
      // A master name that matches no project module leaves the combo selection untouched.
      Module m = Util.getModuleByName(modules, master);
      if (m != null) {
        // sanity check in case getModuleByName() returned null.
        if (moduleComboBox.getLength() > 0) {
          moduleComboBox.setSelectedItem(m.getName());
        }

      }
    }
    // The checkbox mirrors whether the file is on disk, not a stored flag.
    enableRebelCheckBox.setSelected(rebelXML.getFile().exists());
  }

  /**
   * Keeps the original module order and drops only entries rejected by isValidModuleForCombobox.
   */
  private Module[] removeInvalidModules(Module[] modules) {
    LinkedList<Module> list = new LinkedList<Module>();
    for (Module m : modules) {
      if (isValidModuleForCombobox(m)) {
        list.add(m);
      }
    }
    return list.toArray(new Module[list.size()]);
  }

  /**
   * Excludes this tab's own module so it cannot be chosen as its own master.
   */
  private boolean isValidModuleForCombobox(Module m) {
    return !m.equals(module);
  }

  /**
   * Enablement forms a hierarchy: the main checkbox gates the three radios; the URL and sync
   * options also need specific settings; the credential fields additionally need HTTP auth. The
   * combo needs the module option and at least one entry.
   */
  private void refreshVisuals() {
    final boolean rebelEnabled = enableRebelCheckBox.isSelected();
    final boolean remotingEnabled = !offRadioButton.isSelected();
    final boolean specificEnabled = useSpecificSettingsRadioButton.isSelected();
    final boolean chooseModuleEnabled = useSettingsOfModuleRadioButton.isSelected();
    final boolean httpAuthEnabled = httpAuthCheckBox.isSelected();
    offRadioButton.setEnabled(rebelEnabled);
    useSettingsOfModuleRadioButton.setEnabled(rebelEnabled);
    useSpecificSettingsRadioButton.setEnabled(rebelEnabled);
    // Because the radios share a ButtonGroup, specificEnabled already implies remotingEnabled;
    // both are checked anyway.
    autoSyncCheckBox.setEnabled(rebelEnabled && remotingEnabled && specificEnabled);
    securityCheckBox.setEnabled(rebelEnabled && remotingEnabled && specificEnabled);
    urlField.setEnabled(rebelEnabled && remotingEnabled && specificEnabled);
    deleteFilesCheckBox.setEnabled(rebelEnabled && remotingEnabled && specificEnabled);
    scanAllModuleFilesCheckBox.setEnabled(rebelEnabled && remotingEnabled && specificEnabled);
    httpAuthCheckBox.setEnabled(rebelEnabled && remotingEnabled && specificEnabled);
    lblUsername.setEnabled(rebelEnabled && remotingEnabled && specificEnabled && httpAuthEnabled);
    lblPassword.setEnabled(rebelEnabled && remotingEnabled && specificEnabled && httpAuthEnabled);
    txtUsername.setEnabled(rebelEnabled && remotingEnabled && specificEnabled && httpAuthEnabled);
    txtPassword.setEnabled(rebelEnabled && remotingEnabled && specificEnabled && httpAuthEnabled);
    // With no other modules, the combo stays disabled even when the module option is selected.
    moduleComboBox.setEnabled(moduleComboBox.getLength() > 0 && rebelEnabled && remotingEnabled && chooseModuleEnabled);

    // The checkbox is locked only while it is unchecked and the module does not allow the file, so
    // a checked box can still be cleared.
    if (!RebelXmlUtils.isRebelXmlAllowed(module) && !enableRebelCheckBox.isSelected()) {
      enableRebelCheckBox.setEnabled(false);
    } else {
      enableRebelCheckBox.setEnabled(true);
    }
  }

  private ActionListener createRefreshVisualsAction() {
    return new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        refreshVisuals();
      }
    };
  }

  /**
   * Title shown on the facet tab.
   */
  @Override
  public String getDisplayName() {
    return "JRebel";
  }

  /**
   * Returns the panel already built in the constructor; no new component is created per call.
   */
  @Override
  public JComponent createComponent() {
    return rootPane;
  }

  /**
   * Has a side effect: before comparing, it may show one "URL missing" notification if the main
   * checkbox is on and specific settings have an empty URL, or the module option is chosen and the
   * facet's configuration proxy has no URL.
   */
  @Override
  public boolean isModified() {
    if (!hasShownError
        && enableRebelCheckBox.isSelected()
        && useSpecificSettingsRadioButton.isSelected()
        && urlField.getText().isEmpty()) {
      new ShowNotification("URL missing", urlField);
      hasShownError = true;
    } else if (!hasShownError
        && enableRebelCheckBox.isSelected()
        && useSettingsOfModuleRadioButton.isSelected()) {
      JRebelFacet facet = JRebelFacet.getInstance(module);
      if (facet != null && facet.getConfigurationProxy().getUrl() == null) {
        new ShowNotification("URL missing", moduleComboBox);
        hasShownError = true;
      }
    }


    // A mismatch between the checkbox and the file on disk counts as a change, because apply will
    // create or delete that file.
    if (rebelXML.getFile().exists() != enableRebelCheckBox.isSelected()) {
      return true;
    }
    String master = configuration.getMasterModuleName();
    // Parses as (master == null) == selected, so it is true when there is no master but the module
    // option is chosen, or a master is stored but another option is chosen.
    if (master == null == useSettingsOfModuleRadioButton.isSelected()) {
      return true;
    }
    //if remoting is to be disable and it is enabled already,
    // then treat this as unsaved change. We have to be
    // sure that remoting files would be removed on "apply".
    if (offRadioButton.isSelected() && configuration.isRemotingEnabled()) {
      return true;
    }

    // The selected module is compared by name. With an empty combo this comparison is skipped,
    // since there is no selection to read.
    if (master != null) {
      if (moduleComboBox.getLength() > 0) {
        if (!master.equals(moduleComboBox.getSelectedInstance().getName())) {
          return true;
        }
      }
    }

    // In specific mode, a stored master or disabled remoting already differs from the form;
    // otherwise, each field is compared in turn.
    if (useSpecificSettingsRadioButton.isSelected()) {
      if (!configuration.isRemotingEnabled())
        return true;
      if (configuration.getMasterModuleName() != null)
        return true;
      if (configuration.isDeleteUnindexed() != deleteFilesCheckBox.isSelected())
        return true;
      if (compareConfigWithUI(configuration.getUrl(), urlField))
        return true;
      if (autoSyncCheckBox.isSelected() != configuration.isAutosync())
        return true;
      if (securityCheckBox.isSelected() != configuration.isSecure())
        return true;
      if (configuration.isScanAllFiles() != scanAllModuleFilesCheckBox.isSelected()) {
        return true;
      }
      // Credentials are compared even while HTTP auth is unchecked, so edited but disabled text
      // still counts as a change.
      if (httpAuthCheckBox.isSelected() != configuration.isHttpAuthEnabled()
          || compareConfigWithUI(configuration.getHttpUsername(), txtUsername)
          || compareConfigWithUI(configuration.getHttpPassword(), txtPassword)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true when the two values differ, treating a null stored value and an empty field as
   * equal. For example, null vs "" gives false, null vs "a" gives true, and "a" vs "a" gives
   * false.
   */
  private boolean compareConfigWithUI(String configString, JTextField uiField) {
    return ((configString != null || !uiField.getText().isEmpty()) && !uiField.getText().equals(configString));
  }

  @Override
  public void apply() throws ConfigurationException {
    // Runs first so the normalized URL is both shown and stored by applyRemotingSettings.
    normalizeUrlField();

    // remote can be disabled so save state before
    boolean wasRemoting = configuration.isRemotingEnabled();
    // Captured before conditionalGenerate may create the file, so the later deletion branch sees
    // the state from before apply.
    boolean wasRebel = rebelXML.getFile().exists();
    if (!wasRebel && enableRebelCheckBox.isSelected()) {
      GenerateRebelAction.conditionalGenerate(module);
    }
    // Remoting files are removed only when remoting was on before this apply, since
    // applyRemotingSettings has already overwritten the flag.
    if (offRadioButton.isSelected()) {
      applyRemotingSettings(false);
      if (wasRemoting) {
        RemotingUtils.getInstance(module).deleteRemoting();
      }
    } else {
      // Even in module mode, remoting is stored as enabled, and the stored master name decides
      // where settings come from.
      applyRemotingSettings(true);
      RemotingUtils.getInstance(module).initRemoting(false);
    }

    // Deletion happens only when the file existed before apply and the box is now cleared; a file
    // created just above is never deleted in the same call.
    if (wasRebel) {
      if (!enableRebelCheckBox.isSelected()) {
        // The deletion runs in a write action, as the platform requires for changes to virtual
        // files.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            try {
              // If the file is no longer found, the lookup yields null and the exception path
              // falls back to a direct delete through RebelXML.
              LocalFileSystem.getInstance().refreshAndFindFileByIoFile(rebelXML.getFile()).delete(this);
            } catch (Exception e) {
              log.warn(e);
              rebelXML.delete();
            } finally {
              // Delete listeners are notified whether the virtual-file delete or the fallback ran.
              rebelXML.notifyDeleteListeners();
            }
            try {
              LocalFileSystem.getInstance().refreshAndFindFileByIoFile(remoteXML.getFile()).delete(this);
            } catch (Exception e) {
              log.warn(e);
              remoteXML.delete();
            } finally {
              remoteXML.notifyDeleteListeners();
            }
          }
        });
      }
    }
  }

  /**
   * Copies every form field into the configuration, with remoting taken from the argument. The
   * master name is set only when the module option is selected and the combo has a selection;
   * otherwise it is cleared to null.
   */
  public void applyRemotingSettings(boolean remotingEnabled) {
    configuration.setMasterModuleName(useSettingsOfModuleRadioButton.isSelected() && moduleComboBox.getSelectedInstance() != null
        ? moduleComboBox.getSelectedInstance().getName() : null);
    configuration.setDeleteUnindexed(deleteFilesCheckBox.isSelected());
    configuration.setAutosync(autoSyncCheckBox.isSelected());
    configuration.setRemotingEnabled(remotingEnabled);
    configuration.setSecure(securityCheckBox.isSelected());
    configuration.setScanAllFiles(scanAllModuleFilesCheckBox.isSelected());
    configuration.setUrl(urlField.getText());
    configuration.setHttpAuthEnabled(httpAuthCheckBox.isSelected());
    configuration.setHttpUsername(txtUsername.getText());
    configuration.setHttpPassword(txtPassword.getText());

    // Runs after the configuration is updated, because the queued check reads the stored master
    // name rather than the form.
    warnOnCircularDependency();
  }


  /**
   * Queues a check and schedules the trigger rather than running the check inline; queueing
   * happens under the same lock executeRunnables uses.
   */
  private void warnOnCircularDependency() {
    synchronized (runnables) {
      runnables.add(new Runnable() {
        @Override
        public void run() {
          // Modules and facets are read again when the check runs, not captured at queue time.
          Module[] modules = ModuleManager.getInstance(module.getProject()).getModules();
          JRebelFacet facet = JRebelFacet.getInstance(module);
          if (facet == null) {
            return;
          }
          // Returns without a warning if this module has no facet, no master, or a master name
          // that matches no current module.
          String mastername = ((JRebelFacetConfiguration) facet.getConfiguration()).getMasterModuleName();
          if (mastername == null) {
            return;
          }
          Module master = Util.getModuleByName(modules, mastername);
          if (master == null) {
            return;
          }
          // Warns if the master has no facet, has remoting disabled, or itself names a master. For
          // example, A using B while B uses C gives a warning on A, because chains are not
          // accepted.
          facet = JRebelFacet.getInstance(master);
          if (facet == null) {
            //TODO give notification that master is not jrebel module
            warnBadDependency();
            return;
          }
          if (!RemotingUtils.getInstance(master).isRemotingEnabled()) {
            warnBadDependency();
            return;
          }
          if (((JRebelFacetConfiguration) facet.getConfiguration()).getMasterModuleName() != null) {
            warnBadDependency();
            return;
          }
        }
      });
      afterSetupTrigger.scheduleTrigger();
    }
  }


  /**
   * Shows a warning popup for this module's project that stays for 25 seconds and names the module
   * in bold.
   */
  private void warnBadDependency() {
    //TODO write better message
    PopupManager.getInstance().create(module.getProject())
        .setWarning()
        .setDuration(TimeAmount.seconds(25))
        .setTitle(HtmlUtils.fullJRebelHtml("", " Remote server configuration for this module is invalid."))
        .setText(HtmlUtils.fat(module.getName())
            + " is set up to depend on a configuration of another module,<br/>"
            + " that does not have remote server set up correctly or is itself dependent on another<br/>"
            + " module").execute();
  }

  @Override
  public void disposeUIResources() {
  }

  private void normalizeUrlField() {
    String url = urlField.getText().trim();
    if (!url.isEmpty() && !url.startsWith("http")) {
      url = "http://" + url;
      urlField.setText(url);
    }
    // Uses the local url, so a scheme added just above is kept when the slash is appended.
    if (!url.isEmpty() && !url.endsWith("/")) {
      urlField.setText(url + "/");
    }
  }

  /**
   * Unlike init, this also reloads the username and password fields. It does not repopulate the
   * combo, so it relies on the list built in init.
   */
  @Override
  public void reset() {
    enableRebelCheckBox.setSelected(rebelXML.getFile().exists());
    urlField.setText(configuration.getUrl());
    autoSyncCheckBox.setSelected(configuration.isAutosync());
    securityCheckBox.setSelected(configuration.isSecure());
    deleteFilesCheckBox.setSelected(configuration.isDeleteUnindexed());
    scanAllModuleFilesCheckBox.setSelected(configuration.isScanAllFiles());
    httpAuthCheckBox.setSelected(configuration.isHttpAuthEnabled());
    txtUsername.setText(configuration.getHttpUsername());
    txtPassword.setText(configuration.getHttpPassword());

    // A stored master selects the module option; otherwise, the radio follows the remoting flag,
    // and the combo falls back to its first entry when it has one.
    Module[] modules = ModuleManager.getInstance(module.getProject()).getModules();
    if (configuration.getMasterModuleName() != null) {
      moduleComboBox.setSelectedItem(Util.getModuleByName(modules, configuration.getMasterModuleName()));
      useSettingsOfModuleRadioButton.setSelected(true);
    } else {
      if (configuration.isRemotingEnabled()) {
        useSpecificSettingsRadioButton.setSelected(true);
      } else {
        offRadioButton.setSelected(true);
      }
      if (moduleComboBox.getLength() > 0) {
        moduleComboBox.setSelectedIndex(0);
      }
    }

  }

  /* UI Stuff */

  private void createUIComponents() {
    // These two components are created before the layout code runs, because that code adds them
    // without constructing them.
    link = new JHyperLabel("What is it?", "http://manuals.product.example/remoting/");

    // Shows each module by its name in the combo.
    moduleComboBox = new ItemComboBox<Module>() {
      @Override
      public String getDisplayName(Module element) {
        return element.getName();
      }

    };
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // Builds nested grid panels in which row and column indices place each control.
    // createUIComponents must run first so that link and moduleComboBox are not null when they are
    // added.
    createUIComponents();
    rootPane = new JPanel();
    rootPane.setLayout(new GridLayoutManager(4, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    final Spacer spacer1 = new Spacer();
    rootPane.add(spacer1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPane.add(panel1, new GridConstraints(0, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    panel1.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, SystemColor.activeCaptionBorder));
    enableRebelCheckBox = new JCheckBox();
    this.$$$loadButtonText$$$(enableRebelCheckBox, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.facet.generate.xml"));
    panel1.add(enableRebelCheckBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    final Spacer spacer2 = new Spacer();
    panel1.add(spacer2, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
    final JSeparator separator1 = new JSeparator();
    panel1.add(separator1, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 0, null, null, null));
    final JLabel label1 = new JLabel();
    label1.setText("JRebel configuration");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    rootPane.add(panel2, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(5, 5, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel2.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    panel3.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, SystemColor.activeCaptionBorder));
    final JPanel panel4 = new JPanel();
    panel4.setLayout(new GridLayoutManager(6, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel3.add(panel4, new GridConstraints(4, 0, 1, 5, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    panel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final JLabel label2 = new JLabel();
    label2.setText("Application URL:");
    panel4.add(label2, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    final JPanel panel5 = new JPanel();
    panel5.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel4.add(panel5, new GridConstraints(5, 0, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    final JPanel panel6 = new JPanel();
    panel6.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel5.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, 3, null, null, null));
    panel6.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    final Spacer spacer3 = new Spacer();
    panel6.add(spacer3, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, 6, null, null, null));
    securityCheckBox = new JCheckBox();
    securityCheckBox.setText("Use encrypted connection (recommended)");
    panel6.add(securityCheckBox, new GridConstraints(1, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    autoSyncCheckBox = new JCheckBox();
    autoSyncCheckBox.setText("Synchronize on build");
    panel6.add(autoSyncCheckBox, new GridConstraints(0, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    deleteFilesCheckBox = new JCheckBox();
    deleteFilesCheckBox.setText("Delete unindexed files from remote server on synchronization");
    deleteFilesCheckBox.setToolTipText("Deselect to keep unindexed project files on the remote server. When this feature is enabled, any project files removed or missing on the local workstation are also removed on the remote server.");
    panel6.add(deleteFilesCheckBox, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    scanAllModuleFilesCheckBox = new JCheckBox();
    scanAllModuleFilesCheckBox.setText("Scan all module files for changes on synchronization");
    panel6.add(scanAllModuleFilesCheckBox, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    urlField = new JTextField();
    panel4.add(urlField, new GridConstraints(1, 0, 1, 3, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, 0, null, new Dimension(150, -1), null));
    httpAuthCheckBox = new JCheckBox();
    httpAuthCheckBox.setText("HTTP Authentication");
    panel4.add(httpAuthCheckBox, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    lblUsername = new JLabel();
    lblUsername.setText("Username");
    panel4.add(lblUsername, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    txtUsername = new JTextField();
    panel4.add(txtUsername, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, 0, null, new Dimension(150, -1), null));
    lblPassword = new JLabel();
    lblPassword.setText("Password");
    panel4.add(lblPassword, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    txtPassword = new JPasswordField();
    panel4.add(txtPassword, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, 6, 0, null, new Dimension(150, -1), null));
    offRadioButton = new JRadioButton();
    offRadioButton.setText("Off");
    panel3.add(offRadioButton, new GridConstraints(1, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    useSettingsOfModuleRadioButton = new JRadioButton();
    useSettingsOfModuleRadioButton.setText("Use settings of Module:");
    panel3.add(useSettingsOfModuleRadioButton, new GridConstraints(2, 0, 1, 2, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    useSpecificSettingsRadioButton = new JRadioButton();
    useSpecificSettingsRadioButton.setText("Use specific settings:");
    panel3.add(useSpecificSettingsRadioButton, new GridConstraints(3, 0, 1, 4, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 3, 0, null, null, null));
    link.setToolTipText("http://www.product.example/software/remoting/");
    link.setText("What is it?");
    panel3.add(link, new GridConstraints(1, 4, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    panel3.add(moduleComboBox, new GridConstraints(2, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final Spacer spacer4 = new Spacer();
    panel3.add(spacer4, new GridConstraints(2, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 1, null, null, null));
    final JSeparator separator2 = new JSeparator();
    panel3.add(separator2, new GridConstraints(0, 1, 1, 4, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, 6, 0, null, null, null));
    final JLabel label3 = new JLabel();
    label3.setText("JRebel remote servers");
    panel3.add(label3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, 0, 0, null, null, null));
    // Grouping the three radios makes selecting one deselect the others; refreshVisuals and
    // isModified depend on that.
    final ButtonGroup buttonGroup;
    buttonGroup = new ButtonGroup();
    buttonGroup.add(offRadioButton);
    buttonGroup.add(useSettingsOfModuleRadioButton);
    buttonGroup.add(useSpecificSettingsRadioButton);
  }

  /**
   * @noinspection ALL
   */
  private void $$$loadButtonText$$$(AbstractButton component, String text) {
    // Removes '&' markers from the text and uses the first unescaped marked character as the
    // mnemonic. For example, "&Save" gives text "Save" with mnemonic 'S' at index 0, "A&&B" gives
    // "A&B" with no mnemonic, and a trailing '&' is dropped.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        // A doubled '&' keeps one literal ampersand, and only the first real marker sets the
        // mnemonic.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    component.setText(result.toString());
    if (haveMnemonic) {
      component.setMnemonic(mnemonic);
      component.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    // Same panel as createComponent returns.
    return rootPane;
  }

}
