package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import hosts.ReloadHost;

/**
 * Programs run under the built agent jar with the README's two-step start (the boot-class cache
 * built first), so they run after the package phase. A class with a static final field that is
 * not a constant loads; a changed class of a rebel.xml-mapped loader reloads through the agent's
 * own classes that ReloadSupport.reloadClasses runs after LicensingManager.checkReloadable,
 * while that check still refuses; the loading guard that its define meets is passed on unlogged.
 */
public class AgentReloadIT {

  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  private static File agentJar = new File("target/app-1.0-SNAPSHOT.jar");

  private static File boot;

  @BeforeClass
  public static void buildBootClassCache() throws Exception {
    boot = new File(dir.getRoot(), "boot");
    // the first start writes the cache and ends the JVM before the main class runs
    String output = run(false, new File("target/test-classes"), ReloadHost.class.getName());
    assertTrue(output, new File(boot, "patches.txt").isFile());
  }

  /** java [@patches.txt] -javaagent:<agent jar> <settings> args; the output (exit 0 once started). */
  private static String run(boolean started, File cp, String... args) throws Exception {
    Process process = new ProcessBuilder(command(started, cp, args)).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    int exit = process.waitFor();
    if (started) {
      assertEquals(output, 0, exit);
    }
    return output;
  }

  private static List<String> command(boolean started, File cp, String... args) {
    List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath()));
    if (started) {
      command.add("@" + new File(boot, "patches.txt"));
    }
    command.addAll(Arrays.asList("-javaagent:" + agentJar.getAbsolutePath(),
        "-Drebel.bootstrap=" + boot, "-Drebel.temp.dir=" + new File(dir.getRoot(), "temp"),
        "-Drebel.log.file=" + new File(dir.getRoot(), "rebel.log"), "-Drebel.cloud_detector_plugin=false",
        "-Drebel.usage_reporting=false", "-cp", cp.getPath()));
    command.addAll(Arrays.asList(args));
    return command;
  }

  /** Compiles one source file into the folder. */
  private static File compile(File classes, String name, String source) throws Exception {
    File src = new File(dir.newFolder(), name.replace('.', '/') + ".java");
    src.getParentFile().mkdirs();
    Files.write(src.toPath(), source.getBytes(StandardCharsets.UTF_8));
    classes.mkdirs();
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));
    return new File(classes, name.replace('.', '/') + ".class");
  }

  @Test
  public void staticFinalFieldIsSetByTheMovedInitializer() throws Exception {
    File classes = dir.newFolder();
    compile(classes, "SF", "public class SF { static final java.util.List<String> NAMES = new java.util.ArrayList<>();"
        + " public static void main(String[] a) { System.out.println(\"names \" + NAMES); } }");
    String output = run(true, classes, "SF");
    assertTrue(output, output.contains("names []"));
  }

  @Test
  public void bundledSlf4jLogsIntoTheAgentLog() throws Exception {
    File classes = dir.newFolder();
    compile(classes, "Hello", "public class Hello { public static void main(String[] a) { System.out.println(\"Hello\"); } }");
    // a 002 class that logs through the relocated SLF4J while the agent starts
    String output = run(true, classes, "-Drebel.log=true", "Hello");
    assertFalse(output, output.contains("SLF4J"));
    String log = new String(Files.readAllBytes(new File(dir.getRoot(), "rebel.log").toPath()), StandardCharsets.UTF_8);
    assertTrue(log, log.contains("[ProxyManager] Using initializer for proxy creations"));
  }

  @Test
  public void changedClassReloadsBehindTheLicenceCheck() throws Exception {
    File classes = dir.newFolder();
    Files.write(new File(classes, "rebel.xml").toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<application><classpath><dir name=\""
        + classes + "\"/></classpath></application>\n").getBytes(StandardCharsets.UTF_8));
    compile(classes, "app.Greeter", "package app; public class Greeter { public String greet() { return \"v1\"; } }");
    File v2 = compile(dir.newFolder(), "app.Greeter", "package app; public class Greeter { String field = \"+field\"; public String added() { return \"added\" + field; }"
        + " public String greet() { return \"v2\"; } }");
    String output = run(true, new File("target/test-classes"), "-Drebel.log=true", ReloadHost.class.getName(), classes.getPath(), v2.getPath());
    assertTrue(output, output.contains("checkReloadable false"));
    assertTrue(output, output.contains("detector sees the loader true"));
    assertTrue(output, output.contains("greet v1 v2 added+field"));
    String log = new String(Files.readAllBytes(new File(dir.getRoot(), "rebel.log").toPath()), StandardCharsets.UTF_8);
    assertFalse(log, log.contains("RebelClassLoadingError"));
  }

  @Test
  public void ideTestConnectionReachesTheEmbeddedRemotingServer() throws Exception {
    File classes = dir.newFolder();
    compile(classes, "Wait", "public class Wait { public static void main(String[] a) throws Exception { Thread.sleep(60000); } }");
    Files.write(new File(classes, "rebel-remote.xml").toPath(), "<rebel-remote><id>it</id></rebel-remote>".getBytes(StandardCharsets.UTF_8));
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process process = new ProcessBuilder(command(true, classes, "-Drebel.remoting_plugin=true", "-Drebel.remoting_port=" + port,
        "-Drebel.remoting_host=127.0.0.1", "-Drebel.remoting.cacheDir=" + dir.newFolder(), "Wait"))
        .redirectErrorStream(true).redirectOutput(dir.newFile()).start();
    try {
      HttpURLConnection page = null;
      for (int i = 0; i < 300 && page == null; i++) {
        try {
          page = (HttpURLConnection) new URI("http://127.0.0.1:" + port + "/").toURL().openConnection();
          assertEquals(200, page.getResponseCode());
        } catch (java.net.ConnectException e) {
          page = null;
          Thread.sleep(100);
        }
      }
      assertEquals("Embedded remoting.", new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim());
      RemoteServerConfiguration server = new RemoteServerConfiguration();
      server.setUrl(new URI("http://127.0.0.1:" + port + "/"));
      BlockingQueue<String> done = new ArrayBlockingQueue<>(1);
      InfoRequestUtil.checkConnection(server, (message, success, finished) -> {
        if (finished) {
          done.add(success + " " + message);
        }
      }, "1.0-SNAPSHOT");
      String message = done.poll(30, TimeUnit.SECONDS);
      assertTrue(message, message.startsWith("true Connected to ") && message.endsWith(" 1.0-SNAPSHOT"));
    } finally {
      process.destroy();
    }
  }
}
