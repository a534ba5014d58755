package com.talnolio.serversetup.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server setup on the example WebLogic home: the agent's start script is written into the
 * domain's bin folder and rolled back again.
 */
public class ModelTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private final List<String> errors = new ArrayList<String>();

  private final Controller controller = new Controller() {
    public void showWarningDialog(String title, String message) {
      errors.add(message);
    }
    public boolean showYesNoDialog(String title, String message) {
      return true;
    }
    public void showErrorDialog(String title, String message) {
      errors.add(message);
    }
    public List<String> getSelectedDomains() {
      return Collections.singletonList("base_domain");
    }
    public String getSelectedJavaHome() {
      return null;
    }
    public void showServerContainerType(String string) {
    }
    public void showJRebelPath(String string) {
    }
    public void showServerFolder(String string) {
    }
    public void setDomainList(List<File> domainFiles) {
    }
    public void setJavaHomeList(List<File> javaHomeFiles) {
    }
    public boolean getAcknowledgeFromUser(String request) {
      return true;
    }
  };

  @Test
  public void writesAgentIntoDomainStartScriptAndRollsBack() throws Exception {
    File server = temp.newFolder("weblogic");
    FileUtils.copyDirectory(new File(new File(System.getProperty("user.dir")).getParentFile(), "example/weblogic"), server);
    File jar = temp.newFile("jrebel.jar");
    Model model = new Model(controller, server, jar, null);

    boolean applied = model.apply(false, true, false, true);
    assertTrue(errors.toString(), applied);
    File script = new File(server, "user_projects/domains/base_domain/bin/startWeblogic-jrebel.sh");
    String text = FileUtils.readFileToString(script, "UTF-8");
    assertTrue(text, text.contains("-javaagent:" + jar.getAbsolutePath() + " -Drebel.remoting_plugin=true"));
    assertTrue(script.canExecute());
    assertEquals(Collections.emptyList(), errors);

    assertTrue(model.rollback());
    assertFalse(script.exists());
  }

  @Test
  public void refusesFolderWithoutServer() throws Exception {
    Model model = new Model(controller, temp.newFolder("empty"), temp.newFile("jrebel.jar"), null);
    assertFalse(model.isReadyForProcessing());
    assertFalse(model.apply(true, false, false, true));
    assertEquals("Can't figure out the server type", errors.get(0));
  }
}
