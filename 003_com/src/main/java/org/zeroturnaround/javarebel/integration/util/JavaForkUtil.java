package org.zeroturnaround.javarebel.integration.util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Adjusts the argument list of a forked JVM so it starts with the agent and inherits this JVM's
 * log settings.
 */
public class JavaForkUtil {
	private static final Logger log = LoggerFactory.getInstance();
	// Position in the argument list where new arguments are inserted
	private static final int NEW_ARG_INDEX = 1;
	private static final String NO_VERIFY = "-noverify";
	private static final String JAVA_AGENT = "-javaagent:" + AgentUtil.getRebelJarPath();
	private static final String NATIVE_AGENT32_FILE = AgentUtil.getNativeLibName(false);
	private static final String NATIVE_AGENT64_FILE = AgentUtil.getNativeLibName(true);

	private static final String REBEL_LOG = "rebel.log";
	private static final String REBEL_LOG_PREFIX = "-Drebel.log=";
	private static final String REBEL_LOG_FILE = "rebel.log.file";
	private static final String REBEL_LOG_FILE_PREFIX = "-Drebel.log.file=";
	private static final String REBEL_LOG_FILE_SUFFIX = "-fork";

	/**
	 * Adds "-noverify" and "-javaagent" to the given arguments list unless already present.<br>
	 * The "-javaagent" flag is not added when a native agent is found; the native agent names
	 * are only checked if present (!= null).
	 */
	public static void processArguments(List cmd) {
		try {
			// Presence checks use a snapshot taken before any insert and match whole arguments
			// only, so a -javaagent with another path does not stop the insert.
			Set cmdSet = new HashSet(cmd);
			boolean nativeAgentFound = false;
			Iterator it = cmd.iterator();
			while (it.hasNext()) {
				String cmdLine = (String)it.next();
				// A native agent is recognized by an -agentpath: entry containing either native
				// library name; a null name is not checked.
				if (cmdLine.startsWith("-agentpath:")) {
					if ((NATIVE_AGENT32_FILE != null && cmdLine.indexOf(NATIVE_AGENT32_FILE) != -1)
						|| (NATIVE_AGENT64_FILE != null && cmdLine.indexOf(NATIVE_AGENT64_FILE) != -1)) {
						nativeAgentFound = true;
					}
				}
			}
			// Every insert goes to index 1, just after the executable, so later inserts land
			// before earlier ones. With nothing present the result is [java, -Drebel.log.file=...,
			// -Drebel.log=..., -javaagent:..., -noverify, ...].
			if (!cmdSet.contains(NO_VERIFY)) {
				cmd.add(NEW_ARG_INDEX, NO_VERIFY);
			}
			if (!cmdSet.contains(JAVA_AGENT) && !nativeAgentFound) {
				cmd.add(NEW_ARG_INDEX, JAVA_AGENT);
			}
			processRebelLogValue(cmd);
			processRebelLogFile(cmd);
			if (log.isEnabled()) {
				log.log("Forked JVM arguments: " + cmd);
			}
		} catch (Throwable t) {
			// Failures are reported and swallowed, so the fork goes ahead with the list as changed
			// so far.
			log.errorEcho("Failed to process arguments of the forked JVM", t);
		}
	}

	/**
	 * If there is "rebel.log" system property present in the current JVM then add it to the forked JVM,
	 * if the same property is not present in the arguments list of forked JVM.
	 */
	private static void processRebelLogValue(List cmd) {
		String rebelLog = System.getProperty(REBEL_LOG);
		if (rebelLog == null) {
			return;
		}
		// An existing -Drebel.log= flag wins, whatever its value.
		Iterator it = cmd.iterator();
		while (it.hasNext()) {
			String cmdLine = (String)it.next();
			if (cmdLine.startsWith(REBEL_LOG_PREFIX)) {
				return;
			}
		}
		cmd.add(NEW_ARG_INDEX, REBEL_LOG_PREFIX + rebelLog);
	}

	/**
	 * If there is "rebel.log.file" system property present in the current JVM then pass
	 * the same file name with a "-fork" suffix before its extension to the forked JVM.
	 */
	private static void processRebelLogFile(List cmd) {
		String rebelLogFile = System.getProperty(REBEL_LOG_FILE);
		if (rebelLogFile == null) {
			return;
		}
		String newFlag = REBEL_LOG_FILE_PREFIX + getRebelLogFileForked(rebelLogFile);
		ListIterator it = cmd.listIterator();
		while (it.hasNext()) {
			String cmdLine = (String)it.next();
			// Only the first -Drebel.log.file= flag is looked at. It is rewritten only when it
			// names this JVM's own log file, so the fork does not write to the same file; other
			// values stay as given.
			if (cmdLine.startsWith(REBEL_LOG_FILE_PREFIX)) {
				if (rebelLogFile.equals(cmdLine.substring(REBEL_LOG_FILE_PREFIX.length()))) {
					it.set(newFlag);
				}
				return;
			}
		}
		cmd.add(NEW_ARG_INDEX, newFlag);
	}

	private static String getRebelLogFileForked(String rebelLogFile) {
		String rebelLogFileForked;
		// The suffix goes before the last dot: "logs/rebel.log" becomes "logs/rebel-fork.log", and
		// "rebel" becomes "rebel-fork".
		int lastDotAt = rebelLogFile.lastIndexOf('.');
		if (lastDotAt != -1) {
			rebelLogFileForked = rebelLogFile.substring(0, lastDotAt) + REBEL_LOG_FILE_SUFFIX + rebelLogFile.substring(lastDotAt);
		} else {
			rebelLogFileForked = rebelLogFile + REBEL_LOG_FILE_SUFFIX;
		}
		return rebelLogFileForked;
	}
}
