package com.talnolio.javarebel.idea.plugin.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.TableModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * The Plugins page lists the plugins of the configured agent jar; a plugin ticked there is stored
 * as enabled in the configuration.
 */
public class PluginsConfigurableTest {

  /** The plugin packed into the test agent jar. */
  public static class SamplePlugin implements Plugin {
    public void preinit() {
    }
    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
      return true;
    }
    public String getId() {
      return "sample_settings_plugin";
    }
    public String getName() {
      return "Sample settings plugin";
    }
    public String getDescription() {
      return null;
    }
    public String getAuthor() {
      return null;
    }
    public String getWebsite() {
      return null;
    }
  }

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void aPluginTickedOnThePageIsStoredAsEnabled() throws Exception {
    String classFile = SamplePlugin.class.getName().replace('.', '/') + ".class";
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("JavaRebel-Plugin", SamplePlugin.class.getName());
    ByteArrayOutputStream pluginJar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(pluginJar, manifest);
        InputStream in = SamplePlugin.class.getClassLoader().getResourceAsStream(classFile)) {
      out.putNextEntry(new JarEntry(classFile));
      out.write(in.readAllBytes());
    }
    File agentJar = root.newFile("jrebel.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(agentJar))) {
      out.putNextEntry(new JarEntry("plugins/sample.jar"));
      out.write(pluginJar.toByteArray());
    }
    JRebelSettings settings = JRebelSettingsState.getSettings();
    boolean griffin = settings.getGriffin();
    settings.setGriffin(false);
    settings.setJavaRebelPath(agentJar.getPath());
    PluginInfo info = PluginUtil.loadPluginsInformation(agentJar).iterator().next();
    PluginsConfigurable page = new PluginsConfigurable();
    try {
      JScrollPane scroll = (JScrollPane) page.createComponent().getComponent(0);
      TableModel table = ((JTable) scroll.getViewport().getView()).getModel();
      assertEquals("the agent jar's one plugin", 1, table.getRowCount());
      assertEquals(false, table.getValueAt(0, 0));

      table.setValueAt(true, 0, 0);
      assertTrue(page.isModified());
      page.apply();

      assertTrue(JRebelConfiguration.getDefault().isPluginEnabled(info));
      assertFalse(page.isModified());
    } finally {
      JRebelConfiguration.getDefault().setPluginEnabled(info, false);
      settings.setGriffin(griffin);
    }
  }
}
