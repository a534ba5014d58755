/*
 * Builds an SWT window in which the user picks a server container folder and a jrebel.jar archive,
 * sees the detected server type, domains and Java homes, and triggers preview, apply or rollback.
 * The dialog hands itself to Model as its Controller. The Controller methods here write text into
 * the read-only fields, refill the two check-box tables, show message boxes and read back the
 * user's checked rows. The call to open must come first, because it creates every widget, replaces
 * the placeholder Model with one built from the given paths, and then blocks in the SWT event loop
 * until the shell is disposed. Each file choice ends with updateButtons, which enables the three
 * action buttons only while model.isReadyForProcessing() is true.
 */
package com.talnolio.serversetup.guiswt;

import com.talnolio.serversetup.ShowableServerSetupGUI;
import com.talnolio.serversetup.common.Controller;
import com.talnolio.serversetup.common.FileChooseProvider;
import com.talnolio.serversetup.common.Model;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Device;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * Serves both as the entry point, through the open overloads of ShowableServerSetupGUI, and as the
 * Controller callback target of Model.
 */
public final class ServerSetupDialog extends Dialog implements Controller, ShowableServerSetupGUI {

    protected Object result;
    protected Shell shell;
    protected Display display;
    /**
     * Built with null paths so the field is never null before open runs; open replaces it with a
     * Model carrying the real paths.
     */
    protected Model model = new Model(this, null, null, null);

    /**
     * These read-only text fields change only through the show* methods below, never by typing.
     */
    protected Text fieldServerContentRoot;
    protected Text fieldJRebelPath;
    protected Text fieldServerType;

    /**
     * The row data differs between the tables: domain rows hold the folder name as a String, and
     * Java home rows hold the File itself.
     */
    protected Table tableDomains;
    protected Table tableJavaHome;

    protected Button buttonPreview;
    protected Button buttonApply;
    protected Button buttonRollback;

    /**
     * When non-null, this provider replaces the native SWT directory and file dialogs in
     * openFolder and openJRebelFile.
     */
    private FileChooseProvider chooseProvider;

    /**
     * These three constants are passed unchanged to model.apply by both processApply and
     * processPreview.
     */
    private static final boolean ignoreBackup = false;
    private static final boolean autoAcknowledge = true;
    private static final boolean enableRemoting = false;
    private Group parameters;

    public ServerSetupDialog(Shell parent, int style) {
        super(parent, style);
    }

    /**
     * Passes a null provider, so the file choosers fall back to the native SWT dialogs.
     */
    @Override
    public void open(File serverRoot, File jrebelPath, File defaultJavaHome) {
        open(null, serverRoot, jrebelPath, defaultJavaHome);
    }

