package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource;

import com.talnolio.jrebelbase.VmBooted;

/**
 * A URLClassLoader hooked by ClassLoaderProcessor2 (the boot class processor of java.net.URLClassLoader)
 * registers itself on its first findClass and defines and starts in itself the embedded plugin
 * whose dependency its URLs hold: the plugin class comes from the plugin jar, through the loader's
 * hooked findClass. The JDK's application loader does the same through its hooked
 * findClassOnClassPathOrNull (BuiltinClassLoaderProcessor).
 */
public class HookedLoaderPluginTest {

  /** Declares the methods that ClassLoaderProcessor2 hooks, as java.net.URLClassLoader does. */
  public static class HookedLoader extends URLClassLoader {
    public HookedLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      return super.findClass(name);
    }
    @Override
    public URL findResource(String name) {
      return super.findResource(name);
    }
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
      return super.findResources(name);
    }
    @Override
    protected void addURL(URL url) {
      super.addURL(url);
    }
  }

  /**
   * Finds class-path classes in findClassOnClassPathOrNull and declares the resource methods, as
   * jdk.internal.loader.BuiltinClassLoader (the JDK's application class loader) does.
   */
  public static class AppLoader extends URLClassLoader {
    public AppLoader(URL[] urls, ClassLoader parent) {
      super(urls, parent);
    }
    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
      Class<?> c = findClassOnClassPathOrNull(name);
      if (c == null) {
        throw new ClassNotFoundException(name);
      }
      return c;
    }
    private Class<?> findClassOnClassPathOrNull(String name) {
      try {
        return super.findClass(name);
      } catch (ClassNotFoundException e) {
        return null;
      }
    }
    @Override
    public URL findResource(String name) {
      return super.findResource(name);
    }
    @Override
    public Enumeration<URL> findResources(String name) throws IOException {
      return super.findResources(name);
    }
  }

  @Rule
  public TemporaryFolder root = new TemporaryFolder();

  @Test
  public void pluginIsDefinedAndStartedInTheHookedLoader() throws Exception {
    String pluginName = embeddedPlugin("hooked_plugin", "");
    URLClassLoader loader = hookedLoader(HookedLoader.class, new ClassLoaderProcessor2());
    Class<?> plugin = loadBooted(loader, pluginName, "hooked_plugin", false);
    assertSame(loader, plugin.getClassLoader());
    assertEquals(String.valueOf(loader), System.getProperty("hooked_plugin.loader"));
  }

  /**
   * The application loader, registered as the agent registers the system class loader, defines and
   * starts the plugin through its hooked findClassOnClassPathOrNull.
   */
  @Test
  public void pluginIsDefinedAndStartedInTheApplicationLoader() throws Exception {
    // the JDK's own loader takes the same hook: its findClassOnClassPathOrNull asks the integration first
    ClassPool jdk = new ClassPool(true);
    CtClass builtin = jdk.get("jdk.internal.loader.BuiltinClassLoader");
    new BuiltinClassLoaderProcessor().process(jdk, null, builtin);
    List<String> calls = new ArrayList<String>();
    builtin.getDeclaredMethod("findClassOnClassPathOrNull").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall call) {
        calls.add(call.getMethodName());
      }
    });
    assertEquals("[getInstance, findReloadableClass]", calls.subList(0, 2).toString());

    String pluginName = embeddedPlugin("app_plugin", "");
    URLClassLoader loader = hookedLoader(AppLoader.class, new BuiltinClassLoaderProcessor());
    Class<?> plugin = loadBooted(loader, pluginName, "app_plugin", true);
    assertSame(loader, plugin.getClassLoader());
    assertEquals(String.valueOf(loader), System.getProperty("app_plugin.loader"));
  }

  /** Records the classes that it is run on; a plugin registers it for its own loader. */
  public static class RecordingProcessor implements ClassBytecodeProcessor {
    static final List<String> processed = new ArrayList<String>();

    @Override
    public byte[] process(ClassLoader loader, String className, byte[] bytecode) {
      processed.add(className);
      return bytecode;
    }
  }

  /**
   * A processor that the started plugin registers for its loader (addIntegrationProcessor with the
   * loader and a dotted class name) runs on that class when the loader defines it, through the
   * define hook's ClassTransformHooks.transform.
   */
  @Test
  public void processorOfTheStartedPluginRunsOnTheClassOfItsLoader() throws Exception {
    String framework = "sample.hooked.Framework" + System.nanoTime();
    String pluginName = embeddedPlugin("cbp_plugin", "org.zeroturnaround.javarebel.IntegrationFactory.getInstance().addIntegrationProcessor("
        + "getClass().getClassLoader(), \"" + framework + "\", new " + RecordingProcessor.class.getName() + "());");
    URLClassLoader loader = hookedLoader(HookedLoader.class, new ClassLoaderProcessor2());
    loadBooted(loader, pluginName, "cbp_plugin", false);

    byte[] bytes = new ClassPool(true).makeClass(framework).toBytecode();
    ClassTransformHooks.transform(loader, framework, bytes, 0, bytes.length);
    assertEquals("[" + framework.replace('.', '/') + "]", RecordingProcessor.processed.toString());
  }

  /**
   * Makes a plugin that needs sample.hooked.Library, whose preinit also runs the given statements,
   * and loads it as an embedded plugin jar.
   */
  private String embeddedPlugin(String id, String preinit) throws Exception {
    // The plugin class is made here, so no loader above the hooked one has it.
    String pluginName = "sample.hooked.HookedPlugin" + System.nanoTime();
    ClassPool pool = new ClassPool(true);
    CtClass plugin = pool.makeClass(pluginName);
    plugin.addInterface(pool.get(Plugin.class.getName()));
    plugin.addConstructor(CtNewConstructor.defaultConstructor(plugin));
    plugin.addMethod(CtNewMethod.make("public void preinit() { System.setProperty(\"" + id + ".loader\", String.valueOf(getClass().getClassLoader()));" + preinit + " }", plugin));
    plugin.addMethod(CtNewMethod.make("public boolean checkDependencies(ClassLoader cl, org.zeroturnaround.javarebel.ClassResourceSource crs) { return crs.getClassResource(\"sample.hooked.Library\") != null; }", plugin));
    plugin.addMethod(CtNewMethod.make("public String getId() { return \"" + id + "\"; }", plugin));
    for (String getter : new String[] {"getName", "getDescription", "getAuthor", "getWebsite"}) {
      plugin.addMethod(CtNewMethod.make("public String " + getter + "() { return null; }", plugin));
    }
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().putValue("JavaRebel-Plugin", pluginName);
    ByteArrayOutputStream pluginJar = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(pluginJar, manifest)) {
      out.putNextEntry(new JarEntry(pluginName.replace('.', '/') + ".class"));
      out.write(plugin.toBytecode());
    }
    String entry = "plugins/hooked-" + System.nanoTime() + ".jar";
    File agentJar = root.newFile();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(agentJar))) {
      out.putNextEntry(new JarEntry(entry));
      out.write(pluginJar.toByteArray());
    }
    new DependentPluginTask("jar:" + agentJar.toURI() + "!/", entry).run();
    return pluginName;
  }

  /** A loader of the given type, hooked by the processor, whose class path holds the plugin's dependency. */
  private URLClassLoader hookedLoader(Class<?> type, ClassBytecodeProcessor processor) throws Exception {
    File classes = root.newFolder();
    new File(classes, "sample/hooked").mkdirs();
    Files.write(new File(classes, "sample/hooked/Library.class").toPath(), new byte[] {0});

    ClassLoader testLoader = getClass().getClassLoader();
    String loaderName = type.getName();
    byte[] hooked;
    try (InputStream in = testLoader.getResourceAsStream(loaderName.replace('.', '/') + ".class")) {
      hooked = processor.process(testLoader, loaderName, in.readAllBytes());
    }
    ClassLoader definer = new ClassLoader(testLoader) {
      @Override
      protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.equals(loaderName)) {
          return super.loadClass(name, resolve);
        }
        Class<?> c = findLoadedClass(name);
        return c != null ? c : defineClass(name, hooked, 0, hooked.length);
      }
    };
    return (URLClassLoader) definer.loadClass(loaderName)
        .getConstructor(URL[].class, ClassLoader.class).newInstance(new URL[] {classes.toURI().toURL()}, testLoader);
  }

  /** Loads the plugin class through the loader with the VM booted and the plugin enabled. */
  private Class<?> loadBooted(URLClassLoader loader, String pluginName, String id, boolean appLoader) throws Exception {
    final Class<?>[] loaded = new Class<?>[1];
    boolean booted = VmBooted.booted, ready = VmBooted.ready;
    VmBooted.booted = true;
    VmBooted.ready = true;
    System.setProperty("rebel." + id, "true");
    try {
      // On a thread of its own, as an application's class loading runs outside the test's activity.
      Thread thread = new Thread(() -> {
        try {
          // The application loader is registered at the agent's start (ClassLoaderInitializer).
          if (appLoader) {
            ClassLoaderRegistry.register(loader, new FindResourceClassResourceSource(loader));
          }
          loaded[0] = loader.loadClass(pluginName);
        } catch (ClassNotFoundException e) {
          throw new IllegalStateException(e);
        }
      });
      thread.start();
      thread.join();
    } finally {
      VmBooted.booted = booted;
      VmBooted.ready = ready;
      System.clearProperty("rebel." + id);
    }
    return loaded[0];
  }
}
