/*
 * A Swing dialog for picking a server container folder and a jrebel.jar, listing the detected
 * domains and Java homes, and then previewing, applying or rolling back setup changes. It plays
 * two roles: callers start it through open, and the Model built in open receives it as its
 * Controller, whose callbacks fill the read-only text fields and the two table models and show
 * warning, error or yes/no boxes. open installs the table models, then builds the Model, then
 * shows the dialog, so every button handler can rely on the Model being there. Folder and jar
 * picks go through an optional FileChooseProvider, or through JFileChooser when none is given;
 * after each pick, the Model's readiness turns Apply, Rollback and Preview on or off together.
 * Preview, Apply and Rollback hand the checkbox states to the Model and, when it reports success,
 * show its last changed files and terminal text in a ResultDialog.
 */
package com.talnolio.serversetup.guiswing;

import com.talnolio.serversetup.ShowableServerSetupGUI;
import com.talnolio.serversetup.common.Controller;
import com.talnolio.serversetup.common.FileChooseProvider;
import com.talnolio.serversetup.common.Model;
import com.talnolio.serversetup.guiswing.forms.DomainTableModel;
import com.talnolio.serversetup.guiswing.forms.JavaHomeTableModel;
import com.talnolio.serversetup.guiswing.forms.ResultDialog;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;

import org.apache.commons.io.FilenameUtils;

/**
 * Implements both interfaces, so one instance is both the entry point for callers and the view the
 * Model talks back to.
 */
