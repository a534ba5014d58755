/*
 * Wraps the IDE's Logger under a fixed category, with its level set to ALL, behind static methods.
 * Every call goes through getLogger, which runs init. init creates the single shared instance only
 * while the static field is still null, so the logger is built on first use and reused afterwards.
 */
package com.talnolio.javarebel.idea.plugin.logger;

import com.intellij.openapi.diagnostic.Logger;

import org.apache.log4j.Level;

public class RebelLog {
	
	private static RebelLog rebellog;
	private Logger log;
	
	private static void init() {
		
		if (rebellog == null) {
			rebellog = new RebelLog();
			rebellog.log = Logger.getInstance("Intellij.Idea.JRebel.Logger");
			rebellog.log.setLevel(Level.ALL);
		}
		
	}

	public static void info(String msg) {
		getLogger().log.info(msg);
	}
	
	public static void debug(String msg) {
		getLogger().log.debug(msg);
	}
	
	public static void debug(Exception msg) {
		getLogger().log.debug(msg);
	}
	
	public static void warning(Throwable throwable) {
		getLogger().log.warn(throwable);	
	}
	
	public static void warning(String msg) {
		getLogger().log.warn(msg);	
	}

	/**
	 * Logs at error level by passing the throwable to error(Throwable).
	 */
	public static void log(Throwable throwable) {
		error(throwable);
	}
	
	public static void error(Throwable throwable) {
		getLogger().log.error(throwable);
	}
	
	public static void error(String msg) {
		getLogger().log.error(msg);
	}

	public static void error(String msg, Throwable throwable) {
		getLogger().log.error(msg, throwable);
	}

	private static RebelLog getLogger() {
		init();
		return rebellog;
	}
	
}
