/*
 * IDE action that opens the External Servers dialog as an application-modal window centred on the
 * screen.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import java.awt.Dialog;
import java.awt.Toolkit;

import javax.swing.JDialog;

public class ExternalServersAction extends AnAction {

    public static final String KEY = "com.talnolio.javarebel.idea.plugin.external.ExternalServersAction";

    public void actionPerformed(AnActionEvent anActionEvent) {

        JDialog dialog = new ExternalServersDialog();

        dialog.setTitle("External Servers");
        dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);

        double w = Toolkit.getDefaultToolkit().getScreenSize().getWidth();
        double h = Toolkit.getDefaultToolkit().getScreenSize().getHeight();

        // Packing first gives the dialog its real size, which the centring uses: on a 1920x1080
        // screen an 800x600 dialog is placed at (560, 240).
        dialog.pack();
        dialog.setLocation((int) (w / 2) - (dialog.getWidth() / 2), (int) (h / 2) - (dialog.getHeight() / 2));
        // For an application-modal dialog this call blocks until the dialog is closed.
        dialog.setVisible(true);
    }

}
