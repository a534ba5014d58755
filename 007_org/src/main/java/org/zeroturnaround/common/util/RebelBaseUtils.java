/*
 * Checks the JRebel home folder returned by JRebelCommon.getUserHomeDir for access problems and
 * reports them. findRebelBaseReadWriteViolators lists unreadable or unwritable files and caches a
 * clean result per path for five seconds. checkRebelFolderSource raises one IDE error notification
 * for the first folder issue found. detectLogFiles only logs log file names.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.bundled.org.apache.commons.io.FileUtils;
import org.zeroturnaround.bundled.org.apache.commons.io.FilenameUtils;
import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * This class holds utils functions to work with ${rebel.base} directory
 * or {@link org.zeroturnaround.jrebel.client.common.JRebelCommon#getUserHomeDir()} result.
 */
public class RebelBaseUtils {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);

    private static final String MESSAGE = "The rebel.base path must not contain spaces and has to have read and write permissions. <a href=\"http://manuals.example/misc/agentsettings.html#base-folder-configuration\">Read more here.</a>";
    /**
     * Maps a folder's absolute path to the time, in milliseconds, until which its clean result
     * stays valid; only clean results are stored.
     */
    private static final Map<String, Long> CACHED_OK_VALUE = new ConcurrentHashMap<String, Long>();

    @NotNull
    public static List<String> findRebelBaseReadWriteViolators() {
        File jrebelBase = JRebelCommon.getUserHomeDir();
        long timeToCacheResultInMilliseconds = 5000;

        String path = jrebelBase.getAbsolutePath();
        Long cached = CACHED_OK_VALUE.get(path);
        if (cached != null) {
            // if cached OK is still valid, don't recheck
            if (System.currentTimeMillis() < cached) return Collections.emptyList();
        }

        // A missing folder reports no violators and is not cached.
        if (!jrebelBase.exists()) return Collections.emptyList();
        if (jrebelBase.canRead() && jrebelBase.canWrite()) {
            // Covers top-level files only: the null extension filter takes all files, and false
            // disables recursion.
            Iterator<File> iterator = FileUtils.iterateFiles(jrebelBase, null, false);
            List<String> violators = new ArrayList<String>();
            while (iterator.hasNext()) {
                File file = iterator.next();
                // Lowercasing in the English locale makes the suffix checks case-insensitive
                // regardless of the default locale; for example, jrebel.LOG and jrebel.log.1 are
                // both skipped.
                String name = file.getName().toLowerCase(Locale.ENGLISH);
                // Names without a dot are never checked.
                if (!file.isDirectory() && name.contains(".")) {
                    // log and backup files are not checked
                    if (!name.endsWith(".log") && !name.endsWith(".bak") && !name.contains(".log.")) {
                        if (!file.canWrite() || !file.canRead()) violators.add(file.getName());
                    }
                }
            }
            // A clean scan at time t is reused until t + 5000 ms; calls in that window return an
            // empty list without touching the disk.
            if (violators.isEmpty()) CACHED_OK_VALUE.put(path, System.currentTimeMillis() + timeToCacheResultInMilliseconds);
            return violators;
        }
        // An unreadable or unwritable folder is reported by its own name alone, without scanning
        // its files.
        return Collections.singletonList(jrebelBase.getName());
    }

    public static enum RebelFolderIssue { NOT_A_FOLDER, SPACE_AT_PATH, NO_WRITE_ACCESS }

    public static void checkRebelFolderSource() {
        File file = JRebelCommon.getUserHomeDir();
        String path = FilenameUtils.normalize(file.getAbsolutePath());
        boolean noFolder = !file.isDirectory();
        boolean hasSpace = path.contains(" ");
        boolean noWriteAccess = !file.canWrite();
        RebelFolderIssue issue = null;
        // Only the first issue is reported, in the order not a folder, no write access, spaces;
        // for example, an unwritable path with spaces yields NO_WRITE_ACCESS.
        if (noFolder) {
            issue = RebelFolderIssue.NOT_A_FOLDER;
        } else if (noWriteAccess) {
            issue = RebelFolderIssue.NO_WRITE_ACCESS;
        } else if (hasSpace) {
            issue = RebelFolderIssue.SPACE_AT_PATH;
        }
        if (issue != null) {
            log.warn("Detected issues in JRebel home folder - " + issue);
            UserNotifications.getInstance().
                    startNotification(Repeat.ONCE, Area.IDE, Level.ERROR).
                    setMessage(
                            new HtmlMessageProducer("JRebel",
                                    MESSAGE)
                    ).
                    immediate().
                    send();
        }
    }

    /**
     * Logs the names of log files found in the JRebel home folder.
     */
    public static void detectLogFiles() {
        File f = JRebelCommon.getUserHomeDir();
        String[] files = f.list();
        // File.list returns null when the path is not a directory or cannot be read, and then
        // nothing is logged.
        if (files == null) return;

        for (String name : files) {
            // Unlike the violator scan, this suffix match is case-sensitive.
            if (name.endsWith(".log.zip") || name.endsWith(".log")) {
                log.info("log file: {}", name);
            }
        }
    }

}
