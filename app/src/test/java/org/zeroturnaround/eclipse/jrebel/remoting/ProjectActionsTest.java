package org.zeroturnaround.eclipse.jrebel.remoting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import hosts.EclipseHost;

public class ProjectActionsTest {

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  /** On a Java project with a rebel.xml, the remoting nature goes on and off, and Synchronize now asks the project's server. */
  @Test
  public void natureTogglesAndSyncAsksTheServer() throws Exception {
    File project = temp.newFolder("project");
    File src = new File(project, "src");
    src.mkdirs();
    new File(project, "build/classes").mkdirs();
    Files.write(new File(src, "rebel.xml").toPath(), "<application><classpath><dir name='${rebel.project.path}/build/classes'/></classpath></application>".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(src, "rebel-remote.xml").toPath(), "<rebel-remote><id>actions-test</id></rebel-remote>".getBytes(StandardCharsets.UTF_8));
    Map<String, String> request = new ConcurrentHashMap<String, String>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      request.put("id", String.valueOf(exchange.getRequestHeaders().getFirst("x-rebel-id")));
      exchange.sendResponseHeaders(500, -1);
      exchange.close();
    });
    server.start();
    try {
      File out = temp.newFile("host.out");
      // the plug-in's console needs a display, as in the IDE
      Process host = new ProcessBuilder("xvfb-run", "-a", new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + temp.getRoot(),
          "-Djava.io.tmpdir=" + temp.getRoot(), "-cp", System.getProperty("java.class.path"), EclipseHost.class.getName(),
          "../074_remoting/src/main/resources", "-project", project.getPath(), "http://127.0.0.1:" + server.getAddress().getPort() + "/")
          .redirectErrorStream(true).redirectOutput(out).start();
      host.waitFor();
      String output = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
      assertTrue(output, output.contains("ToggleNatureAction: natures [org.eclipse.jdt.core.javanature, org.zeroturnaround.eclipse.remoting.remotingNature], builders [org.zeroturnaround.eclipse.remoting.remotingBuilder]"));
      assertTrue(output, output.contains("ToggleNatureAction: natures [org.eclipse.jdt.core.javanature], builders []"));
      assertEquals("actions-test", request.get("id"));
    } finally {
      server.stop(0);
    }
  }
}
