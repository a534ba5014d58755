package com.talnolio.javarebel.idea.plugin.remoting;

import static org.junit.Assert.assertTrue;

import com.talnolio.javarebel.EmbeddedRemotingTest;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.RemoteServers;
import com.talnolio.jrebel.remoting.SyncOperationSettings;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IDE's sync of a module, as the plug-in schedules it, against the agent's embedded remoting
 * server (in its own JVM): the server finds the module by the id of its rebel-remote.xml and then
 * asks for the signed licence data that only a licensed IDE sends.
 */
public class RemoteSyncTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void syncReachesTheModuleOnTheEmbeddedServer() throws Exception {
    File module = tmp.newFolder("module");
    File classFile = new File(tmp.newFolder("module", "build", "classes", "app"), "Main.class");
    Files.write(classFile.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE});
    File rebelXml = write(module, "rebel.xml", "<application><classpath><dir name='${rebel.project.path}/build/classes'/></classpath></application>");
    File remoteXml = write(module, "rebel-remote.xml", "<rebel-remote><id>sync-test</id></rebel-remote>");
    File ready = new File(tmp.getRoot(), "ready");
    int port;
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + tmp.getRoot(), "-Drebel.remoting_plugin=true", "-Drebel.remoting_port=" + port, "-Drebel.remoting_host=127.0.0.1",
        "-Drebel.remoting.cacheDir=" + tmp.newFolder("cache"), "-cp", System.getProperty("java.class.path"),
        EmbeddedRemotingTest.Child.class.getName(), remoteXml.getPath(), ready.getPath())
        .redirectErrorStream(true).redirectOutput(tmp.newFile("server.log")).start();
    try {
      for (int i = 0; i < 300 && !ready.exists() && server.isAlive(); i++) {
        Thread.sleep(100);
      }
      assertTrue("server not ready", ready.exists());

      List<String> errors = Collections.synchronizedList(new ArrayList<String>());
      Configuration conf = new ConfigurationBuilder(new FileSource(module, rebelXml), new FileSource(module, remoteXml), module, module).build();
      ProjectImpl project = new ProjectImpl(new FileSystemBasedNavigator(module), conf, new Logger() {
        public void success(String msg) {
        }

        public void echo(String msg) {
        }

        public void debug(String msg) {
        }

        public void warn(String msg) {
        }

        public void error(String msg) {
          errors.add(msg);
        }

        public void error(Throwable t) {
          errors.add(String.valueOf(t));
        }
      });
      project.setName("module");
      project.setRemoteUrl(new URL("http://127.0.0.1:" + port + "/"));
      CountDownLatch finished = new CountDownLatch(1);
      RemoteServers.getInstance().scheduleSync(project, finished::countDown, new SyncOperationSettings());

      assertTrue("sync not finished", finished.await(60, TimeUnit.SECONDS));
      assertTrue(errors.toString(), errors.size() == 1 && errors.get(0).contains("Use latest version of JRebel IDE plugin"));
    } finally {
      server.destroy();
      server.waitFor();
    }
  }

  private static File write(File dir, String name, String text) throws Exception {
    File file = new File(dir, name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }
}
