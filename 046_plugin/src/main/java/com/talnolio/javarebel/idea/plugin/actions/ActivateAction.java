/*
 * Opens the activation settings UI. The menu action and both static open methods go through
 * runAction, which builds a new ActivationConfigurable on every call and shows it on the given
 * tabs page; a null page means no specific page is requested.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.talnolio.javarebel.idea.plugin.settings.ActivationConfigurable;

import org.zeroturnaround.jrebel.ide.common.ui.activation.TabsController;

public class ActivateAction extends AnAction {

    @Override
    public void actionPerformed(final AnActionEvent e) {
        runAction(null);
    }

    /**
     * Opens the activation window without a specific page.
     */
    public static void open() {
        runAction(null);
    }

    /**
     * Opens the activation window on the given page.
     */
    public static void open(final TabsController.Page page) {
        runAction(page);
    }

    /**
     * A fresh configurable per call means nothing is reused from an earlier opening.
     */
    private static void runAction(final TabsController.Page page) {
        final ActivationConfigurable activationConfigurable = new ActivationConfigurable();
        activationConfigurable.show(page);
    }

}
