/*
 * Opens the configured log directory in the desktop file browser when an action fires, or the
 * user's home folder if that path does not exist. The lookup and the open call run on one shared
 * background thread, so the event thread is not blocked and repeated clicks are handled one after
 * another. Failures are only logged.
 */
package com.talnolio.javarebel.idea.plugin.settings.listeners;

import com.talnolio.javarebel.idea.plugin.logger.Log;

import java.awt.Desktop;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class ExploreFolderAction implements ActionListener {

    private static Log log = Log.getInstance("Settings");

    /**
     * One worker thread shared by every instance; queued tasks run in the order they were
     * submitted.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();
    
    public void actionPerformed(ActionEvent e) {
        executor.execute(new Runnable() {
            
            public void run() {
                // Open file explorer window on the log dir (or the parent dir)
                try {
                    File file = new File(JRebelConfiguration.getDefault().getLogDir());
                    if (file.exists()) {
                        if (file.isDirectory()) {
                            // Desktop.open throws UnsupportedOperationException where the platform
                            // lacks desktop support; that and IOException are logged below.
                            Desktop.getDesktop().open(file);
                        } else {
                            // When the log path exists but is a file, its containing folder is
                            // opened instead; nothing opens if that is not a directory.
                            file = file.getParentFile();
                            if (file.isDirectory()) {
                                Desktop.getDesktop().open(file);
                            }
                        }
                    }
                    else {
                        // Just default to user home
                        file = new File(System.getProperty("user.home"));
                        // A log path that does not exist falls back to the folder named by the
                        // user.home system property.
                        Desktop.getDesktop().open(file);
                    }
                }
                catch (UnsupportedOperationException ex) { log.error(ex); }
                catch (IOException ex) { log.error(ex); }
            }
        });
    }

}
