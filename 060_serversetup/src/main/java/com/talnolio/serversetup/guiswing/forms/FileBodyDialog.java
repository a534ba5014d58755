/*
 * Shows the text of one ChangedFile in a read-only scrolling area with a Close button. The
 * constructor must call initComponents first, because the title and text area are filled only
 * after the widgets exist. Closing by the button or by the window frame both dispose the dialog.
 */
package com.talnolio.serversetup.guiswing.forms;

import com.talnolio.serversetup.updater.modifiers.ChangedFile;

import javax.swing.GroupLayout;
import javax.swing.LayoutStyle;

/**
 * An JDialog to host the contents of a Changed file
 */
public class FileBodyDialog extends javax.swing.JDialog {

	private static final long serialVersionUID = -9031913441671727137L;
	private javax.swing.JButton buttonClose;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JTextArea textFileBody;

    /**
     * A null changedFile throws NullPointerException at the title line; with modal true, the
     * caller's setVisible(true) blocks until the dialog closes.
     */
    public FileBodyDialog(java.awt.Frame parent, boolean modal, ChangedFile changedFile) {
        super(parent, modal);
        initComponents();
        this.setTitle("The Body of the file " + changedFile.getDestinationFile().getName());
        this.textFileBody.setText(changedFile.getTextAsString());
        // Runs after pack in initComponents, so the dialog's final size is known when centering; a
        // null parent centers it on the screen.
        setLocationRelativeTo(parent);
    }

    private void initComponents() {
        jScrollPane1 = new javax.swing.JScrollPane();
        textFileBody = new javax.swing.JTextArea();
        buttonClose = new javax.swing.JButton();

        // Disposing on frame close matches what the Close button does.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setAlwaysOnTop(true);

        textFileBody.setEditable(false);
        // These small column and row counts are only minimums; the 668 by 434 pixel preferred size
        // set in the layout decides the opening size.
        textFileBody.setColumns(20);
        textFileBody.setRows(5);
        textFileBody.setToolTipText("The File text body");
        jScrollPane1.setViewportView(textFileBody);

        // The icon is looked up from the classpath root, so /images/door_in.png must be packaged
        // with the classes.
        buttonClose.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/door_in.png"))); // NOI18N
        buttonClose.setText("Close");
        buttonClose.setToolTipText("Close the window");
        buttonClose.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCloseActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally the scroll pane starts at 668 pixels and stretches, while a flexible gap
        // pushes the Close button to the right edge.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 668, Short.MAX_VALUE)
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(buttonClose)))
                .addContainerGap())
        );
        // Vertically the scroll pane takes all spare height and the button stays below it.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 434, Short.MAX_VALUE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(buttonClose)
                .addContainerGap())
        );

        // Sizes the window to the layout's preferred sizes before the constructor centers it.
        pack();
    }

    private void buttonCloseActionPerformed(java.awt.event.ActionEvent evt) {
        dispose();
    }

}
