package com.talnolio.jrebel.conf.bus.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigImpl;
import com.talnolio.jrebel.conf.bus.agent.impl.AgentConfigUtil;
import com.talnolio.jrebel.conf.bus.wizard.IDE;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateImpl;
import com.talnolio.jrebel.conf.bus.wizard.WizardStateUtil;
import com.talnolio.jrebel.conf.util.LicenseUtil;
import com.talnolio.jrebel.conf.util.PropertiesUtil;

import java.io.File;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The configuration wizard's settings written to its properties file and read back into their
 * groups, and its licence check refusing a file that holds no signed licence.
 */
public class WizardSettingsTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void settingsFileRoundTrip() throws Exception {
    WizardStateImpl state = new WizardStateImpl();
    state.setIDE(IDE.NETBEANS);
    AgentConfig agent = new AgentConfigImpl();
    agent.getLogging().setProperty("rebel.log", "true");
    agent.getPackages().setProperty("rebel.packages", "com.example");
    agent.getFeatures().setProperty("rebel.disable_update", "true");
    agent.getCustom().setProperty("rebel.remoting_port", "8000");

    Properties written = new Properties();
    WizardStateUtil.toProperties(written, state);
    AgentConfigUtil.toProperties(written, agent);
    File file = new File(temp.getRoot(), "conf/jrebel.properties");
    PropertiesUtil.saveProperties(written, file);
    assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("rebel.packages=com.example"));

    Properties read = PropertiesUtil.loadProperties(file);
    WizardStateImpl readState = new WizardStateImpl();
    WizardStateUtil.readFromProperties(read, readState);
    AgentConfig readAgent = new AgentConfigImpl();
    AgentConfigUtil.readFromProperties(read, readAgent);
    assertEquals(IDE.NETBEANS, readState.getIDE());
    assertEquals("true", readAgent.getLogging().getProperty("rebel.log"));
    assertEquals("com.example", readAgent.getPackages().getProperty("rebel.packages"));
    assertEquals("true", readAgent.getFeatures().getProperty("rebel.disable_update"));
    assertEquals("8000", readAgent.getCustom().getProperty("rebel.remoting_port"));
    assertNull(readAgent.getCustom().getProperty("wizard.ide"));
  }

  @Test
  public void licenceCheckRefusesUnsignedFile() throws Exception {
    File file = LicenseUtil.saveLicenseToTempFile("not a licence".getBytes("UTF-8"));
    try {
      assertNotNull(LicenseUtil.checkLicense(file));
    } finally {
      file.delete();
    }
  }
}