    @Override
    public void open(FileChooseProvider chooseProvider, File serverRoot, File jrebelPath, File defaultJavaHome) {
        this.chooseProvider = chooseProvider;
        // The new Shell is created on the parent's display but is not parented to it, so it is a
        // separate top-level window.
        display = getParent().getDisplay();
        shell = new Shell(display);
        shell.setText("JRebel Server Setup");
        // Widgets must exist before updateButtons runs a few lines below, because that method
        // dereferences the three button fields.
        createContents(display);
        shell.setSize(700, 500);
        Monitor primary = display.getPrimaryMonitor();
        Rectangle bounds = primary.getBounds();
        Rectangle rect = shell.getBounds();

        // center the window on the primary monitor
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        shell.setLocation(x, y);
        // Any null argument is passed straight to the Model; the no-argument open supplies all
        // nulls.
        model = new Model(this, serverRoot, jrebelPath, defaultJavaHome);
        // Sets the initial enabled state from the freshly built Model before the window becomes
        // visible.
        updateButtons();
        shell.open();
        // Blocks the caller until the shell is disposed, for example by the Exit button's
        // shell.close(), so open returns only after the window is gone.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }

    @Override
    public void open() {
        open(null, null, null, null);
    }

    /**
     * The exit section is built before the parameters group because the group's bottom edge is
     * attached to it, and the file choosers attach below the banner.
     */
    private void createContents(Device device) {
        final FormLayout layout = new FormLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        shell.setLayout(layout);
        Control banner = makeBanner(shell, display);
        Control fileChoosers = makeFileChooserSection(shell, banner, device);
        Composite exitSection = makeExitSection(shell, device);
        makeParametersSection(shell, fileChoosers, exitSection, device);
    }

    /**
     * The banner spans the full width and is fixed at 75 pixels high from the top, with banner.png
     * on a white background.
     */
    private Control makeBanner(Composite parent, Device device) {
        final Label label = new Label(parent, SWT.LEFT);
        label.setBackground(SWTUtils.getColor(display, Color.WHITE));
        FormData formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        formData.bottom = new FormAttachment(0, 75);
        label.setImage(SWTUtils.getImage(display, "banner.png"));
        label.setLayoutData(formData);
        return label;
    }

    /**
     * Adds three cells, a right-aligned label, a non-editable text that grabs extra width, and a
     * folder button, which fill exactly one row of the caller's 3-column GridLayout. The text is
     * returned so the caller can keep it as a field.
     */
    private Text makeFileChooseButton(Composite parent, String labelText, Listener listener) {
        Label label = new Label(parent, SWT.NONE);
        label.setAlignment(SWT.RIGHT);
        label.setText(labelText);
        GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        label.setLayoutData(gridData);

        final Text text = new Text(parent, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.CENTER, true, false);
        text.setLayoutData(gridData);
        text.setEditable(false);

        Button button = new Button(parent, SWT.NONE);
        button.setImage(SWTUtils.getImage(display, "folder.png"));
        gridData = new GridData(SWT.FILL, SWT.CENTER, false, false);
        button.setLayoutData(gridData);
        button.addListener(SWT.Selection, listener);
        button.setToolTipText("Click the button to change the field content");
        return text;
    }

    private Composite makeFileChooserSection(Composite parent, Control banner, Device device) {
        Composite panel = new Composite(parent, SWT.NONE);
        FormData formData = new FormData();
        formData.left = new FormAttachment(0);
        formData.top = new FormAttachment(banner, 5);
        formData.right = new FormAttachment(100);

        panel.setLayoutData(formData);
        GridLayout layout = new GridLayout(3, false);
        panel.setLayout(layout);

        fieldServerContentRoot = makeFileChooseButton(panel, "Server container folder:", new Listener() {
            @Override
            public void handleEvent(Event event) {
                // The finally block refreshes the buttons even when the chooser or
                // model.setServerContainerFolder throws. A cancelled chooser returns null and
                // leaves the model untouched.
                try {
                    File file = openFolder("Select server container root folder");
                    if (file != null) {
                        model.setServerContainerFolder(file);
                    }
                } finally {
                    updateButtons();
                }
            }
        });

        fieldJRebelPath = makeFileChooseButton(panel, "Path to jrebel.jar:", new Listener() {
            @Override
            public void handleEvent(Event event) {
                // Same pattern as the folder chooser: the model is only updated on a real
                // selection, and the button state is always refreshed.
                try {
                    File file = openJRebelFile("Select JRebel archive");
                    if (file != null) {
                        model.setJRebelPath(file);
                    }
                } finally {
                    updateButtons();
                }
            }
        });

        return panel;
    }

    /**
     * The group stretches between the file choosers above and the exit section below. Its 2-column
     * grid holds the server-type row spanning both columns, then the two table groups side by
     * side, then the action-button row spanning both columns.
     */
    private Composite makeParametersSection(Composite parent, Control fileChoosers, Control exitSection, Device device) {
        parameters = new Group(parent, SWT.NONE);
        parameters.setText("Parameters");
        FormData fdParameters = new FormData();
        fdParameters.left = new FormAttachment(0);
        fdParameters.top = new FormAttachment(fileChoosers);
        fdParameters.right = new FormAttachment(100);
        fdParameters.bottom = new FormAttachment(exitSection);
        parameters.setLayoutData(fdParameters);
        final GridLayout glParameters = new GridLayout(2, false);
        parameters.setLayout(glParameters);

        Composite panelWithNameOfServer = new Composite(parameters, SWT.NONE);
        panelWithNameOfServer.setLayout(new GridLayout(2, false));
        GridData gridData = new GridData(SWT.FILL, GridData.CENTER, false, false);
        gridData.horizontalSpan = 2;
        panelWithNameOfServer.setLayoutData(gridData);

        Label label = new Label(panelWithNameOfServer, SWT.NONE);
        label.setText("Detected server type:");
        gridData = new GridData(SWT.FILL, GridData.CENTER, false, false);

        label.setLayoutData(gridData);
        fieldServerType = new Text(panelWithNameOfServer, SWT.NONE);
        gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);

        fieldServerType.setLayoutData(gridData);
        fieldServerType.setEditable(false);

        makeTables(parameters, device);
        makeUpdateButtonsSection(parameters, device);
        parameters.pack();
        return parameters;
    }