public class ServerSetupDialog extends JDialog implements Controller,
		ShowableServerSetupGUI {
	private static final long serialVersionUID = 6823973601905570356L;

	/**
	 * Created once with the dialog and installed into tableDomains by open; setDomainList refills
	 * this same instance, so the table never needs a new model.
	 */
	private final DomainTableModel domainModel = new DomainTableModel();

	private final JavaHomeTableModel javaHomeModel = new JavaHomeTableModel();

	/**
	 * Null until open runs; updateButtons and every button handler dereference it, so the dialog
	 * must be shown through open and not by calling setVisible directly.
	 */
	private Model commonLogic;

	/**
	 * Null means the built-in JFileChooser code in chooseFolder and chooseJRebelJar is used; open
	 * overwrites it each time, so a later open without a provider drops an earlier one.
	 */
	private FileChooseProvider fileChooseProvider;

	/**
	 * Setting minimum, maximum and preferred width to the same value locks the column: with width
	 * 25 the column stays 25 pixels wide, the user can't drag it and resizing the table gives all
	 * extra space to the other columns.
	 */
	private void fixWidth(JTable table, int columnIndex, int width) {
		TableColumn column = table.getColumnModel().getColumn(columnIndex);
		column.setMinWidth(width);
		column.setMaxWidth(width);
		column.setPreferredWidth(width);
	}

	/**
	 * Defaults to modal, so the setVisible call inside open blocks its caller until the dialog is
	 * disposed.
	 */
	public ServerSetupDialog(Frame parent) {
		this(parent, true);
	}

	/**
	 * Builds every widget at once, while the real table models and the Model are only attached
	 * later, in open.
	 */
	public ServerSetupDialog(Frame parent, boolean modal) {
		super(parent, modal);
		initComponents();
	}

	/**
	 * Passes no provider, so both choosers fall back to JFileChooser.
	 */
	@Override
	public void open(File serverRoot, File jrebelPath, File defaultJavaHome) {
		open(null, serverRoot, jrebelPath, defaultJavaHome);
	}

	@Override
	public void open(FileChooseProvider chooseProvider, File serverRoot,
			File jrebelPath, File defaultJavaHome) {
		this.fileChooseProvider = chooseProvider;
		// setModel rebuilds the table's columns from the new model, which would discard width
		// settings made earlier; this is why fixWidth runs after it and not in initComponents,
		// where only placeholder models are set.
		tableDomains.setModel(domainModel);
		tableJavaHome.setModel(javaHomeModel);

		fixWidth(tableDomains, 0, 25);
		fixWidth(tableJavaHome, 0, 25);
		// Built after both tables have their real models, because the Model is handed this dialog
		// as its Controller and may fill the tables through setDomainList and setJavaHomeList
		// right away.
		commonLogic = new Model(this, serverRoot, jrebelPath, defaultJavaHome);

		// A null owner centers the dialog on the screen; otherwise it is placed over its owner.
		if(getParent() == null) {
			setLocationRelativeTo(null);
		} else {
			setLocationRelativeTo(getParent());
		}
		// For the default modal dialog this blocks until Close or the window's close button
		// disposes it.
		setVisible(true);
	}

	@Override
	public void open() {
		// All-null form: no provider and no starting folder, jar or Java home.
		open(null, null, null, null);
	}

	@Override
	public void showWarningDialog(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
	}

	@Override
	public boolean showYesNoDialog(String title, String message) {
		// Only a Yes click returns true; No, or closing the box from its title bar, returns false.
		return JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	@Override
	public void showErrorDialog(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}

	@Override
	public List<String> getSelectedDomains() {
		// Returns whatever the domain model reports as selected, read at call time, so it reflects
		// the table as the user left it.
		return domainModel.getSelectedAsStrings();
	}

	@Override
	public String getSelectedJavaHome() {
		return javaHomeModel.getSelected();
	}

	@Override
	public void showServerContainerType(String text) {
		textServerType.setText(text);
	}

	@Override
	public void showJRebelPath(String text) {
		textPathToJRebel.setText(text);
	}

	@Override
	public void showServerFolder(String text) {
		textServerRootPath.setText(text);
	}

	@Override
	public void setDomainList(List<File> domainFolders) {
		// Clears first, so each call replaces the rows instead of adding to them; the list must
		// not be null, or the loop throws.
		domainModel.clear();
		for(File f: domainFolders) {
			// Each row gets the bare folder name plus the normalized absolute path; for example,
			// /srv/gf/./domains/../domains/d1 becomes name d1 and path /srv/gf/domains/d1.
			domainModel.addRecord(
					new DomainTableModel.Record(f.getName(), FilenameUtils.normalize(f.getAbsolutePath())));
		}
	}

	@Override
	public void setJavaHomeList(List<File> javaHomeList) {
		// Same replace-all refill as setDomainList, but each row keeps only the normalized
		// absolute path.
		javaHomeModel.clear();
		for(File f: javaHomeList) {
			javaHomeModel.addRecord(
					new JavaHomeTableModel.Record(FilenameUtils.normalize(f.getAbsolutePath())));
		}
	}

	/**
	 * Returns the chosen directory, or null when the user cancels; the server-folder button passes
	 * this result to the Model only when it is not null.
	 */
	private File chooseFolder(String title, File startFolder) {
		if(fileChooseProvider != null) {
			// A provider takes over the whole choice, and its answer is returned unchanged,
			// whether it is null or not.
			return fileChooseProvider.doChooseServerContainerRoot(this, title, startFolder);
		}


		// With a null start folder, JFileChooser opens in the user's default directory.
		final JFileChooser fileChooser = new JFileChooser(startFolder);
		fileChooser.setDialogTitle(title);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Hidden directories stay visible, so a server root inside a dot-folder can still be
		// picked.
		fileChooser.setFileHidingEnabled(false);
		fileChooser.setMultiSelectionEnabled(false);
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		}

		return null;
	}

	/**
	 * Like chooseFolder, but it returns a single file, restricted to a file named jrebel.jar.
	 */
	private File chooseJRebelJar(String title, File startFolder) {
		if(fileChooseProvider != null) {
			return fileChooseProvider.doChooseJRebelJarArchive(this, title, startFolder);
		}


		final JFileChooser fileChooser = new JFileChooser(startFolder);
		fileChooser.setDialogTitle(title);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setFileHidingEnabled(false);
		// Removes the "All files" entry, so the jrebel.jar filter below is the only one the user
		// can choose.
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.addChoosableFileFilter(new FileFilter() {

			@Override
			public boolean accept(File f) {
				// Directories pass so the user can still move through the tree, and FILES_ONLY
				// keeps them from being approved; files must be named exactly jrebel.jar, case
				// included, so JRebel.jar is hidden.
				return f.isDirectory() ||
					f.isFile() && "jrebel.jar".equals(f.getName());
			}

			@Override
			public String getDescription() {
				return "JRebel JAR archive (jrebel.jar)";
			}
		});
		if(fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			return fileChooser.getSelectedFile();
		}

		return null;
	}

	/**
	 * Creates all widgets, sets their text, icons and listeners, then lays out the parameters
	 * panel and the content pane with GroupLayout and finally packs the dialog.
	 */
	private void initComponents() {

		jPanel1 = new JPanel();
		jLabel2 = new JLabel();
		textServerType = new JTextField();
		checkboxRemotingMode = new JCheckBox();
		jSplitPane1 = new JSplitPane();
		jScrollPane1 = new JScrollPane();
		tableDomains = new JTable();
		jScrollPane3 = new JScrollPane();
		tableJavaHome = new JTable();
		checkboxAutoack = new JCheckBox();
		checkboxIgnoreBackup = new JCheckBox();
		buttonApply = new JButton();
		jLabel4 = new JLabel();
		buttonRollback = new JButton();
		jSeparator1 = new JSeparator();
		buttonClose = new JButton();
		jLabel5 = new JLabel();
		textServerRootPath = new JTextField();
		buttonSelectServerFolder = new JButton();
		jLabel1 = new JLabel();
		textPathToJRebel = new JTextField();
		buttonSelectJrebelJar = new JButton();
		buttonPreview = new JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("JRebel Server Setup");

		jPanel1.setBorder(BorderFactory.createTitledBorder("Parameters"));

		// Style 0 is Font.PLAIN; the same plain 12-point Dialog font is used on every label and
		// checkbox here.
		jLabel2.setFont(new java.awt.Font("Dialog", 0, 12));
		jLabel2.setText("Detected server type:");

		textServerType.setEditable(false);
		textServerType.setToolTipText("Name and version of the server container if it is detected");

		checkboxRemotingMode.setFont(new java.awt.Font("Dialog", 0, 12));
		checkboxRemotingMode.setText("Turn on the remoting mode");
		checkboxRemotingMode.setToolTipText("Add parameters for remoting JR mode");

		jSplitPane1.setBorder(null);
		// The domains table starts with 300 pixels on the left, and the Java home table takes the
		// rest.
		jSplitPane1.setDividerLocation(300);
		jSplitPane1.setDividerSize(5);

		jScrollPane1.setBorder(BorderFactory.createTitledBorder("Detected domains"));

		// A 4-by-4 placeholder model that only shapes the empty table; open replaces it with
		// domainModel.
		tableDomains.setModel(new javax.swing.table.DefaultTableModel(
				new Object [][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
				));
		tableDomains.setToolTipText("Domains detected for the server container");
		jScrollPane1.setViewportView(tableDomains);

		jSplitPane1.setLeftComponent(jScrollPane1);

		jScrollPane3.setBorder(BorderFactory.createTitledBorder("Detected Java home"));

		// A placeholder as well; open replaces it with javaHomeModel.
		tableJavaHome.setModel(new javax.swing.table.DefaultTableModel(
				new Object [][] {
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null},
						{null, null, null, null}
				},
				new String [] {
						"Title 1", "Title 2", "Title 3", "Title 4"
				}
				));
		tableJavaHome.setToolTipText("Java home folders detected for the server container");
		jScrollPane3.setViewportView(tableJavaHome);

		jSplitPane1.setRightComponent(jScrollPane3);

		checkboxAutoack.setFont(new java.awt.Font("Dialog", 0, 12));
		checkboxAutoack.setText("Auto acknowledge for changes");
		checkboxAutoack.setToolTipText("Allow all changes automaticaly");

		checkboxIgnoreBackup.setFont(new java.awt.Font("Dialog", 0, 12));
		checkboxIgnoreBackup.setText("Ignore backup");
		checkboxIgnoreBackup.setToolTipText("Do not backup changes");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// The leading gap has a zero minimum and an unlimited maximum, so it absorbs spare width
		// and pushes the three checkboxes to the right edge, while the split pane and the
		// server-type row span the panel's full width.
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(checkboxIgnoreBackup)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(checkboxAutoack)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(checkboxRemotingMode))
										.addComponent(jSplitPane1, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
										.addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
												.addComponent(jLabel2)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addComponent(textServerType)))
												.addContainerGap())
				);
		// From top to bottom: the server-type row, then the checkbox row, then the split pane; the
		// split pane's preferred height is 241 and its maximum is unlimited, so it takes any extra
		// height.
		jPanel1Layout.setVerticalGroup(
				jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(jPanel1Layout.createSequentialGroup()
						.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(textServerType, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel2))
								.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
								.addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(checkboxRemotingMode)
										.addComponent(checkboxAutoack)
										.addComponent(checkboxIgnoreBackup))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(jSplitPane1, GroupLayout.DEFAULT_SIZE, 241, Short.MAX_VALUE)
										.addContainerGap())
				);

		// Icons are loaded from /images on the classpath; if one is not found, getResource returns
		// null and the ImageIcon constructor throws, so the dialog can't be built.
		buttonApply.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/lightbulb.png")));
		buttonApply.setText("Apply");
		buttonApply.setToolTipText("Tune the server container and its domains to work in JRebel mode");
		buttonApply.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonApplyActionPerformed(evt);
			}
		});

		// White and opaque, so any area the banner image does not cover is painted white instead
		// of showing the dialog's background.
		jLabel4.setBackground(new java.awt.Color(255, 255, 255));
		jLabel4.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/banner.png")));
		jLabel4.setOpaque(true);

		buttonRollback.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/lightbulb_off.png")));
		buttonRollback.setText("Rollback");
		buttonRollback.setToolTipText("Restore original files from backup or remove generated files for the container");
		buttonRollback.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonRollbackActionPerformed(evt);
			}
		});

		buttonClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/door_in.png")));
		buttonClose.setText("Close");
		buttonClose.setToolTipText("Close the window");
		buttonClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonCloseActionPerformed(evt);
			}
		});

		jLabel5.setFont(new java.awt.Font("Dialog", 0, 12));
		jLabel5.setText("Server container folder:");

		textServerRootPath.setEditable(false);
		textServerRootPath.setToolTipText("The Path the server folder");

		buttonSelectServerFolder.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/folder.png")));
		buttonSelectServerFolder.setToolTipText("Click here to select the server folder");
		buttonSelectServerFolder.setIconTextGap(0);
		buttonSelectServerFolder.setMargin(new java.awt.Insets(0, 0, 0, 0));
		buttonSelectServerFolder.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonSelectServerFolderActionPerformed(evt);
			}
		});

		jLabel1.setFont(new java.awt.Font("Dialog", 0, 12));
		jLabel1.setText("Path to jrebel.jar:");

		textPathToJRebel.setEditable(false);
		textPathToJRebel.setToolTipText("The Path to the JRebel JAR archive");

		buttonSelectJrebelJar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/folder.png")));
		buttonSelectJrebelJar.setToolTipText("Click here to select jrebel.jar");
		buttonSelectJrebelJar.setIconTextGap(0);
		buttonSelectJrebelJar.setMargin(new java.awt.Insets(0, 0, 0, 0));
		buttonSelectJrebelJar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonSelectJrebelJarActionPerformed(evt);
			}
		});

		buttonPreview.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/magnifier.png")));
		buttonPreview.setText("Preview changes");
		buttonPreview.setToolTipText("Show changes for the container without real changes");
		buttonPreview.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				buttonPreviewActionPerformed(evt);
			}
		});

		// The banner's preferred width of 716 pixels sets the packed width of the whole dialog;
		// the two label-field-button rows line up the labels on their right edges.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jLabel4, GroupLayout.DEFAULT_SIZE, 716, Short.MAX_VALUE)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addComponent(jSeparator1)
								.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
										.addGap(0, 0, Short.MAX_VALUE)
										.addComponent(buttonClose))
										.addGroup(layout.createSequentialGroup()
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
														.addComponent(jLabel1)
														.addComponent(jLabel5))
														.addGap(4, 4, 4)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addComponent(textServerRootPath)
																.addComponent(textPathToJRebel))
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																		.addComponent(buttonSelectServerFolder)
																		.addComponent(buttonSelectJrebelJar)))
																		.addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
																				.addComponent(buttonPreview)
																				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
																				.addComponent(buttonApply)
																				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																				.addComponent(buttonRollback)))
																				.addContainerGap())
				);

		// Apply and Rollback get the same width, the larger of their two preferred widths.
		layout.linkSize(SwingConstants.HORIZONTAL, new Component[] {buttonApply, buttonRollback});

		// The banner is fixed at 70 pixels high; the parameters panel between the path rows and
		// the action buttons is the only part that grows vertically.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 70, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(buttonSelectServerFolder, GroupLayout.Alignment.TRAILING)
								.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(jLabel5)
										.addComponent(textServerRootPath, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
														.addComponent(jLabel1)
														.addComponent(textPathToJRebel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addComponent(buttonSelectJrebelJar))
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
														.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																		.addComponent(buttonApply)
																		.addComponent(buttonPreview))
																		.addComponent(buttonRollback))
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(jSeparator1, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																		.addComponent(buttonClose)
																		.addGap(8, 8, 8))
				);

		// Each folder button is made as tall as the text field beside it, so the icon-only buttons
		// line up with their rows.
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {buttonSelectServerFolder, textServerRootPath});
		layout.linkSize(SwingConstants.VERTICAL, new Component[] {buttonSelectJrebelJar, textPathToJRebel});

		// Sizes the dialog to the layout's preferred size before open positions and shows it.
		pack();
	}

	/**
	 * These have no initializers, so the values assigned in initComponents during construction are
	 * kept.
	 */
	private javax.swing.JButton buttonApply;
	private javax.swing.JButton buttonClose;
	private javax.swing.JButton buttonPreview;
	private javax.swing.JButton buttonRollback;
	private javax.swing.JButton buttonSelectJrebelJar;
	private javax.swing.JButton buttonSelectServerFolder;
	private javax.swing.JCheckBox checkboxAutoack;
	private javax.swing.JCheckBox checkboxIgnoreBackup;
	private javax.swing.JCheckBox checkboxRemotingMode;
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JLabel jLabel5;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane3;
	private javax.swing.JSeparator jSeparator1;
	private javax.swing.JSplitPane jSplitPane1;
	private javax.swing.JTable tableDomains;
	private javax.swing.JTable tableJavaHome;
	private javax.swing.JTextField textPathToJRebel;
	private javax.swing.JTextField textServerRootPath;
	private javax.swing.JTextField textServerType;


	private void buttonCloseActionPerformed(ActionEvent evt) {
		// Frees the window; for a modal dialog this also lets the blocked setVisible call in open
		// return.
		dispose();
	}

	private void buttonSelectServerFolderActionPerformed(ActionEvent evt) {
		// The finally block refreshes the buttons even if the chooser or the Model throws, so
		// their enabled state always follows the Model's current readiness.
		try {
			// The chooser starts at the Model's current server root, which can be null before any
			// root is known.
			File result = chooseFolder("Select server root folder", commonLogic.getCurrentServerContainerRoot());
			if(result != null) {
				commonLogic.setServerContainerFolder(result);
			}
		} finally {
			updateButtons();
		}
	}

	/**
	 * The three processing buttons are always switched together and only follow
	 * isReadyForProcessing; no call here runs before the first folder or jar pick.
	 */
	private void updateButtons() {
		if(commonLogic.isReadyForProcessing()) {
			buttonApply.setEnabled(true);
			buttonRollback.setEnabled(true);
			buttonPreview.setEnabled(true);
		} else {
			buttonApply.setEnabled(false);
			buttonRollback.setEnabled(false);
			buttonPreview.setEnabled(false);
		}
	}

	private void buttonSelectJrebelJarActionPerformed(ActionEvent evt) {
		try {
			// Same pattern as the folder handler: start at the Model's current archive, pass only
			// a non-null pick, and refresh the buttons no matter what.
			File result = chooseJRebelJar("Select jrebel.jar", commonLogic.getCurrentJRebelArchive());
			if(result != null) {
				commonLogic.setJRebelPath(result);
			}
		} finally {
			updateButtons();
		}
	}

	private void showResultDialog(String title, List<ChangedFile> files, String terminal) {
		// Each call builds a new modal ResultDialog with a null second argument and true as the
		// third, so this handler waits until the result window is closed.
		new ResultDialog(title, null, true, terminal, files).setVisible(true);
	}

	private void buttonPreviewActionPerformed(ActionEvent evt) {
		// The leading true is what separates Preview from Apply; the three checkbox values follow
		// in the order remoting, ignore backup, auto acknowledge, and are read at the moment of
		// the click.
		if(commonLogic.apply(
				true,
				checkboxRemotingMode.isSelected(),
				checkboxIgnoreBackup.isSelected(),
				checkboxAutoack.isSelected()
				)) {
			// The Model's last changed files and terminal text are read only after apply returns
			// true; on false nothing is shown from here.
			showResultDialog("Preview", commonLogic.getLastChangedFiles(), commonLogic.getLastTerminalOutAsString());
		}
	}

	private void buttonApplyActionPerformed(ActionEvent evt) {
		// Same call as Preview, but with false as the first argument, and the result window is
		// titled "Changed".
		if(commonLogic.apply(
				false,
				checkboxRemotingMode.isSelected(),
				checkboxIgnoreBackup.isSelected(),
				checkboxAutoack.isSelected()
				)) {
			showResultDialog("Changed", commonLogic.getLastChangedFiles(), commonLogic.getLastTerminalOutAsString());
		}
	}

	private void buttonRollbackActionPerformed(ActionEvent evt) {
		// Rollback passes no checkbox state; on success it reuses the same last-result accessors
		// as Apply and Preview.
		if(commonLogic.rollback()) {
			showResultDialog("Rollback", commonLogic.getLastChangedFiles(), commonLogic.getLastTerminalOutAsString());
		}
	}

	/**
	 * Passes null for the default Java home; because the dialog is modal, the main thread stays
	 * inside open until the dialog is closed.
	 */
	public static void main(String[] args) {
		// Optional arguments: the server folder and the jrebel.jar to start with.
		new ServerSetupDialog(null).open(
				new File(args.length > 0 ? args[0] : "/home/jdoe/Servers/glassfish4"),
				new File(args.length > 1 ? args[1] : "/home/jdoe/PD/jrebel.jar"),
				null);
	}

	@Override
	public boolean getAcknowledgeFromUser(String request) throws IOException {
		// Any answer but Yes, closing the box included, counts as refusal; showConfirmDialog uses
		// a question icon here. The declared IOException is never thrown by this body.
		return JOptionPane.showConfirmDialog(this, request, "Confirmation", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
	}

}
