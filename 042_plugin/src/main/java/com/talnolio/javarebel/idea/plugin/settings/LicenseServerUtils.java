/*
 * Runs the JRebel launcher with "-go-online" or "-go-offline" to switch the licence server mode,
 * and shows any message it returns in a scrolling dialog. When the user has chosen to pass proxy
 * settings and a licence URL is set, the IDE's proxy properties are added to the launcher
 * arguments. The button listeners disable the button, show "Please wait...", and run the switch on
 * one shared background thread. When the switch returns, they restore the button's text and
 * enabled state on the Swing event thread.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.LaunchAppUtil;
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;
import com.talnolio.javarebel.idea.plugin.notifications.PopupManager;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class LicenseServerUtils {
    /**
     * A single thread keeps the slow launcher call off the event thread and runs repeated clicks
     * one after another, in the order they were made.
     */
    private static Executor executor = Executors.newSingleThreadExecutor();

    public static void goOnline() {
        // Only a non-null result is shown to the user.
        final String message = LaunchAppUtil.launchJRebel(proxyArgs("-go-online"));
        if (message != null) {
            alert(message);
        }
    }

    public static void goOffline() {
        final String message = LaunchAppUtil.launchJRebel(proxyArgs("-go-offline"));
        if (message != null) {
            alert(message);
        }
    }

    /**
     * Returns the given arguments unchanged unless proxy passing is on, the licence URL is not
     * blank and the proxy lookup succeeds. For example, "-go-online" becomes "-go-online" followed
     * by the proxy properties.
     */
    public static String[] proxyArgs(String... otherArgs) {
        final JRebelConfiguration conf = JRebelConfiguration.getDefault();
        if (!conf.passProxySettings().getValueOrDefault()) {
            return otherArgs;
        }

        final LinkedList<String> list = new LinkedList<String>(Arrays.asList(otherArgs));
        if (!conf.licenseUrl().getValueOrDefault().trim().isEmpty()) {
            try {
                // An IllegalStateException is dropped silently, while any other exception is shown
                // in a popup and logged. Both then fall through to return the arguments without
                // proxy settings.
                list.addAll(HttpConfigurable.getProxyCmdLineProperties());
                return list.toArray(new String[list.size()]);
            }
            catch (IllegalStateException e) {
                // ignore
            }
            catch (Exception e) {
                PopupManager.create().setText(e.getMessage()).execute();
                RebelLog.error(e);
            }
        }
        return otherArgs;
    }

    private static void alert(String text) {
        final JScrollPane scrollPane = new JScrollPane(new JLabel(text));
        scrollPane.setPreferredSize(new Dimension(500, 600));
        // The wrapping text area inside a fixed 500x600 scroll pane makes long messages scroll
        // instead of widening the dialog.
        final JTextArea textArea = new JTextArea(text);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setMargin(new Insets(5, 5, 5, 5));
        scrollPane.getViewport().setView(textArea);
        JOptionPane.showMessageDialog(null, scrollPane, "JRebel license server", JOptionPane.INFORMATION_MESSAGE);
    }

    public static ActionListener createGoOnlineAction(final JButton component) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The label is captured before it is replaced so that it can be restored after the
                // switch.
                final String text = component.getText();
                component.setEnabled(false);
                component.setText("Please wait...");
                executor.execute(new Runnable() {
                    public void run() {
                        LicenseServerUtils.goOnline();
                        // The modal alert inside goOnline blocks until it is dismissed, so the
                        // button stays disabled until then.
                        LicenseServerUtils.enableButton(component, true, text);
                    }
                });
            }
        };
    }

    /**
     * Works the same way as the go-online listener but runs goOffline.
     */
    public static ActionListener createGoOfflineAction(final JButton component) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                final String text = component.getText();
                component.setEnabled(false);
                component.setText("Please wait...");
                executor.execute(new Runnable() {
                    public void run() {
                        LicenseServerUtils.goOffline();
                        LicenseServerUtils.enableButton(component, true, text);
                    }
                });
            }
        };
    }

    /**
     * This is called from the executor thread, so invokeLater posts the button update to the Swing
     * event thread.
     */
    private static void enableButton(final JButton button, final boolean state, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                button.setEnabled(state);
                button.setText(text);
            }
        });
    }

}
