/*
 * Builds and drives the General tab of the facet editor. It has a checkbox that turns rebel.xml
 * generation on or off, an optional override of the folder the XML files live in (a path relative
 * to the module folder), and buttons to regenerate or open rebel.xml. Each control writes its
 * value into the controller's shared storage under a PropKey, then calls refreshVisuals, which
 * works out from storage which controls are enabled and what error text shows. doValidate rejects
 * a bad override folder. doApply turns the stored state into file work: it moves rebel.xml and
 * rebel-remote.xml when a location key changed, generates a file when there is none to move, or
 * deletes rebel.xml when generation is switched off. The constructor must build the widgets before
 * it reads the module and wires the listeners.
 */
package com.talnolio.javarebel.idea.plugin.facet.tabs;

import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.command.UndoConfirmationPolicy;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.JBColor;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.uiDesigner.core.Spacer;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.io.File;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

/**
 * The tab's state lives in the controller's storage, not in the widgets, and refreshVisuals
 * rewrites the widgets from that storage whenever a value changes.
 */
public class GeneralTab extends AbstractJRebelTab {
  private static final Log log = Log.getInstance(GeneralTab.class);

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(GeneralTab.class);

  /**
   * Unlike the other controls this one is public. init first seeds it from whether rebel.xml
   * exists, but the refreshVisuals call right after init overwrites it with
   * PropKey.KEY_JREBEL_ENABLED from storage.
   */
  public JCheckBox enableRebelCheckBox;

  private JPanel rootPane;

  private JCheckBox checkboxOverrideConfFileLocation;

  private JButton buttonRegenerateRebelXml;

  private JButton buttonOpenRebelXml;

  private JLabel labelError;

  private JHyperLabel labelRestoreDefault;

  private JLabel labelDefaultConfigFileLocation;

  /**
   * Holds the override folder as a module-relative path with forward slashes. The browse dialog's
   * accessor only ever writes relative paths into it.
   */
  private TextFieldWithBrowseButton textFieldCustomPath;

  private Module module;

  /**
   * Handle for the module's rebel.xml, fetched once. doApply asks it whether the file exists and
   * reads its current file to find the folder to move from.
   */
  private RebelXML rebelXML;

  /**
   * Computed once in the constructor. It feeds the default-location label and the Restore default
   * link, and the path field shows it whenever no override path is stored.
   */
  private final String defaultRelativeXmlPath;

