/*
 * Loads wizard and agent settings from one properties file when constructed, exposes them as live
 * objects, and writes them back on save. The version key is stripped from the file before the
 * readers fill WizardState and AgentConfig, and is then checked: anything other than "2" is
 * migrated and saved at once as version 2. Separately, the class resolves the myJRebel host and
 * port. It prefers JVM system properties, falls back to runtime.properties on the classpath, and
 * caches each result.
 */
package com.talnolio.jrebel.conf.bus;

import com.talnolio.jrebel.conf.Constants;
import com.talnolio.jrebel.conf.bus.agent.AgentConfig;
import com.talnolio.jrebel.conf.bus.agent.PluginConfig;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigImpl;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigUtil;
import com.talnolio.jrebel.conf.bus.plugin.PluginManager;
import com.talnolio.jrebel.conf.bus.wizard.WizardState;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateImpl;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateUtil;
import com.talnolio.jrebel.conf.util.PropertiesUtil;
import com.talnolio.jrebel.conf.util.RebelUtil;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WizardConfigImpl implements WizardConfig, Constants {

	private static final Logger log = LoggerFactory.getLogger(WizardConfigImpl.class);
  
	/**
	 * Resolved once when the class loads, so every instance reads and writes the same file.
	 */
	private static final File FILE = RebelUtil.getConfFile();
	
	private final WizardState wizardState = new WizardStateImpl();
	private final AgentConfig agentConfig = new AgentConfigImpl();

	/**
	 * Field initializers run before this body, so the state and config objects already exist when
	 * load fills them.
	 */
	public WizardConfigImpl() {
		load();		
	}
	
	public WizardState getWizardState() {
		return wizardState;
	}
	
	public AgentConfig getAgentConfig() {
		return agentConfig;
	}

	private void load() {
		Properties props = PropertiesUtil.loadProperties(FILE);
		
		if (props == null) {
      return;
    }

		// Removed so the readers below never see the version key as a setting; an absent key is
		// treated as version 1 by migrate.
		String version = (String) props.remove("rebel.properties.version");
		WizardStateUtil.readFromProperties(props, wizardState);
		AgentConfigUtil.readFromProperties(props, agentConfig);

		log.info("Settings loaded from '" + FILE + "'");		
		migrateIfNecessary(props, version);
	}

	public void save() throws IOException {
		Properties props = new Properties();
		WizardStateUtil.toProperties(props, wizardState);
		AgentConfigUtil.toProperties(props, agentConfig);
		// Written after the other settings so a saved file is seen as current and skips migration
		// on the next load.
		props.setProperty("rebel.properties.version", "2");
		PropertiesUtil.saveProperties(props, FILE);
		log.info("Settings saved to '" + FILE + "'");
	}
	
	private void migrateIfNecessary(Properties props, String version) {
		if ("2".equals(version)) {
			return;
		}
		// Even an unknown version, which migrate only logs, is saved as version 2 afterwards.
		migrate(version);
		try {
			save();
		} catch (IOException ioe) {
			log.warn("Could not save settings to '" + FILE + "'", ioe);
		}
	}

	private void migrate(String version) {
		if (version == null) {
      version = "1";
    }
		log.info("Migrating settings from version " + version + " to version " + 2);
		if ("1".equals(version)) {
			// For version 1 files, embedded plugin choices are reset to the defaults, except the
			// log4j plugin, whose earlier on/off value is read first and restored after the reset.
			PluginConfig pluginConfig = agentConfig.getPlugins();
			String log4JpluginName = "log4j-plugin";
			boolean log4Jenabled = pluginConfig.isEnabledEmbeddedPlugin(log4JpluginName);
			pluginConfig.setEnabledEmbeddedPlugins(PluginManager.getEnabledByDefault());
			pluginConfig.setEnabledEmbeddedPlugin(log4JpluginName, log4Jenabled);			
		}
		else {
			log.warn("Unknown version: " + version);
		}
	}

	public File getFile() {
		return FILE;
	}

	public Properties getRuntimeProperties() {	
		try {
			Properties props = new Properties();
			ClassLoader cl = WizardConfigImpl.class.getClassLoader();
			URL url = cl.getResource("runtime.properties");
			props.load(url.openStream());
			return props;
		} catch (IOException e) {
      log.warn("Did not find runtime properties! (classpath:/runtime.properties)");
    }
		return null;
	}
	
	private String myjrebelHost;
	
	public String getHostname() {		
		if (myjrebelHost == null) {
			myjrebelHost = System.getProperty(JVM_ARG_MYJREBEL_HOSTNAME);
			if (myjrebelHost == null) myjrebelHost = (String) getRuntimeProperties().get(PROPERTIES_KEY_MYJREBEL_HOSTNAME);
		}		
		
		return myjrebelHost;
	}
	
	/**
	 * Zero means not yet resolved; for example, -Drebel.myjrebel.port=8080 is parsed once to 8080
	 * and returned from then on.
	 */
	private int myjrebelPort;
	
	public int getPort() {
		if (myjrebelPort == 0) {
			String portString = System.getProperty(JVM_ARG_MYJREBEL_PORT);
			if (portString == null) portString = (String) getRuntimeProperties().get(PROPERTIES_KEY_MYJREBEL_PORT);
			myjrebelPort = Integer.parseInt(portString);
		}	
		
		return myjrebelPort;
	}
}
