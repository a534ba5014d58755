package com.talnolio.javarebel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.ClassFilter;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.oc4j.PolicyClassLoaderCBP;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.weblogic.GenericClassLoaderCBP;

/**
 * The Tomcat, WebLogic and Oracle 10 installers, each run through its main in its own JVM on a
 * server folder: Tomcat's own jars, the example loaders of example/installers for the others. The installer class and RebelUtils come from an
 * "agent" jar whose manifest carries the version, as in the built agent jar, so the integration
 * jars are written beside that jar.
 */
public class ServerInstallersTest {

  private static final File EXAMPLES = new File(new File(System.getProperty("user.dir")).getParentFile(), "example/installers");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Tomcat 6's own catalina.jar (a test dependency, copied into a server folder): the installer
   * patches both loaders; the patched WebappClassLoader then creates its runtime and defines a
   * managed class through it.
   */
  @Test
  public void tomcatPatchesBothLoadersAndLoadsAClassThroughItsRuntime() throws Exception {
    File server = tmp.newFolder("tomcat");
    File catalina = new File(server, "server/lib/catalina.jar");
    catalina.getParentFile().mkdirs();
    Files.copy(jarOf(org.apache.catalina.loader.WebappClassLoader.class).toPath(), catalina.toPath());
    File agent = agentJar(com.talnolio.javarebel.tomcat.Install.class);
    File[] libs = {catalina, jarOf(org.apache.tomcat.util.security.PermissionCheck.class), jarOf(org.apache.juli.logging.LogFactory.class)};

    assertTrue(run(null, com.talnolio.javarebel.tomcat.Install.class, agent, libs).contains("JavaRebel: Tomcat integration updated to version '1.0-test'!"));
    String loader = "org/apache/catalina/loader/";
    byte[] webapp = Files.readAllBytes(new File(server, "server/classes/" + loader + "WebappClassLoader.class").toPath());
    assertPatched(webapp);
    try (JarFile standard = new JarFile(new File(server, "server/lib/rebel-tomcat-integration-standard.jar"))) {
      assertPatched(standard.getInputStream(standard.getEntry(loader + "StandardClassLoader.class")).readAllBytes());
    }
    assertEquals("JavaRebel integration is up-to-date\n", run(null, com.talnolio.javarebel.tomcat.Install.class, agent, libs));

    File classes = greeterClasses();
    ClassLoader parent = getClass().getClassLoader();
    ClassLoader patched = new ClassLoader(parent) {
      @Override
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!name.startsWith("org.apache.catalina.loader.")) {
          return super.loadClass(name, resolve);
        }
        // The loader package is defined here, so the patched class and its nested classes share it.
        synchronized (getClassLoadingLock(name)) {
          Class<?> c = findLoadedClass(name);
          if (c == null) {
            try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
              byte[] bytes = name.endsWith(".WebappClassLoader") ? webapp : in.readAllBytes();
              c = defineClass(name, bytes, 0, bytes.length);
            } catch (IOException e) {
              throw new ClassNotFoundException(name, e);
            }
          }
          return c;
        }
      }
    };
    ClassLoader webappLoader = (ClassLoader) patched.loadClass("org.apache.catalina.loader.WebappClassLoader").getConstructor(ClassLoader.class).newInstance(parent);
    webappLoader.getClass().getMethod("addRepository", String.class).invoke(webappLoader, classes.toURI().toString());
    webappLoader.getClass().getMethod("start").invoke(webappLoader);
    assertLoadsThroughRuntime(webappLoader);
  }

  /**
   * The example loaders are Java 17 class files: their patched copies carry stack map frames, and
   * the integration jar's loader, before the server's jar, loads a class through its runtime.
   */
  @Test
  public void weblogicWritesTheVersionedIntegrationJarWhoseLoaderLoadsThroughItsRuntime() throws Exception {
    File weblogic = jar(new File(tmp.newFolder("weblogic"), "server/lib/weblogic.jar"), compile("weblogic"),
        "weblogic/Server.class", "weblogic/utils/classloaders/GenericClassLoader.class", "weblogic/utils/classloaders/ChangeAwareClassLoader.class");
    File agent = agentJar(com.talnolio.javarebel.weblogic.Install.class);

    String output = run(null, com.talnolio.javarebel.weblogic.Install.class, agent, weblogic);
    assertTrue(output, output.contains("JavaRebel: Weblogic integration updated to version '1.0-test'!"));
    try (JarFile integration = new JarFile(new File(agent.getParentFile(), "rebel-weblogic-integration-1.0-test.jar"))) {
      byte[] patched = integration.getInputStream(integration.getEntry("weblogic/utils/classloaders/GenericClassLoader.class")).readAllBytes();
      assertPatched(patched);
      assertLeftAsItIs("weblogic.utils.classloaders.GenericClassLoader", patched, new GenericClassLoaderCBP());
      assertNotNull(integration.getEntry("weblogic/utils/classloaders/ChangeAwareClassLoader.class"));
    }
    assertLoadsThroughRuntime(patchedLoader("weblogic.utils.classloaders.GenericClassLoader", new File(agent.getParentFile(), "rebel-weblogic-integration-1.0-test.jar"), weblogic));
  }

  @Test
  public void oracle10PatchesPolicyClassLoaderFromPclJarThatLoadsThroughItsRuntime() throws Exception {
    File home = tmp.newFolder("oc4j10");
    File pcl = jar(new File(home, "j2ee/home/lib/pcl.jar"), compile("oc4j10"), "oracle/classloader/PolicyClassLoader.class");
    File bin = new File(home, "bin");
    bin.mkdirs();
    File agent = agentJar(com.talnolio.javarebel.oc4j10.Install.class);

    String output = run(bin, com.talnolio.javarebel.oc4j10.Install.class, agent);
    assertTrue(output, output.endsWith("JavaRebel: Oracle integration updated!\n"));
    try (JarFile integration = new JarFile(new File(agent.getParentFile(), "javarebel-oc4j10-integration.jar"))) {
      byte[] patched = integration.getInputStream(integration.getEntry("oracle/classloader/PolicyClassLoader.class")).readAllBytes();
      assertPatched(patched);
      assertLeftAsItIs("oracle.classloader.PolicyClassLoader", patched, new PolicyClassLoaderCBP());
    }
    assertLoadsThroughRuntime(patchedLoader("oracle.classloader.PolicyClassLoader", new File(agent.getParentFile(), "javarebel-oc4j10-integration.jar"), pcl));
  }

  /** greet.Greeter compiled into a folder, a class that the agent's configuration manages. */
  private File greeterClasses() throws IOException {
    File classes = tmp.newFolder("webapp");
    Files.write(new File(classes, "Greeter.java").toPath(), "package greet; public class Greeter { public static String greet() { return \"hello\"; } }".getBytes());
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), new File(classes, "Greeter.java").getPath()));
    ConfigurationFactory.getInstance().addIncludeManagedFilter((ClassFilter) (l, name, resource) -> name.startsWith("greet."));
    return classes;
  }

  /**
   * A WebLogic or OC4J example loader as its integration jar, put before the server's jar,
   * patched it, created and given the Greeter's folder as the example's LoadThrough does.
   */
  private ClassLoader patchedLoader(String loaderName, File integration, File serverJar) throws Exception {
    ClassLoader parent = getClass().getClassLoader();
    ClassLoader server = new URLClassLoader(new URL[] {integration.toURI().toURL(), serverJar.toURI().toURL()}, parent);
    ClassLoader loader = (ClassLoader) server.loadClass(loaderName).getConstructor(ClassLoader.class).newInstance(parent);
    loader.getClass().getMethod("addURL", URL.class).invoke(loader, greeterClasses().toURI().toURL());
    return loader;
  }

  /** The patched loader defines greet.Greeter through its runtime. */
  private static void assertLoadsThroughRuntime(ClassLoader loader) throws Exception {
    Class<?> greeter = loader.loadClass("greet.Greeter");
    assertSame(loader, greeter.getClassLoader());
    assertNotNull(((RebelRuntimeHost) loader).getRebelRuntime().getResourceMonitor("greet.Greeter"));
    // defined by the runtime through the host's defineRebelClass: the loader's own define names the folder
    assertNull(greeter.getProtectionDomain().getCodeSource().getLocation());
    assertEquals("hello", greeter.getMethod("greet").invoke(null));
  }

  /**
   * The patched loader hosts the per-loader runtime: it implements the host interface, and its
   * getClassResource is the one ClassResourceSource declares (the runtime calls it through that type).
   */
  private static void assertPatched(byte[] loaderClass) throws NoSuchMethodException {
    ClassNode loader = new ClassNode();
    new ClassReader(loaderClass).accept(loader, 0);
    assertEquals(Arrays.asList("com/talnolio/javarebel/RebelRuntimeHost", "org/zeroturnaround/javarebel/ClassResourceSource"), loader.interfaces.subList(0, 2));
    String declared = Type.getMethodDescriptor(ClassResourceSource.class.getMethod("getClassResource", String.class));
    assertTrue(loader.methods.stream().anyMatch(m -> m.name.equals("getClassResource") && m.desc.equals(declared)));
  }

  /**
   * The agent's own processor for the loader, which makes a loader its own ClassResourceSource as
   * the installer's patch does, leaves the patched copy as it is.
   */
  private static void assertLeftAsItIs(String name, byte[] loaderClass, JavassistClassBytecodeProcessor agentProcessor) throws Exception {
    ClassPool pool = new ClassPool(true);
    pool.insertClassPath(new ByteArrayClassPath(name, loaderClass));
    CtClass loader = pool.get(name);
    agentProcessor.process(pool, null, loader);
    assertArrayEquals(loaderClass, loader.toBytecode());
  }

  private File compile(String server) throws IOException {
    File out = tmp.newFolder(server + "-classes");
    String[] args = {"-d", out.getPath()};
    String[] sources = Files.walk(new File(EXAMPLES, server + "/src").toPath()).filter(p -> p.toString().endsWith(".java"))
        .map(Object::toString).toArray(String[]::new);
    String[] all = new String[args.length + sources.length];
    System.arraycopy(args, 0, all, 0, args.length);
    System.arraycopy(sources, 0, all, args.length, sources.length);
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, all));
    return out;
  }

  private static File jarOf(Class<?> c) throws Exception {
    return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI());
  }

  private static File jar(File jar, File classes, String... entries) throws IOException {
    jar.getParentFile().mkdirs();
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), new Manifest())) {
      for (String entry : entries) {
        out.putNextEntry(new JarEntry(entry));
        out.write(Files.readAllBytes(new File(classes, entry).toPath()));
      }
    }
    return jar;
  }

  /** A jar of the installer class and RebelUtils with Implementation-Version 1.0-test. */
  private File agentJar(Class<?> installer) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, "1.0-test");
    File jar = new File(tmp.newFolder("agent"), "agent.jar");
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
      for (Class<?> c : new Class<?>[] {installer, RebelUtils.class}) {
        String entry = c.getName().replace('.', '/') + ".class";
        out.putNextEntry(new JarEntry(entry));
        try (InputStream in = c.getClassLoader().getResourceAsStream(entry)) {
          out.write(in.readAllBytes());
        }
      }
    }
    return jar;
  }

  /** Runs main in a JVM whose class path is the agent jar, the test class path and the server jars. */
  private static String run(File dir, Class<?> main, File agent, File... serverJars) throws IOException, InterruptedException {
    StringBuilder cp = new StringBuilder(agent.getPath());
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      // Tomcat's jars come only from the server folder, where the installer writes beside them.
      if (!entry.contains(File.separator + "tomcat" + File.separator)) {
        cp.append(File.pathSeparator).append(entry);
      }
    }
    for (File jar : serverJars) {
      cp.append(File.pathSeparator).append(jar);
    }
    String java = new File(System.getProperty("java.home"), "bin/java").getPath();
    Process process = new ProcessBuilder(java, "-cp", cp.toString(), main.getName()).directory(dir).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
    return output;
  }
}
