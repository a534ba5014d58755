package com.talnolio.javarebel.idea.plugin.debugger;

import com.intellij.openapi.application.ApplicationInfo;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactory;

import java.io.File;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Overriding JDI settings.
 */
public class IdeaDebuggerIntegrationConfiguration extends Configuration {

	private final static Log log = Log.getInstance(IdeaDebuggerIntegrationConfiguration.class);

	static private final String JDI_EXCEPTIONS_FILE = "intellij.jdi.exception.log";

	private static final String DEBUGGER_LOG_FILENAME = "jrebel-intellij-debugger.log";

	/**
	 * Shared by all instances. It is created once on first use and reused even if logging is later
	 * turned off and on again.
	 */
	private static LoggerFactory loggerFactory;

	public long ideIdentificationAsCode() {
		return 288230376151711744L;
	}

	public boolean asyncAttach() {
		return true;
	}

	/**
	 * We are using log distinct from JRebel's all.
	 * This logger is directed by property : rebel.idea_debugger_logging.
	 */
	@Override
	public synchronized LoggerFactory getLoggerFactory() {
		// The property is read on every call, so changing it takes effect without a restart. The
		// method is synchronized so that only one file logger is ever created.
		if (enableDebuggerLogging()) {
			log.debug("using custom loggerFactory");
			if (loggerFactory == null) {
				loggerFactory = new FileLoggerFactory(new File(getUserHomeDir(), DEBUGGER_LOG_FILENAME));
			}
			return loggerFactory;
		} else {
			log.debug("using parent loggerFactory");
			return super.getLoggerFactory();
		}
	}

	/**
	 * @return rebel.idea_debugger_logging custom property of the default JRebel configuration
	 */
	private boolean enableDebuggerLogging() {
		final String logging = JRebelConfiguration.getDefault().getCustomProperty("rebel.idea_debugger_logging");
		// A missing property, or any value other than "true" in any letter case, turns logging
		// off.
		return Boolean.parseBoolean(logging);
	}

	/**
	 * Writes JDI messages to the JRebel log.
	 */
	public void doExternalLog(String val) {
		log.info(val);
	}

	/**
	 * We also need to identify Idea in this case.
	 * Put Product Name along with it's version string
	 * and JRebel Plugin version for future debugging purposes.
	 */
	public String ideIdentification() {
		return ApplicationInfo.getInstance().getVersionName() + ' ' +
				ApplicationInfo.getInstance().getBuild().asString() +
				" JRebel plugin: " + JRebelIdeaPlugin.getVersion();
	}

	public File getFileToLogJDIExceptions() {
		return new File(getUserHomeDir(), JDI_EXCEPTIONS_FILE);
	}

	public boolean pumpEvents() {
		return true;
	}

	public File getUserHomeDir() {
		return JRebelCommon.getUserHomeDir();
	}

	/**
	 * Configuration option to prevent JRebel agents steps into the rebel.jar or rebel-debugger-agent.jar.
	 */
	public boolean preventSteppingToRebelCode() {
		// The property defaults to false, so stepping into JRebel code is prevented unless it is
		// set to true.
		return !JRebelConfiguration.getDefault().getBoolean("rebel.ide.step_into_rebel_code", false);
	}
}