    /**
     * Callers pass SWT.DEFAULT as the width; setDomainList and setJavaHomeList later pack the
     * columns to fit their content.
     */
    protected TableColumn createTableColumn(Table table, int style, String title, int width) {
        TableColumn tc = new TableColumn(table, style);
        tc.setText(title);
        tc.setResizable(true);
        tc.setWidth(width);
        return tc;
    }

    /**
     * Both tables allow single selection with check boxes. The domains group sizes its table with
     * FillLayout, while the Java home group uses a one-column grid whose cell fills both
     * directions.
     */
    private void makeTables(Composite parent, Device device) {
        Group group = new Group(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gridData);
        group.setLayout(new FillLayout());
        group.setText("Detected domains");

        tableDomains = new Table(group, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        tableDomains.setHeaderVisible(true);
        tableDomains.setToolTipText("Detected domains for the server container");
        createTableColumn(tableDomains, SWT.LEFT, "Name", SWT.DEFAULT);
        createTableColumn(tableDomains, SWT.LEFT, "Path", SWT.DEFAULT);

        group = new Group(parent, SWT.NONE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        group.setLayoutData(gridData);
        group.setLayout(new GridLayout(1, false));
        group.setText("Detected java home");
        tableJavaHome = new Table(group, SWT.SINGLE | SWT.CHECK | SWT.H_SCROLL | SWT.V_SCROLL | SWT.FULL_SELECTION);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        tableJavaHome.setLayoutData(gridData);

        tableJavaHome.setHeaderVisible(true);
        tableJavaHome.setToolTipText("Detected java home folders for the server container");
        createTableColumn(tableJavaHome, SWT.LEFT, "Path", SWT.DEFAULT);
    }

    /**
     * The four grid columns are preview, an empty spacer, apply and rollback. The spacer grabs all
     * spare horizontal space, which pushes apply and rollback to the right edge.
     */
    private Composite makeUpdateButtonsSection(Composite parent, Device device) {
        Composite panel = new Composite(parent, SWT.NONE);
        GridData gd = new GridData(SWT.FILL, GridData.CENTER, false, false);
        gd.horizontalSpan = 2;
        panel.setLayoutData(gd);
        GridLayout gl = new GridLayout(4, false);
        panel.setLayout(gl);

        buttonPreview = new Button(panel, SWT.NONE);
        buttonPreview.setText("Preview changes");

        buttonPreview.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                processPreview();
            }
        });
        // The spacer stays tiny in height, with a 5-pixel hint and a 1-pixel minimum, so it widens
        // the gap without adding vertical space.
        Composite space = new Composite(panel, SWT.NONE);
        GridData gdata = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        gdata.minimumHeight = 1;
        gdata.heightHint = 5;
        space.setLayoutData(gdata);

