package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * A rebel-remote.xml found with rebel.remoting_port set starts the embedded remoting server, which
 * hands remoting requests to the agent. Runs in its own JVM, since the settings are read once.
 */
public class EmbeddedRemotingTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The child JVM: builds the remoting app from the rebel-remote.xml, then marks itself ready. */
  public static class Child {
    public static void main(String[] args) throws Exception {
      RemotingBuilder.buildFromResource(new URLResource(new File(args[0]).toURI().toURL()));
      new File(args[1]).createNewFile();
      Thread.sleep(60000);
    }
  }

  @Test
  public void infoRequestOnTheRemotingPortListsTheModule() throws Exception {
    File remoteXml = tmp.newFile("rebel-remote.xml");
    Files.write(remoteXml.toPath(), "<rebel-remote><id>embedded-test</id></rebel-remote>".getBytes(StandardCharsets.UTF_8));
    File ready = new File(tmp.getRoot(), "ready");
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process child = new ProcessBuilder(new String[] {
        new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + tmp.getRoot(),
        "-Drebel.remoting_plugin=true",
        "-Drebel.remoting_port=" + port,
        "-Drebel.remoting_host=127.0.0.1",
        "-Drebel.remoting.cacheDir=" + tmp.newFolder("cache"),
        "-cp", System.getProperty("java.class.path"),
        Child.class.getName(), remoteXml.getPath(), ready.getPath() })
        .redirectErrorStream(true).redirectOutput(tmp.newFile("child.log")).start();
    try {
      for (int i = 0; i < 300 && !ready.exists() && child.isAlive(); i++) {
        Thread.sleep(100);
      }
      assertTrue("child not ready", ready.exists());

      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection();
      connection.setRequestMethod("POST");
      connection.setRequestProperty("x-rebel-info", "true");
      connection.setRequestProperty("x-rebel-version", "1");
      connection.setDoOutput(true);
      connection.getOutputStream().close();
      String body;
      try (InputStream in = new GZIPInputStream(connection.getInputStream())) {
        body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      assertEquals("OK", connection.getHeaderField("x-rebel-response"));
      assertTrue(body, body.contains("\"module-ids\":[\"embedded-test\"]"));
    } finally {
      child.destroy();
      child.waitFor();
    }
  }
}
