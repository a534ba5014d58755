package com.talnolio.jrebel.conf.bus.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collection;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Plugin;

import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginCategory;
import com.talnolio.javarebel.idea.plugin.settings.plugin.PluginInfo;

public class PluginUtilTest {

  public static class SamplePlugin implements Plugin {
    public void preinit() {
    }

    public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
      return true;
    }

    public String getId() {
      return "sample";
    }

    public String getName() {
      return "Sample";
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
  public TemporaryFolder temp = new TemporaryFolder();

  /** A plugin jar whose manifest names the given class, holding SamplePlugin. */
  private static byte[] pluginJar(String pluginClass) throws Exception {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (pluginClass != null) {
      manifest.getMainAttributes().putValue("JavaRebel-Plugin", pluginClass);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(bytes, manifest);
        InputStream in = SamplePlugin.class.getResourceAsStream("PluginUtilTest$SamplePlugin.class")) {
      out.putNextEntry(new ZipEntry(SamplePlugin.class.getName().replace('.', '/') + ".class"));
      byte[] buffer = new byte[4096];
      for (int n; (n = in.read(buffer)) != -1;) {
        out.write(buffer, 0, n);
      }
    }
    return bytes.toByteArray();
  }

  private File agentJar(String properties, byte[]... plugins) throws Exception {
    File jar = temp.newFile("agent.jar");
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
      out.putNextEntry(new ZipEntry("plugins/plugin.properties"));
      out.write(properties.getBytes("ISO-8859-1"));
      for (int i = 0; i < plugins.length; i++) {
        out.putNextEntry(new ZipEntry("plugins/p" + i + ".jar"));
        out.write(plugins[i]);
      }
    }
    return jar;
  }

  @Test
  public void readsThePluginNamedInTheManifestWithItsFlags() throws Exception {
    File jar = agentJar("sample=false core framework\n",
        pluginJar(SamplePlugin.class.getName()), pluginJar(null));
    Collection<PluginInfo> infos = PluginUtil.readAllInfos(jar);
    assertEquals(1, infos.size());
    PluginInfo info = infos.iterator().next();
    assertEquals("sample", info.getId());
    assertEquals("Sample", info.getName());
    assertEquals("p0.jar", info.getJarName());
    assertFalse(info.isEnabledByDefault());
    assertTrue(info.isCorePlugin());
    assertEquals(PluginCategory.FRAMEWORK, info.getCategory());
  }

  @Test
  public void anLrOnlyPluginIsDropped() throws Exception {
    File jar = agentJar("sample=lr-only\n", pluginJar(SamplePlugin.class.getName()));
    assertTrue(PluginUtil.readAllInfos(jar).isEmpty());
  }

  @Test
  public void aJarWithoutThePluginAttributeIsNoPlugin() throws Exception {
    File plain = temp.newFile("plain.jar");
    File plugin = temp.newFile("plugin.jar");
    try (FileOutputStream out = new FileOutputStream(plain)) {
      out.write(pluginJar(null));
    }
    try (FileOutputStream out = new FileOutputStream(plugin)) {
      out.write(pluginJar(SamplePlugin.class.getName()));
    }
    assertFalse(PluginUtil.isJRebelPlugin(plain));
    assertTrue(PluginUtil.isJRebelPlugin(plugin));
  }
}
