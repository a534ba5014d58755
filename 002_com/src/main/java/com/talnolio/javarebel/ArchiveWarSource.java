/*
 * Presents a packed WAR file as a web source by unpacking it into a temp directory and serving
 * from there. refresh compares the file's last-modified time with the last one seen, and when they
 * differ it re-extracts incrementally through UnpackAction and ArchiveExtractor, rescans lib jars
 * and diffs the old and new entry-time maps to fire add, change and remove notifications.
 * lastTimestamp and entryTimes are read and written under lock. The constructor calls refresh
 * before classesSource and libSources are assigned, so the first extraction happens during
 * construction.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.FileSystemMonitorIntegration;
import org.zeroturnaround.javarebel.FileSystemMonitorIntegrationFactory;
import org.zeroturnaround.javarebel.ResourceIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.TempIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.SecurityController;

public final class ArchiveWarSource extends AbstractWebSource implements Refreshable {
	private final static Logger2 log = Logger2.getLogger("Core-Virtual");

	private final File warFile;
	private final DirectorySource2 baseSource;
	private final DirectorySource2 classesSource;
	private final Map<String, JarSource2> libSources;
	private final File libDir;

	/**
	 * The last WAR timestamp seen by refresh; it starts at 0, so the first refresh of a file with
	 * a nonzero time always unpacks.
	 */
	private long lastTimestamp;
	/**
	 * Path-to-time map from the last extraction; it is handed to the extractor so unchanged
	 * entries are skipped, and it serves as the "before" side of the notification diff.
	 */
	private Map<String, Long> entryTimes = new LinkedHashMap<String, Long>();

	private final Object lock = new Object();

	public ArchiveWarSource(File warFile) {
		this(warFile, false);
	}

	public ArchiveWarSource(File warFile, boolean multiApp) {
		super();
		this.warFile = warFile;

		File dir = TempIntegrationFactory.getInstance().getTempDir(warFile);
		this.baseSource = new DirectorySource2(this, dir);
		refresh();

		File webinf = new File(dir, "WEB-INF");
		File classesDir = new File(webinf, "classes");
		this.classesSource = new DirectorySource2(this, classesDir);

		this.libSources = new LinkedHashMap<String, JarSource2>();
		// Lib jars are tracked only in multi-app mode; otherwise libDir stays null and refresh
		// never calls updateLibs.
		if (multiApp) {
			File libDir = new File(webinf, "lib");
			if (FileHelper.fileExists(libDir)) {
				File[] libs = libDir.listFiles(FileHelper.JAR_FILTER);
				for (int i = 0; i < libs.length; i++) {
					File libFile = libs[i];
					libSources.put(libFile.getName(), new JarSource2(this, libFile));
				}
			}
			this.libDir = libDir;
		} else {
			this.libDir = null;
		}
		// Registers the temp directory with the file-system monitor so that the notifications
		// fired in refresh apply under it.
		if (ResourceIntegrationFactory.getInstance().isEnabled()) {
			FileSystemMonitorIntegrationFactory.getInstance().virtualFSNotifyRegisterPath(dir);
		}
	}

	/**
	 * Re-unpacks the WAR file when its timestamp has changed
	 */
	@Override
	public void refresh() {
		synchronized (lock) {
			long timestamp = FileHelper.lastModified(warFile);
			if (timestamp == this.lastTimestamp)
				return;
			long previousTimestamp = lastTimestamp;
			this.lastTimestamp = timestamp;
			// A zero timestamp empties entryTimes without unpacking; because lastTimestamp now
			// holds 0, the next nonzero time extracts every entry again, since the extractor sees
			// an empty map.
			if (timestamp == 0) {
				this.entryTimes = Collections.emptyMap();
				return;
			}
			// previousTimestamp is 0 on the first unpack, so the change message is logged only for
			// later updates.
			if (log.isInfoEnabled() && previousTimestamp != 0) {
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
				log.info(toString() + " update detected. Timestamp changed from " + format.format(new Date(previousTimestamp)) + " to "
						+ format.format(new Date(timestamp)));
			}

			// Captured before unpacking because doUnpack replaces entryTimes with the new map.
			Map<String, Long> previousEntries = this.entryTimes;

			try {
				unpackWar();
			} catch (Throwable e) {
				// Only an IOException with test hacks enabled gets one retry after 1000 ms; every
				// other failure returns at once, and since lastTimestamp already holds the new
				// value, a later refresh with the same timestamp does nothing.
				if (e instanceof IOException && PluginConfig.isEnableTestHacks()) {
					int delay = 1000;
					try {
						log.info("Failed to unpack WAR file '{}' retry in {}sec", this.warFile, delay, e);
						Thread.sleep(delay);
						unpackWar();
					} catch (Throwable ee) {
						log.errorToConsole("Failed to unpack WAR file on try 2 '{}'", this.warFile, ee);
						return;
					}
				} else {
					log.errorToConsole("Failed to unpack WAR file '{}'", this.warFile, e);
					return;
				}
			}

			if (libDir != null) {
				updateLibs();
			}
			if (ResourceIntegrationFactory.getInstance().isEnabled()) {
				StopWatch watch = PerfTimer.start("War.fsnotify");
				try {
					Set<String> exactPaths = entryTimes.keySet();
					FileSystemMonitorIntegration integration = FileSystemMonitorIntegrationFactory.getInstance();
					// An entry present in both maps with a different time fires a change, for
					// example 5 becoming 7; an entry whose new time is null or absent fires a
					// remove unless FileHelper.startsWithAny matches it against the new paths.
					for (Map.Entry<String, Long> e : previousEntries.entrySet()) {
						Long newModified = entryTimes.get(e.getKey());
						if (newModified != null) {
							if (!newModified.equals(e.getValue())) {
								integration.virtualFSNotifyFireChange(new File(baseSource.getDir(), e.getKey()));
							}
						} else {
							if (!FileHelper.startsWithAny(e.getKey(), exactPaths)) {
								integration.virtualFSNotifyFireRemove(new File(baseSource.getDir(), e.getKey()));
							}
						}
					}
					// Paths absent from the previous map are reported as added.
					for (Map.Entry<String, Long> e : entryTimes.entrySet()) {
						if (previousEntries.containsKey(e.getKey())) {
							continue;
						}
						integration.virtualFSNotifyFireAdd(new File(baseSource.getDir(), e.getKey()));
					}
				} finally {
					watch.stop();
				}
			}
		}
	}

	@Override
	public long getInterval() {
		synchronized (lock) {
			return lastTimestamp;
		}
	}

	private void unpackWar() throws IOException {
		SecurityController.doWithoutSecurityManager(new UnpackAction(this));
	}

	/**
	 * Package-private so that UnpackAction can call it; entryTimes is replaced only after
	 * deleteExcept has received both the old and the new key sets.
	 */
	final void doUnpack() throws IOException {
		File dir = baseSource.getDir();
		Map<String, Long> entries = ArchiveExtractor.extract(warFile, entryTimes, dir);
		FileHelper.deleteExcept(dir, entryTimes.keySet(), entries.keySet());
		this.entryTimes = entries;
	}

	/**
	 * Keeps the existing JarSource2 for names still present, adds sources for new jar names and
	 * drops vanished names through retainAll; if the lib directory is missing, every lib source is
	 * cleared.
	 */
	private void updateLibs() {
		if (!FileHelper.fileExists(libDir)) {
			libSources.clear();
			return;
		}

		List<String> names = new ArrayList<String>();
		File[] libs = libDir.listFiles(FileHelper.JAR_FILTER);
		for (int i = 0; i < libs.length; i++) {
			File file = libs[i];
			String name = file.getName();
			names.add(name);
			if (!libSources.containsKey(name)) {
				libSources.put(name, new JarSource2(this, file));
			}
		}

		libSources.keySet().retainAll(names);
	}

	public File getWarFile() {
		return warFile;
	}

	@Override
	public DirectorySource2 getBaseSource() {
		return baseSource;
	}

	@Override
	public DirectorySource2 getClassesSource() {
		return classesSource;
	}

	@Override
	public Collection<JarSource2> getLibSources() {
		return libSources.values();
	}

	@Override
	public String toString() {
		return "WAR File [" + warFile.getPath() + "]";
	}
}