  /**
   * Order matters. $$$setupUI$$$ creates every widget field, and module must be set before
   * makeRelativePathToXmlFolder, which resolves the module folder through it.
   */
  public GeneralTab(TabController controller, FacetEditorContext editorContext) {
    super(controller);
    this.$$$setupUI$$$();

    JRebelFacet facet = (JRebelFacet)editorContext.getFacet();
    JRebelFacetAction.saveFacet(facet);

    this.module = editorContext.getModule();

    this.rebelXML = RebelXML.getInstance(this.module);

    this.defaultRelativeXmlPath = makeRelativePathToXmlFolder();

    this.setDefaultConfigFileLocation(defaultRelativeXmlPath);

    // init copies stored values into the widgets. refreshVisuals(false) then sets enabled states
    // from storage and writes the stored or default path into the field.
    this.init();
    this.refreshVisuals(false);

    // The new flag is stored before refreshVisuals runs, because refreshVisuals reads storage
    // rather than the checkbox.
    this.enableRebelCheckBox.addActionListener(e -> {
      controller.getStorage().set(PropKey.KEY_JREBEL_ENABLED, enableRebelCheckBox.isSelected());

      this.refreshVisuals(false);
    });

    // Each edit stores the normalized path. A blank field stores null, and readers of the key
    // treat null as use the default folder.
    this.textFieldCustomPath.getTextField().getDocument().addDocumentListener(new DocumentListener() {
      private void onChange() {
        String value = getNormalizedCustomFolderPathValue();

        if (value.trim().isEmpty()) {
          value = null;
        }
        controller.getStorage().set(PropKey.KEY_TEXT_PATH_CONFIG_FILE_LOCATION, value);

        // Passing true stops refreshVisuals from writing the field while the document is still
        // notifying listeners; Swing throws IllegalStateException on a document mutation during
        // notification.
        GeneralTab.this.refreshVisuals(true);
      }

      @Override
      public void insertUpdate(DocumentEvent e) {
        this.onChange();
      }

      @Override
      public void removeUpdate(DocumentEvent e) {
        this.onChange();
      }

      @Override
      public void changedUpdate(DocumentEvent e) {
        this.onChange();
      }
    });

    this.buttonOpenRebelXml.addActionListener(e -> processOpenRebelXml());
    this.buttonRegenerateRebelXml.addActionListener(e -> processReGenerateRebelXml());

    // Setting the text fires the document listener above, so the default path reaches storage just
    // like typed input does.
    this.labelRestoreDefault.setMouseClickActionListener(e -> this.textFieldCustomPath.setText(defaultRelativeXmlPath));

    // Same pattern as the enable checkbox: store first, then redraw from storage.
    this.checkboxOverrideConfFileLocation.addActionListener(e -> {
      controller.getStorage()
                .set(PropKey.KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION,
                     this.checkboxOverrideConfFileLocation.isSelected());

      this.refreshVisuals(false);
    });

    // The chooser picks a single folder, starts at the module folder and hides file system roots
    // and ignored files. setText below still rejects any chosen folder that is not under the
    // module folder.
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor();

    descriptor.setRoot(moduleFolder());
    descriptor.setShowFileSystemRoots(false);
    descriptor.setHideIgnored(true);

    // The accessor converts between the field's module-relative text and the absolute folder path
    // the chooser works with, in both directions.
    this.textFieldCustomPath.addBrowseFolderListener("Choose Destination Folder", "Choose folder", this.module
        .getProject(), descriptor, new TextComponentAccessor<JTextField>() {
          @Override
          public String getText(JTextField textField) {
            // Gives the chooser its starting folder: the folder named by the field if it resolves
            // under the module folder, else the module folder. For example, field
            // src/main/resources gives <module>/src/main/resources, and a path that does not exist
            // gives <module>.
            VirtualFile moduleFolder = moduleFolder();

            VirtualFile workingDir = moduleFolder()
                                                  .findFileByRelativePath(GeneralTab.this
                                                      .getNormalizedCustomFolderPathValue());

            // A relative path with .. segments can resolve to a folder outside the module folder.
            // Such a folder has no relative path back to the module, so the module folder is used
            // instead.
            if (workingDir != null && findRelativePath(workingDir, moduleFolder) == null) {
              // prevent using folders outside project
              workingDir = null;
            }

            return workingDir == null ? moduleFolder.getCanonicalPath() : workingDir.getCanonicalPath();
          }

          @Override
          public void setText(JTextField textField, @NotNull String folderAbsFullPath) {
            VirtualFile moduleFolder = moduleFolder();

            // The refresh makes a folder just created in the dialog visible before the lookup. If
            // the lookup still returns null, the field is left as it was.
            VirtualFile destFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(folderAbsFullPath);

            if (destFile != null) {
              String relativePath = findRelativePath(destFile, moduleFolder);

              // Only a folder under the module folder gets a relative path written into the field.
              // Otherwise the field keeps its old text, an error balloon is shown and a warning is
              // logged.
              if (relativePath != null) {
                textField.setText(relativePath);
              } else {
                // The bounds only supply the width and height, so the balloon points at the middle
                // of the field's bottom edge, in the field's own coordinates.
                Rectangle rect = textField.getBounds();

                JBPopupFactory.getInstance()
                              .createHtmlTextBalloonBuilder("Only project sub-folders allowed!",
                                                            MessageType.ERROR, null)
                              .createBalloon()
                              .show(new RelativePoint(textField, new Point(rect.width / 2, rect.height)),
                                    Balloon.Position.below);

                log.warn("Can't build relative path for {}", folderAbsFullPath);
              }
            }
          }
        });

    this.labelError.setForeground(JBColor.RED);
  }

