/*
 * Shows the text of one ChangedFile in a read-only, scrollable window with a Close button, titled
 * by its shortened destination path. open builds the shell, fills it through makeConent, centers
 * it on the primary monitor and then runs its own event loop, so the call blocks until the window
 * is disposed. The shell field is shared: the Close listener made in makeConent closes whichever
 * shell open last assigned.
 */
package com.talnolio.serversetup.guiswt;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.utils.StringUtils;

import java.io.File;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.swt.SWT;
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
import org.eclipse.swt.widgets.Text;

class FileTextBrowserDialog extends Dialog {

    /**
     * Taken from the parent in the constructor; each shell this dialog opens is created on it as a
     * top-level shell, not as a child of the parent shell.
     */
    private final Display display;
    private Shell shell;

    public FileTextBrowserDialog(final Shell parent, final int style) {
        super(parent, style);
        this.display = parent.getDisplay();
    }

    public Object open(ChangedFile changedFile) {

        this.shell = new Shell(display);
        // A null changedFile gives the title "<null>" and empty text below; otherwise the
        // destination path is normalized and passed through StringUtils.shortStr with a limit of
        // 80.
        this.shell.setText("File " + (changedFile == null ? "<null>" : StringUtils.shortStr(80, FilenameUtils.normalize(changedFile.getDestinationFile().getAbsolutePath()))));
        this.shell.setLayout(new GridLayout(1, false));
        this.makeConent(shell, changedFile == null ? "" : changedFile.getTextAsString());

        shell.setSize(500, 400);
        final Monitor primary = display.getPrimaryMonitor();

        final Rectangle bounds = primary.getBounds();
        final Rectangle rect = shell.getBounds();

        // Centers on the primary monitor: for bounds 1920x1080 at (0,0) and the 500x400 shell, x =
        // (1920-500)/2 = 710 and y = (1080-400)/2 = 340.
        final int x = bounds.x + (bounds.width - rect.width) / 2;
        final int y = bounds.y + (bounds.height - rect.height) / 2;


        shell.setLocation(x, y);
        shell.open();
        // Keeps dispatching events until the shell is disposed, so open returns null only after
        // the window is gone.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        return null;

    }

    private void makeConent(Composite parent, String text) {
         Group group = new Group(parent, SWT.NONE);
         GridData gdata = new GridData(SWT.FILL, SWT.FILL, true, true);
         group.setLayoutData(gdata);

         group.setLayout(new FillLayout());
         // Read-only so the shown body cannot be edited, and the group's FillLayout makes the text
         // fill the whole group.
         Text textComponent = new Text(group, SWT.V_SCROLL | SWT.H_SCROLL | SWT.MULTI);
         textComponent.setEditable(false);
         textComponent.setText(text);

        // The exit panel
        Composite exitPanel = new Composite(parent, SWT.NONE);

        gdata = new GridData(SWT.FILL, SWT.FILL, true, false);
        exitPanel.setLayoutData(gdata);

        exitPanel.setLayout(new GridLayout(2, false));
        // Empty spacer in the first of two columns; it grabs the spare width so the Close button
        // is pushed to the right edge.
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
                shell.close();
            }
        });
    }

    /**
     * Standalone demo that opens the viewer on a sample ChangedFile with two lines of text.
     */
    public static void main(String[] args) {
        Display display = new Display();
        Shell shell = new Shell(display);
        new FileTextBrowserDialog(shell, SWT.BORDER).open(new ChangedFile(new File("/test/asc/src.txt"), new File("/test/asc/dst.txt"), "First line\nSecond line", false));


    }

}
