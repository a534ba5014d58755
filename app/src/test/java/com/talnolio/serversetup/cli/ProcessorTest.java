package com.talnolio.serversetup.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.serversetup.cli.exceptions.ProcessorException;
import com.talnolio.serversetup.cli.terminal.AutoAcknowledger;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server setup on a WebSphere profile server: server.xml is changed in place with a backup,
 * and the rollback restores it.
 */
public class ProcessorTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  private static final String SERVER_XML = "<process:Server xmlns:process=\"http://www.ibm.com/websphere/appserver/schemas/5.0/process.xmi\">"
      + "<processDefinitions><jvmEntries genericJvmArguments=\"-Xmx1g\"/></processDefinitions></process:Server>";

  private File root;
  private File jar;

  private Processor processor(boolean rollback, String... domains) throws Exception {
    Processor.ProcessorBuilder builder = Processor.build();
    builder.setJRebelPath(jar);
    builder.setRoot(root);
    builder.setAcknowledger(new AutoAcknowledger());
    builder.setDomains(domains);
    if (rollback) {
      builder.rollback();
    }
    return builder.create();
  }

  @Test
  public void changesServerXmlWithBackupAndRollsBack() throws Exception {
    root = temp.newFolder("was");
    FileUtils.writeStringToFile(new File(root, "properties/version/WAS.product"), "<product><version>8.5.5.0</version></product>", "UTF-8");
    File serverXml = new File(root, "profiles/AppSrv01/config/cells/cell01/nodes/node01/servers/server1/server.xml");
    FileUtils.writeStringToFile(serverXml, SERVER_XML, "UTF-8");
    jar = temp.newFile("jrebel.jar");

    processor(false, "server1").process();
    String changed = FileUtils.readFileToString(serverXml, "UTF-8");
    String bootstrap = new File(temp.getRoot(), "jrebel-bootstrap.jar").getAbsolutePath();
    assertTrue(changed, changed.contains("genericJvmArguments=\"-Xbootclasspath/p:" + bootstrap + ";" + jar.getAbsolutePath() + " -Xmx1g\""));
    assertEquals(SERVER_XML, FileUtils.readFileToString(new File(serverXml.getPath() + ".backup"), "UTF-8"));

    processor(true, "server1").process();
    assertEquals(SERVER_XML, FileUtils.readFileToString(serverXml, "UTF-8"));
    assertFalse(new File(serverXml.getPath() + ".backup").exists());
  }

  @Test(expected = ProcessorException.class)
  public void refusesUnknownDomain() throws Exception {
    root = new File(new File(System.getProperty("user.dir")).getParentFile(), "example/weblogic");
    jar = temp.newFile("jrebel.jar");
    processor(false, "no_such_domain").process();
  }
}