        buttonPreview.setToolTipText("Take a look at changes in configuration without data saving");
        buttonPreview.setImage(SWTUtils.getImage(device, "magnifier.png"));
        buttonApply = new Button(panel, SWT.NONE);
        buttonApply.setText("Apply");
        buttonApply.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                processApply();
            }
        });

        gdata = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        buttonApply.setLayoutData(gdata);
        buttonApply.setImage(SWTUtils.getImage(device, "lightbulb.png"));
        buttonApply.setToolTipText("Change server configuration to start with JRebel");
        buttonRollback = new Button(panel, SWT.NONE);
        buttonRollback.setText("Rollback");
        buttonRollback.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                processRollback();
            }
        });

        gdata = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        buttonRollback.setLayoutData(gdata);
        buttonRollback.setImage(SWTUtils.getImage(device, "lightbulb_off.png"));
        buttonRollback.setToolTipText("Restore server configuration from backup files");

        return panel;
    }

    /**
     * The section is pinned to the shell's bottom edge across the full width, and its single Exit
     * button is right-aligned. Closing the shell ends the event loop in open.
     */
    private Composite makeExitSection(Composite parent, Device device) {
        Composite panel = new Composite(parent, SWT.NONE);
        final FormData formData = new FormData();
        formData.bottom = new FormAttachment(100);
        formData.left = new FormAttachment(0);
        formData.right = new FormAttachment(100);
        panel.setLayoutData(formData);
        GridLayout l = new GridLayout(1, false);
        panel.setLayout(l);

        Button exitButton = new Button(panel, SWT.NONE);
        exitButton.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        exitButton.setText("Exit");
        exitButton.setImage(SWTUtils.getImage(device, "door_in.png"));
        exitButton.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(Event event) {
                shell.close();
            }
        });
        return panel;
    }

    /**
     * The provider receives the model's current root as its starting point. The native
     * DirectoryDialog is opened without a starting path and yields null when cancelled.
     */
    private File openFolder(String title) {
        if (chooseProvider != null) {
            return chooseProvider.doChooseServerContainerRoot(shell, title, model.getCurrentServerContainerRoot());
        }
        DirectoryDialog dialog = new DirectoryDialog(shell);
        dialog.setText(title);
        String folder = dialog.open();
        if (folder != null) {
            return new File(folder);
        } else {
            return null;
        }
    }

    /**
     * The native dialog preselects the current archive's absolute path when one is known. Its
     * single filter entry is the literal file name jrebel.jar rather than a wildcard pattern.
     */
    private File openJRebelFile(String title) {
        if (chooseProvider != null) {
            return chooseProvider.doChooseJRebelJarArchive(shell, title, model.getCurrentJRebelArchive());
        }
        FileDialog dialog = new FileDialog(shell);
        dialog.setText(title);
        File currentJar = model.getCurrentJRebelArchive();
        String path = null;
        if (currentJar != null) {
            path = currentJar.getAbsolutePath();
        }
        dialog.setFileName(path);
        dialog.setFilterNames(new String[]{"JRebel JAR archive"});
        dialog.setFilterExtensions(new String[]{"jrebel.jar"});
        String folder = dialog.open();
        if (folder != null) {
            return new File(folder);
        } else {
            return null;
        }
    }

    /**
     * The message boxes are owned by the dialog's shell, and open() blocks until the user
     * dismisses them.
     */
    @Override
    public void showWarningDialog(String title, String message) {
        MessageBox box = new MessageBox(shell, SWT.ICON_WARNING);
        box.setText(title);
        box.setMessage(message);
        box.open();
    }

    @Override
    public boolean showYesNoDialog(String title, String message) {
        MessageBox box = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
        box.setText(title);
        box.setMessage(message);
        // Any result other than Yes, including closing the box, yields false.
        return box.open() == SWT.YES;
    }

    @Override
    public void showErrorDialog(String title, String message) {
        MessageBox box = new MessageBox(shell, SWT.ICON_ERROR);
        box.setText(title);
        box.setMessage(message);
        box.open();
    }

    /**
     * Returns the stored folder names of checked rows in table order, and an empty list when
     * nothing is checked, never null.
     */
    @Override
    public List<String> getSelectedDomains() {
        List<String> list = new ArrayList<>();
        for (TableItem item : tableDomains.getItems()) {
            if (item.getChecked()) {
                list.add((String) item.getData());
            }
        }
        return list;
    }

    /**
     * Rows are check boxes, so several can be checked, but only the first checked row in table
     * order is used. Its path is normalized, and null is returned when none is checked.
     */
    @Override
    public String getSelectedJavaHome() {
        String path = null;
        for (TableItem item : tableJavaHome.getItems()) {
            if (item.getChecked()) {
                path = FilenameUtils.normalize(((File) item.getData()).getAbsolutePath());
                break;
            }
        }
        return path;
    }

    @Override
    public void showServerContainerType(final String text) {
        fieldServerType.setText(text);
    }

    @Override
    public void showJRebelPath(final String text) {
        fieldJRebelPath.setText(text);
    }

    @Override
    public void showServerFolder(final String text) {
        fieldServerContentRoot.setText(text);
    }

    /**
     * Removing all rows first discards any previous check marks. Only the folder name is kept as
     * row data, so for a folder such as /opt/server/domains/domain1 the table shows domain1 and
     * the normalized path, and getSelectedDomains later returns domain1.
     */
    @Override
    public void setDomainList(List<File> domainFolders) {
        tableDomains.removeAll();
        for (File f : domainFolders) {
            TableItem newItem = new TableItem(tableDomains, SWT.NONE);

            String[] texts = new String[]{f.getName(), FilenameUtils.normalize(f.getAbsolutePath())};
            newItem.setText(texts);
            newItem.setData(f.getName());
        }
        for (TableColumn column : tableDomains.getColumns()) {
            column.pack();
        }
    }

    /**
     * Also clears the old rows and their check marks. Here the whole File is stored as row data,
     * which getSelectedJavaHome casts back to File.
     */
    @Override
    public void setJavaHomeList(List<File> javaHomeList) {
        tableJavaHome.removeAll();
        for (File f : javaHomeList) {
            final TableItem pathItem = new TableItem(tableJavaHome, SWT.BORDER);
            pathItem.setData(f);
            pathItem.setText(FilenameUtils.normalize(f.getAbsolutePath()));
        }
        for (TableColumn column : tableJavaHome.getColumns()) {
            column.pack();
        }
    }

    /**
     * Reuses the yes/no message box with a fixed "Confirmation" title; nothing in this path throws
     * IOException.
     */
    @Override
    public boolean getAcknowledgeFromUser(String request) throws IOException {
        return showYesNoDialog("Confirmation", request);
    }

    /**
     * All three action buttons are enabled or disabled together, so there is no state in which
     * only some of them are usable.
     */
    private void updateButtons() {
        if (model.isReadyForProcessing()) {
            buttonApply.setEnabled(true);
            buttonRollback.setEnabled(true);
            buttonPreview.setEnabled(true);
        } else {
            buttonApply.setEnabled(false);
            buttonRollback.setEnabled(false);
            buttonPreview.setEnabled(false);
        }
    }

    /**
     * Passes false as the first apply argument, where processPreview passes true. The changed
     * files and terminal output are read right after a successful call and shown in a modal
     * ResultDialog. A false result shows nothing here.
     */
    protected void processApply() {
        if (model.apply(false, ignoreBackup,
                enableRemoting,
                autoAcknowledge)) {
            final List<ChangedFile> list = model.getLastChangedFiles();
            final String terminalOut = model.getLastTerminalOutAsString();
            new ResultDialog(shell, SWT.PRIMARY_MODAL | SWT.BORDER).open("Update changes", list, terminalOut);
        }
    }

    /**
     * The results window appears only when rollback returns true, and it reuses the "Update
     * changes" title that apply uses.
     */
    protected void processRollback() {
        if (model.rollback()) {
            List<ChangedFile> list = model.getLastChangedFiles();
            String terminalOut = model.getLastTerminalOutAsString();
            new ResultDialog(shell, SWT.PRIMARY_MODAL | SWT.BORDER).open("Update changes", list, terminalOut);
        }
    }

    /**
     * Identical to processApply except for the true first argument and the "Preview of changes"
     * title of the result window.
     */
    protected void processPreview() {
        if (model.apply(true, ignoreBackup,
                enableRemoting, autoAcknowledge)) {
            List<ChangedFile> list = model.getLastChangedFiles();
            String terminalOut = model.getLastTerminalOutAsString();
            new ResultDialog(shell, SWT.PRIMARY_MODAL | SWT.BORDER).open("Preview of changes", list, terminalOut);
        }
    }

    /**
     * Creates a Display and a parent shell that is never opened; the dialog builds and runs its
     * own top-level shell on that display.
     */
    public static void main(String[] args) {
        final Display display = new Display();
        final Shell shell = new Shell(display);
        new ServerSetupDialog(shell, SWT.BORDER).open();
    }

}