  @Nullable
  private static String findRelativePath(@NotNull VirtualFile file, @NotNull VirtualFile ancestor) {
    return VfsUtil.getRelativePath(file, ancestor, File.separatorChar);
  }

  /** The module's directory in the IDE's file system. */
  private VirtualFile moduleFolder() {
    // Looks the module path up in the local file system, so the result is whatever VirtualFile
    // that file system knows for it.
    return LocalFileSystem.getInstance().findFileByIoFile(RebelXmlUtils.getModulePath(this.module).toFile());
  }

  /**
   * Gives the absolute folder that rebel.xml should live in under the stored options. With the
   * override flag off, or no path stored, it is the module folder plus the default relative path.
   * Example: module /work/app, flag on, stored conf gives /work/app/conf; flag on with null stored
   * gives /work/app/<default>.
   */
  private File makeXmlFolderPathForCurrentOptions() {
    String moduleDirPath = RebelXmlUtils.getModulePath(this.module).toString();

    // Recomputed on each call rather than read from defaultRelativeXmlPath, so it reflects the
    // standard root as it is now.
    String moduleSubpathToXmlFolder = this.makeRelativePathToXmlFolder();

    if (this.controller.getStorage().get(PropKey.KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION)) {
      String value = this.controller.getStorage().get(PropKey.KEY_TEXT_PATH_CONFIG_FILE_LOCATION);
      moduleSubpathToXmlFolder = value == null ? moduleSubpathToXmlFolder : value;
    }

    return new File(moduleDirPath, moduleSubpathToXmlFolder);
  }

  /**
   * Appends a trailing slash so that prefix tests compare whole folder names. /a/b/ is not a
   * prefix of /a/bc/, while /a/b would be a prefix of /a/bc.
   */
  private static String addUnixSeparatorIfNeeded(String path) {
    return path.endsWith("/") ? path : path + "/";
  }

  /**
   * Expresses the standard XML root relative to the module folder, with forward slashes. Example:
   * module /work/app and root /work/app/src/main/resources give src/main/resources. A root outside
   * the module folder comes back as its absolute path with forward slashes.
   */
  private String makeRelativePathToXmlFolder() {
    VirtualFile moduleFolder = moduleFolder();

    File defaultXmlFolder = new RebelXmlUtils(this.module).findStandardXMLRoot().toFile();

    // VirtualFile paths already use forward slashes, so only the java.io path below needs
    // separatorsToUnix before the two are compared.
    String unixSeparatedModuleFolder = addUnixSeparatorIfNeeded(moduleFolder.getPath());

    String defaultXmlFolderAbsPath = FilenameUtils.separatorsToUnix(defaultXmlFolder.getAbsolutePath());

    String unixSeparatedDefaultXmlFolderAbsPath = addUnixSeparatorIfNeeded(defaultXmlFolderAbsPath);

    // Both strings end in a slash here. A root equal to the module folder therefore leaves an
    // empty remainder, giving an empty relative path.
    if (unixSeparatedDefaultXmlFolderAbsPath.startsWith(unixSeparatedModuleFolder)) {
      String result = unixSeparatedDefaultXmlFolderAbsPath.substring(unixSeparatedModuleFolder.length());
      // Removes the slash added for the prefix test. For example, src/main/resources/ becomes
      // src/main/resources.
      if (result.endsWith("/") || result.endsWith("\\")) {
        result = result.substring(0, result.length() - 1);
      }

      return result;
    } else {
      return defaultXmlFolderAbsPath;
    }
  }

  /**
   * Rewrites the controls from storage. The enable checkbox is usable only if
   * isJRebelEnablementAllowed holds. The override checkbox and both buttons follow the enabled
   * flag. The path field, the Restore default link and the error check are live only when the
   * enabled flag and the override flag are both set. doNotSetPathField is true only when called
   * from the document listener.
   */
  private void refreshVisuals(boolean doNotSetPathField) {
    this.enableRebelCheckBox.setEnabled(this.isJRebelEnablementAllowed());
    this.enableRebelCheckBox.setSelected(this.controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED));

