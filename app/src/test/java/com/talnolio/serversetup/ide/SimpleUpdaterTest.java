package com.talnolio.serversetup.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * The server setup as the IDE's external-server wizard drives it (ChooseServerStep, ConfirmStep,
 * the server list's undo) on a copy of the example WebLogic home.
 */
public class SimpleUpdaterTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  @Test
  public void enablesAgentOnDomainAndUndoes() throws Exception {
    File root = temp.newFolder("weblogic");
    FileUtils.copyDirectory(new File(new File(System.getProperty("user.dir")).getParentFile(), "example/weblogic"), root);
    File jar = new File(temp.getRoot(), "jrebel.jar");
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.SPECIFICATION_TITLE, "jrebel");
    new JarOutputStream(new FileOutputStream(jar), manifest).close();
    JRebel jrebel = new JRebel(jar);

    RuleSolver solver = new RuleSolver(root);
    assertTrue(solver.solve());
    assertEquals(1, solver.getContainerInfo().size());
    ContainerInfo info = solver.getContainerInfo().get(0);
    AbstractModifier modifier = ModifierFactory.getInstance().make(info);

    SimpleUpdater updater = new SimpleUpdater();
    List<Domain> domains = updater.getDomains(info);
    assertEquals(1, domains.size());
    com.talnolio.serversetup.updater.model.Domain domain = com.talnolio.serversetup.updater.model.Domain.of(info, domains.get(0).getLocation());
    assertFalse(modifier.isJRebelEnabled(domain, jrebel));

    List<ChangedFile> changes = updater.processEnableJRebel(info, domains, modifier, jrebel, ProgressMonitor.NONE);
    updater.removeBackups(changes);
    updater.addBackups(changes);
    updater.applyChanges(changes);
    File script = new File(root, "user_projects/domains/base_domain/bin/startWeblogic-jrebel.sh");
    assertTrue(FileUtils.readFileToString(script, "UTF-8").contains("-javaagent:" + jrebel.getJarFile().getAbsolutePath()));
    assertTrue(modifier.isJRebelEnabled(domain, jrebel));

    updater.undoChanges(updater.processEnableJRebel(info, domains, modifier, jrebel, ProgressMonitor.NONE));
    assertFalse(script.exists());
    assertFalse(modifier.isJRebelEnabled(domain, jrebel));
  }
}
