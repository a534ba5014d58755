/*
 * Shows the outcome of a run: a table of changed or generated files, a read-only terminal-style
 * text area with saved output, and a Close button, stacked in one column. open stores the file
 * list and output in fields, then createContents builds the three rows in order, and a nested
 * event loop blocks the caller until the shell is disposed. Double-clicking a table row reads the
 * ChangedFile attached to that row and opens a FileTextBrowserDialog for it, which runs its own
 * blocking loop on top of this one.
 */
package com.talnolio.serversetup.guiswt;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import java.awt.Color;
import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 *
 * Result dialog contains extra output information after performing the installation/updating procedure.
 * 
 */
class ResultDialog extends Dialog {

    private Display display;
    private Shell shell;
    /**
     * Set by open before createContents, because makeList iterates it to fill the table; a null
     * list at that point would throw.
     */
    private List<ChangedFile> files;
    private String terminalOutput;

    /**
     * Create the dialog.
     *
     * @param parent
     * @param style
     */
    public ResultDialog(Shell parent, int style) {
        super(parent, style);
        setText("SWT Dialog");
    }

    /**
     * Open the dialog.
     *
     * @return always null
     */
    public Object open(String title, List<ChangedFile> changedFiles, String terminalOut) {
        display = getParent().getDisplay();
        shell = new Shell(display);
        shell.setText(title);
        this.files = changedFiles;
        // Null output becomes an empty string so makeTerminal can always hand it to the text
        // widget.
        this.terminalOutput = terminalOut == null ? "" : terminalOut;
        createContents();
        shell.setSize(500, 400);
        final Monitor primary = display.getPrimaryMonitor();

        final Rectangle bounds = primary.getBounds();
        final Rectangle rect = shell.getBounds();

        // Same centering as the file viewer: the 500x400 shell on a 1280x1024 monitor at (0,0)
        // lands at (390, 312).
        final int x = bounds.x + (bounds.width - rect.width) / 2;
        final int y = bounds.y + (bounds.height - rect.height) / 2;

        shell.setLocation(x, y);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;
    }

    /**
     * Create contents of the dialog.
     */
    private void createContents() {
        GridLayout layout = new GridLayout(1, false);
        shell.setLayout(layout);

        // The call order sets the row order in the one-column grid: file list on top, terminal in
        // the middle, Close panel at the bottom.
        makeList();

        makeTerminal();
        makeExitButton();
    }

    /**
     * Filled by makeList and read by showFile on double-click; each item carries its ChangedFile
     * as widget data.
     */
    private Table listOfChanged;

    /**
     * @return composite of list of updated files.
     */
    private Composite makeList() {
        Group group = new Group(shell, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The list and terminal groups both grab extra space, and these minimums keep each at
        // least 200 wide and 100 high.
        layoutData.minimumHeight = 100;
        layoutData.minimumWidth = 200;
        group.setLayoutData(layoutData);

        group.setLayout(new FillLayout());
        group.setText("Changed or generated files");
        // SINGLE selection means at most one row is selected, so showFile only needs the first
        // element of the selection.
        listOfChanged = new Table(group, SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        listOfChanged.setHeaderVisible(false);
        listOfChanged.setToolTipText("Click twice to see a file text body");
        listOfChanged.addMouseListener(new MouseListener() {

            public void mouseDoubleClick(MouseEvent me) {
                showFile();
            }

            public void mouseDown(MouseEvent me) {
                
            }

            public void mouseUp(MouseEvent me) {
                
            }
        });

        TableColumn column = new TableColumn(listOfChanged, SWT.NONE);
        column.setAlignment(SWT.LEFT);
        column.setText("File");
        // fill the file list
         for (ChangedFile f : files) {

            TableItem item = new TableItem(listOfChanged, SWT.NONE);

            // The row shows the normalized absolute destination path, while setData keeps the
            // whole ChangedFile for the viewer.
            item.setText(FilenameUtils.normalize(f.getDestinationFile().getAbsolutePath())); 
            item.setData(f);

        }
        // size the column to its content
        column.pack();
        return group;
    }

    /**
     * Open new dialog showing the file text.
     */
    private void showFile() {
        // A double-click may leave no row selected; then no viewer is opened.
        if (listOfChanged.getSelectionCount() != 0) {
            ChangedFile file = (ChangedFile)listOfChanged.getSelection()[0].getData();

            new FileTextBrowserDialog(shell, SWT.BORDER).open(file);
        }
    }

    /**
     * @return composite containing the text of the terminal. Visually 
     * it is just a text area holding previously saved text.
     */
    private Composite makeTerminal() {
        Group group = new Group(shell, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.minimumHeight = 100;
        layoutData.minimumWidth = 200;
        group.setLayoutData(layoutData);

        group.setLayout(new FillLayout());
        group.setText("Terminal output");
        Text terminalText = new Text(group, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
        terminalText.setToolTipText("The Terminal output during the session");

        // Colors are converted from AWT through SWTUtils.getColor; green.brighter() stays pure
        // green because its only nonzero channel is already 255.
        terminalText.setBackground(SWTUtils.getColor(display, Color.darkGray));
        terminalText.setForeground(SWTUtils.getColor(display, Color.green.brighter()));

        terminalText.setEditable(false);
        terminalText.setText(terminalOutput);
        return group;
    }

    /**
     * @return composite holding exit buttons.
     */
    private Composite makeExitButton() {
        // the panel for exit button
        Composite exitPanel = new Composite(shell, SWT.NONE);
        
        GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, false);
        exitPanel.setLayoutData(gdata);

        exitPanel.setLayout(new GridLayout(2, false));
        // Spacer that grabs the remaining width so the Close button sits at the right; its
        // heightHint of 5 keeps the spacer short.
        Composite space = new Composite(exitPanel, SWT.NONE);
        gdata = new GridData(SWT.RIGHT, SWT.CENTER, true, false);
        gdata.heightHint = 5;
        gdata.minimumHeight = 1;
        space.setLayoutData(gdata);
        Button exit = new Button(exitPanel, SWT.NONE);
        exit.setText("Close");
        exit.setImage(SWTUtils.getImage(display, "door_in.png"));
        gdata = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        exit.setLayoutData(gdata);

        exit.setToolTipText("To close the window");
        exit.addListener(SWT.Selection, new Listener() {
            public void handleEvent(Event event) {
                // Closing disposes the shell, which ends the event loop in open and lets it
                // return.
                shell.close();
            }
        });
        return exitPanel;
    }

    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        // Demo entry point with one sample file and two lines of terminal text.
        new ResultDialog(shell, SWT.BORDER).open("Test title", Collections.singletonList(new ChangedFile(new File("/test/asc/src.txt"), new File("/test/asc/dst.txt"), "First line\nSecond line", false)), "Some long enough text and it is its the longest line\nHello world!");


    }
}
