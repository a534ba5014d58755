/*
 * Checks the JRebel home directory for permission and path problems. One method lists files that
 * cannot be read or written, and caches a clean result per path for five seconds. Another picks a
 * single folder issue, logs it and raises a one-time IDE error notification. A third logs the
 * names of log files found in the folder. The methods share only the cache map and the logger.
 */
package org.zeroturnaround.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RebelBaseUtils {

	private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelBaseUtils.class);
	private static final String MESSAGE = "The rebel.base path must not contain spaces and has to have read " +
			"and write permissions. <a href=\"http://manuals.example/agent/settings.html#base-folder-configuration\">Read more here.</a>";
	/**
	 * Maps an absolute path to the epoch-millisecond time until which that path counts as clean.
	 */
	private static final Map<String, Long> CACHED_OK_VALUE = new ConcurrentHashMap<String, Long>();

	/**
	 * Returns an empty list when the folder is missing or a recent check passed. Returns the
	 * folder's own name when it is unreadable, unwritable or not a directory. Otherwise it returns
	 * the names of the files that fail.
	 */
	@NotNull
	public static List<String> findRebelBaseReadWriteViolators() {
		File jrebelBase = JRebelConfiguration.getUserHomeDir();
		long timeToCacheResultInMilliseconds = 5000L;

		String path = jrebelBase.getAbsolutePath();
		Long cached = CACHED_OK_VALUE.get(path);

		// A clean check at t=1000 stores 6000, so calls before t=6000 skip the disk entirely.
		if (cached != null && System.currentTimeMillis() < cached) {
			return Collections.emptyList();
		}
		if (!jrebelBase.exists()) {
			return Collections.emptyList();
		}

		if (jrebelBase.canRead() &&  jrebelBase.canWrite() && jrebelBase.isDirectory()) {
			List<String> violators = new ArrayList<String>();
			for (File file : jrebelBase.listFiles()) {
				String name = file.getName().toLowerCase(Locale.ENGLISH);
				// Directories and names with no dot are never checked.
				if (file.isDirectory() || !name.contains(".")) {
					continue;
				}

				// The name is lowercased, so "A.LOG" and rotated names such as "x.log.1" are
				// exempt whatever their permissions.
				if (!name.endsWith(".log") && !name.endsWith(".bak") && !name.contains(".log.")) {
					if (file.canWrite() && file.canRead()) {
						continue;
					}
					// The name is added in its original case.
					violators.add(file.getName());
				}
			}
			// Only a result with no violators is cached, so failures are checked again on every
			// call.
			if (violators.isEmpty()) {
				CACHED_OK_VALUE.put(path, (System.currentTimeMillis() + timeToCacheResultInMilliseconds));
			}
			return violators;
		}

		return Collections.singletonList(jrebelBase.getName());
	}

	public enum RebelFolderIssue {NOT_A_FOLDER, SPACE_AT_PATH, NO_WRITE_ACCESS}

	public static void checkRebelFolderSource() {
		File file = JRebelConfiguration.getUserHomeDir();
		String path = FilenameUtils.normalize(file.getAbsolutePath());

		boolean noFolder = !file.isDirectory();
		boolean hasSpace = path.contains(" ");
		boolean noWriteAccess = !file.canWrite();

		// Only one issue is reported: not a folder wins over no write access, which wins over a
		// space in the path. The message is the same for all three.
		RebelFolderIssue issue = null;
		if (noFolder) issue = RebelFolderIssue.NOT_A_FOLDER;
		else if (noWriteAccess) issue = RebelFolderIssue.NO_WRITE_ACCESS;
		else if (hasSpace) issue = RebelFolderIssue.SPACE_AT_PATH;

		if (issue != null) {
			log.warn("Detected issues in JRebel home folder - " + issue);
			UserNotifications.getInstance()
					.startNotification(Repeat.ONCE, Area.IDE, Level.ERROR)
					.setMessage(new HtmlMessageProducer("JRebel", MESSAGE))
					.immediate()
					.send();
		}
	}

	public static void detectLogFiles() {
		File f = JRebelConfiguration.getUserHomeDir();
		String[] files = f.list();
		// File.list returns null when the path is not a directory or cannot be read.
		if (files == null) return;
		for (String name : files) {
			// Unlike the check above, this match is case-sensitive.
			if (name.endsWith(".log.zip") || name.endsWith(".log")) {
				log.info("log file: {}", name);
			}
		}
	}
}
