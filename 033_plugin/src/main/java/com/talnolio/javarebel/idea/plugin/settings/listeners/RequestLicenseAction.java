/*
 * Opens the event's action command string as a web link, so whoever fires the event chooses the
 * address.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.zeroturnaround.jrebel.ide.common.utils.WebLink;

public class RequestLicenseAction implements ActionListener {
    
    public void actionPerformed(ActionEvent e) {
        WebLink.browse(e.getActionCommand());
    }

}