    String customSubfolder = this.controller.getStorage().get(PropKey.KEY_TEXT_PATH_CONFIG_FILE_LOCATION);

    // A null stored path means the default folder, so the field shows the default relative path in
    // that case.
    if (customSubfolder == null) {
      customSubfolder = this.defaultRelativeXmlPath;
    }

    if (!doNotSetPathField) {
      this.textFieldCustomPath.setText(customSubfolder);
    }

    // disable override config path checkbox if rebel.xml generation is disabled
    this.checkboxOverrideConfFileLocation
        .setEnabled(this.controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED));

    this.buttonOpenRebelXml.setEnabled(this.controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED));
    this.buttonRegenerateRebelXml.setEnabled(this.controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED));

    // Both flags must be set. When either is off the error label is blanked, so a stale message
    // from an earlier path does not linger.
    if (this.controller.getStorage().<Boolean>get(PropKey.KEY_JREBEL_ENABLED) && this.controller.getStorage().<Boolean>get(
        PropKey.KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION)) {
      this.textFieldCustomPath.setEnabled(true);
      this.labelRestoreDefault.setEnabled(true);

      this.updateErrorLabelForPath();

    } else {
      this.textFieldCustomPath.setEnabled(false);
      this.labelRestoreDefault.setEnabled(false);

      this.setErrorLabelText("");
    }
  }

  /**
   * True when the module may have a rebel.xml, or when one already exists. An existing file keeps
   * the checkbox usable even if generation is not allowed, so it can still be unchecked and the
   * file removed on apply.
   */
  private boolean isJRebelEnablementAllowed() {
    return new RebelXmlUtils(this.module).isRebelXmlAllowed() || RebelXML.getInstance(this.module).exists();
  }

  @Nonnull
  private String getNormalizedCustomFolderPathValue() {
    String origText = this.textFieldCustomPath.getText().trim();
    String normalized = FilenameUtils.normalizeNoEndSeparator(origText);

    String path = (normalized == null ? origText : normalized);

    // this path must contain only UNIX separators
    return FilenameUtils.separatorsToUnix(path);
  }

  @Nullable
  private String generateErrorMessageForCustomPath() {
    String result = null;

    if (this.checkboxOverrideConfFileLocation.isSelected()) {
      String normalizedPath = this.getNormalizedCustomFolderPathValue();
      VirtualFile moduleFolder = moduleFolder();

      VirtualFile theFolder = moduleFolder.findFileByRelativePath(normalizedPath);

      if (theFolder != null && theFolder.exists()) {
        // The added slash makes .idea and .idea/x match while .ideas does not.
        if (!addUnixSeparatorIfNeeded(normalizedPath).startsWith(".idea/")) {

          // check if it is not inside excluded folder
          {
            String fullFilePath = theFolder.getCanonicalPath();

            for (VirtualFile root : ModuleRootManager.getInstance(this.module).getExcludeRoots()) {
              // FileUtil.startsWith compares path prefixes at separator boundaries, so the folder
              // counts as excluded if it is an exclude root itself or lies anywhere below one.
              if (FileUtil.startsWith(fullFilePath, root.getPath())) {
                result = "Specified folder is marked as excluded!";
                break;
              }
            }
          }

          // Catches a path with .. segments that resolves to a real folder outside the module
          // folder.
          if (result == null && findRelativePath(theFolder, moduleFolder) == null) {
            result = "Please select a folder that is under project root folder.";
          }

        } else {
          // theFolder is Intellij IDEA settings folder
          result = "Specified folder is Intellij IDEA settings folder.";
        }
      } else {
        result = "Specified folder does not exist!";
      }
    }

    return result;
  }

  private void updateErrorLabelForPath() {
    this.setErrorLabelText(this.generateErrorMessageForCustomPath());
  }

  /**
   * The path is HTML-escaped before it goes into the markup, so characters such as < or & show
   * literally instead of being read as HTML.
   */
  private void setDefaultConfigFileLocation(String path) {
    final String pattern = "<html><body>Default configuration file location: <b>%s</b></body></html>";

    SwingUtils.safeSwingOperation(() -> this.labelDefaultConfigFileLocation
        .setText(String.format(pattern, StringEscapeUtils.escapeHtml3(path))));
  }

  /**
   * Null or blank text puts three spaces in the label. Any other text is HTML-escaped and wrapped
   * in a div.
   */
  private void setErrorLabelText(@Nullable String text) {
    if (text != null && !text.trim().isEmpty()) {
      SwingUtils.safeSwingOperation(() -> this.labelError
          .setText(String.format("<html><body><div>%s</div></body></html>", StringEscapeUtils.escapeHtml3(text))));
    } else {
      SwingUtils.safeSwingOperation(() -> this.labelError.setText("   "));
    }
  }

  /**
   * Seeds the widgets from storage. Changing the path field's text here can fire the document
   * listener, which writes the normalized text back under KEY_TEXT_PATH_CONFIG_FILE_LOCATION.
   */
  private void init() {
    this.enableRebelCheckBox.setSelected(this.rebelXML.exists());
    this.checkboxOverrideConfFileLocation
        .setSelected(this.controller.getStorage().get(PropKey.KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION));
    this.textFieldCustomPath.setText(this.controller.getStorage().get(PropKey.KEY_TEXT_PATH_CONFIG_FILE_LOCATION));
  }

  @Override
  public String getDisplayName() {
    return "General";
  }

  @Override
  @NotNull
  public JComponent createComponent() {
    return this.rootPane;
  }

  @Override
  public boolean isModified() {
    // Modification tracking belongs to the controller, which sees changes made through any tab
    // that shares its storage.
    return this.controller.isModified();
  }

  @Override
  public void doApply() {
    // Captured before any file work, because moving, generating or deleting changes what exists()
    // reports.
    final boolean oldRebelXmlPresented = this.rebelXML.exists();

    try {
      boolean generateNew = false;

      if (this.controller.getStorage().get(PropKey.KEY_JREBEL_ENABLED)) {
        // 1. Check if location is changed, config file location, default location
        if (this.controller.getStorage().hasChangedAny(PropKey.KEY_FLAG_OVERRIDE_CONFIG_FILE_LOCATION,
                                                  PropKey.KEY_TEXT_PATH_CONFIG_FILE_LOCATION)) {

          // 2) move rebel xml files to the new location
          File newFolder = this.makeXmlFolderPathForCurrentOptions();

          log.info("New folder for XML files is {}", newFolder);

          if (oldRebelXmlPresented) {
            File oldFolder = this.rebelXML.getFile().getParentFile();

            // pathsEqual follows the platform's case rules, so on a case-insensitive file system
            // two paths that differ only in case count as the same folder and nothing moves.
            if (!FileUtil.pathsEqual(newFolder.getPath(), oldFolder.getPath())) {
              log.info("Move XML files from {} to {}", oldFolder, newFolder);

              // A move does not regenerate; the files keep their content and only change folder.
              this.moveXmlDescriptorsToNewFolder(oldFolder, newFolder);
            } else {
              log.info("XML files not moved because target folder is the same {}", newFolder);
            }
          } else {
            log.info("old rebel XML file is not presented for move : {}", this.rebelXML.getFile());

            // old file not presented - generate new
            generateNew = true;
          }
        } else {
          // Create rebel.xml if JRebel enabled
          generateNew = true;
        }

        // Generation goes through processReGenerateRebelXml, which writes console messages around
        // RebelXML.generate(true).
        if (generateNew) {
          this.rebelXML.updateForLocationChange();
          this.processReGenerateRebelXml();
        }
      } else {
        // JRebel is disabled, do nothing if old rebel.xml is not presented
        // Delete if presented

        if (oldRebelXmlPresented) {
          this.rebelXML.delete();
        }
      }
    } finally {
      this.rebelXML.updateForLocationChange();
    }
  }

  @Override
  public void doValidate() throws ConfigurationException {
    String errorText = this.generateErrorMessageForCustomPath();

    if (errorText != null) {
      throw new ConfigurationException(String.format("Please fix XML path issue : %s", errorText));
    }
  }

  /**
   * Moves rebel.xml and rebel-remote.xml from oldFolder into toFolder. The target folder must
   * already exist in the file system, otherwise nothing moves and a warning is logged. Each file
   * is moved on its own, and a source file that is missing is skipped.
   */
  private void moveXmlDescriptorsToNewFolder(File oldFolder, File toFolder) {
    VirtualFile newTargetFolder = this.findVirtualFile(toFolder);

    if (newTargetFolder == null) {
      log.warn("Can't move rebel xml files into new folder because it is not found : {}", toFolder);
      return;
    }

    VirtualFile rebelXml = this.findVirtualFile(new File(oldFolder, "rebel.xml"));
    VirtualFile rebelRemoteXml = this.findVirtualFile(new File(oldFolder, "rebel-remote.xml"));

    this.moveFileToFolder(rebelXml, newTargetFolder);
    this.moveFileToFolder(rebelRemoteXml, newTargetFolder);
  }

  private VirtualFile findVirtualFile(File file) {
    // refreshAndFindFileByIoFile refreshes the virtual file system before the lookup, so files
    // created on disk since the last refresh are found.
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file);
  }

  /**
   * The move runs as a command of the module's project through CommandProcessor, with no undo
   * confirmation requested, and the whole call is handed to UiUtil.uiAction.
   */
  private void moveFileToFolder(VirtualFile file, VirtualFile newTargetFolder) {
    if (file == null || !file.exists()) {
      return;
    }

    Runnable r = () -> this.moveFileToFolderInsideWriteAction(file, newTargetFolder);

    UiUtil.uiAction(() -> CommandProcessor.getInstance()
                                          .executeCommand(
                                                          this.module.getProject(),
                                                          r,
                                                          null,
                                                          null,
                                                          UndoConfirmationPolicy.DO_NOT_REQUEST_CONFIRMATION

                                          ));
  }

  private void moveFileToFolderInsideWriteAction(VirtualFile file, VirtualFile newTargetFolder) {
    try {
      // A file with the same name already in the target is deleted first, so the moved file takes
      // its place.
      VirtualFile old = newTargetFolder.findChild(file.getName());

      if (old != null) {
        // delete old file
        old.delete(this);
      }

      file.move(this, newTargetFolder);

      log.info("{} moved into new parent folder {}", file.getName(), newTargetFolder);

    } catch (IOException e) {
      log.warn("Can't move {} into new parent folder: {}", file.getName(), newTargetFolder, e);
    }
  }

  @Override
  public void disposeUIResources() {

  }

  @Override
  public void doReset() {
    // Only redraws the controls from the controller's storage; no files or stored values change
    // here.
    this.refreshVisuals(false);
  }

  /**
   * Fetches the RebelXML instance afresh instead of using the rebelXML field, calls generate(true)
   * and reports the start and the end to the console log.
   */
  public void processReGenerateRebelXml() {
    consoleLog.info("Generating rebel.xml for project {}...", this.module.getName());

    RebelXML.getInstance(this.module).generate(true);

    consoleLog.info("rebel.xml for project {} successfully generated.", this.module.getName());
  }

  public void processOpenRebelXml() {
    RebelXML.getInstance(this.module).openFile();
  }

  /**
   * Builds the widget tree: a ten-row, one-column grid. Rows 0 to 8 hold the heading with the
   * enable checkbox, a second heading, the explanation text, the default-location label, the
   * override checkbox, a hint, the path field with Restore default, the error label and the two
   * buttons. A spacer in row 9 takes the spare height. Fields used elsewhere are assigned here, so
   * this must run before they are read.
   */
  private void $$$setupUI$$$() {
    final JPanel _JPanel1;
    _JPanel1 = new JPanel();
    rootPane = _JPanel1;
    _JPanel1.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(10, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    final JPanel _JPanel2;
    _JPanel2 = new JPanel();
    _JPanel2.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(2, 1, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    _JPanel1.add(_JPanel2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    _JPanel2.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, SystemColor.activeCaptionBorder));
    final JPanel _JPanel3;
    _JPanel3 = new JPanel();
    _JPanel3.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    _JPanel2.add(_JPanel3, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel _JLabel1;
    _JLabel1 = new JLabel();
    _JLabel1.setText("JRebel Configuration");
    _JPanel3.add(_JLabel1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JSeparator _JSeparator1;
    _JSeparator1 = new JSeparator();
    _JPanel3.add(_JSeparator1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel _JPanel4;
    _JPanel4 = new JPanel();
    _JPanel4.setLayout(new BorderLayout(0, 0));
    _JPanel2.add(_JPanel4, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, new java.awt.Dimension(484, 24), null));
    _JPanel4.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEmptyBorder(6, 0, 16, 0), null, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    this.enableRebelCheckBox = new JCheckBox();
    // The checkbox text comes from the bundle key javarebel.facet.generate.xml and passes through
    // $$$loadButtonText$$$, so an & in the text sets a mnemonic.
    this.$$$loadButtonText$$$(enableRebelCheckBox, ResourceBundle.getBundle("com/talnolio/javarebel/idea/plugin/JRebelBundle").getString("javarebel.facet.generate.xml"));
    _JPanel4.add(enableRebelCheckBox, BorderLayout.CENTER);
    final Spacer _Spacer1;
    _Spacer1 = new Spacer();
    _JPanel1.add(_Spacer1, new com.intellij.uiDesigner.core.GridConstraints(9, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_VERTICAL, 1, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    final JPanel _JPanel5;
    _JPanel5 = new JPanel();
    _JPanel5.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    _JPanel1.add(_JPanel5, new com.intellij.uiDesigner.core.GridConstraints(1, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel _JLabel2;
    _JLabel2 = new JLabel();
    _JLabel2.setText("Generation of rebel.xml and rebel-remote.xml");
    _JPanel5.add(_JLabel2, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JSeparator _JSeparator2;
    _JSeparator2 = new JSeparator();
    _JPanel5.add(_JSeparator2, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_CENTER, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JLabel _JLabel3;
    _JLabel3 = new org.zeroturnaround.jrebel.ide.common.utils.JHyperLabel();
    _JLabel3.setHorizontalTextPosition(SwingConstants.LEFT);
    _JLabel3.setHorizontalAlignment(SwingConstants.LEFT);
    _JLabel3.setVerticalAlignment(SwingConstants.TOP);
    _JLabel3.setText("<html>\n<body>\n<br>\n<b>rebel.xml</b> is a mapping file that defined project resources that JRebel will monitor and reload.<br>\n<b>rebel-remote.xml</b> is a marker file that helps to identify projects on the remote server.\n<br><br>\n</body>\n</html>");
    _JPanel1.add(_JLabel3, new com.intellij.uiDesigner.core.GridConstraints(2, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JLabel _JLabel4;
    _JLabel4 = new JLabel();
    labelDefaultConfigFileLocation = _JLabel4;
    // The ${path} placeholder is replaced by setDefaultConfigFileLocation during construction.
    _JLabel4.setText("<html><body>Default configuration file location: <b>${path}</b></body></html>");
    _JPanel1.add(_JLabel4, new com.intellij.uiDesigner.core.GridConstraints(3, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JCheckBox _JCheckBox2;
    _JCheckBox2 = new JCheckBox();
    checkboxOverrideConfFileLocation = _JCheckBox2;
    _JCheckBox2.setText("Override configuration file location (relative to project root):");
    _JPanel1.add(_JCheckBox2, new com.intellij.uiDesigner.core.GridConstraints(4, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_NORTHWEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, new java.awt.Dimension(443, 48), null));
    final JLabel _JLabel5;
    _JLabel5 = new JLabel();
    _JLabel5.setText("<html><body>Select a project folder from where the configuration files will be copied into JAR/WAR upon build.</body></html>");
    _JPanel1.add(_JLabel5, new com.intellij.uiDesigner.core.GridConstraints(5, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel _JPanel6;
    _JPanel6 = new JPanel();
    _JPanel6.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 2, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    _JPanel1.add(_JPanel6, new com.intellij.uiDesigner.core.GridConstraints(6, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JHyperLabel _JHyperLabel1;
    _JHyperLabel1 = new JHyperLabel();
    labelRestoreDefault = _JHyperLabel1;
    _JHyperLabel1.setText("Restore default");
    _JHyperLabel1.setHorizontalAlignment(SwingConstants.LEFT);
    _JPanel6.add(_JHyperLabel1, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, new java.awt.Dimension(211, 18), null));
    final JPanel _JPanel7;
    _JPanel7 = new JPanel();
    _JPanel7.setLayout(new BorderLayout(0, 0));
    _JPanel6.add(_JPanel7, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final TextFieldWithBrowseButton _TextFieldWithBrowseButton1;
    _TextFieldWithBrowseButton1 = new TextFieldWithBrowseButton();
    textFieldCustomPath = _TextFieldWithBrowseButton1;
    _JPanel7.add(_TextFieldWithBrowseButton1, BorderLayout.CENTER);
    final JLabel _JLabel6;
    _JLabel6 = new JLabel();
    labelError = _JLabel6;
    // This initial text is replaced during construction, because refreshVisuals always sets the
    // error label.
    _JLabel6.setText("<html><body><div color=\"red\">Specified folder does not exist!</div></body></html>");
    _JPanel1.add(_JLabel6, new com.intellij.uiDesigner.core.GridConstraints(7, 0, 1, 1, com.intellij.uiDesigner.core.GridConstraints.ANCHOR_WEST, com.intellij.uiDesigner.core.GridConstraints.FILL_NONE, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JPanel _JPanel8;
    _JPanel8 = new JPanel();
    _JPanel8.setLayout(new com.intellij.uiDesigner.core.GridLayoutManager(1, 3, new java.awt.Insets(0, 0, 0, 0), -1, -1, false, false));
    _JPanel1.add(_JPanel8, new com.intellij.uiDesigner.core.GridConstraints(8, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_BOTH, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
    final JButton _JButton1;
    _JButton1 = new JButton();
    buttonRegenerateRebelXml = _JButton1;
    _JButton1.setText("Regenerate rebel.xml");
    _JPanel8.add(_JButton1, new com.intellij.uiDesigner.core.GridConstraints(0, 0, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null));
    final JButton _JButton2;
    _JButton2 = new JButton();
    buttonOpenRebelXml = _JButton2;
    _JButton2.setText("Open rebel.xml");
    // The trailing 1 is the indent level of the Open button in its grid cell.
    _JPanel8.add(_JButton2, new com.intellij.uiDesigner.core.GridConstraints(0, 1, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_SHRINK | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_FIXED, null, null, null, 1));
    final Spacer _Spacer2;
    _Spacer2 = new Spacer();
    _JPanel8.add(_Spacer2, new com.intellij.uiDesigner.core.GridConstraints(0, 2, 1, 1, 0, com.intellij.uiDesigner.core.GridConstraints.FILL_HORIZONTAL, com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_CAN_GROW | com.intellij.uiDesigner.core.GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
  }

  /**
   * Returns the same panel as createComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return rootPane;
  }

  /**
   * Sets the button text; a single '&' marks the following character as mnemonic, "&&" stands for a literal '&'.
   */
  private void $$$loadButtonText$$$(AbstractButton button, String s) {
    StringBuffer buffer = new StringBuffer();
    boolean foundMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    // Example: "&Generate && save" yields the text "Generate & save" with mnemonic G at index 0.
    // Only the first single & sets a mnemonic, and a lone & at the very end is dropped.
    for (int i = 0; i < s.length(); i++) {
      if (s.charAt(i) == '&') {
        i++;
        if (i == s.length()) {
          break;
        }

        if (!foundMnemonic && s.charAt(i) != '&') {
          foundMnemonic = true;
          mnemonic = s.charAt(i);
          // The index is taken before the character is appended, so it points at the mnemonic
          // character within the stripped text.
          mnemonicIndex = buffer.length();
        }
      }

      buffer.append(s.charAt(i));
    }

    button.setText(buffer.toString());

    if (foundMnemonic) {
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}
