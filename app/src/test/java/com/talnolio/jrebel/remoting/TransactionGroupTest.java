package com.talnolio.jrebel.remoting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.net.OpType;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Eclipse remoting plug-in's synchronization of a project: a changed class is sent to the
 * agent's remoting endpoint (a stand-in on this machine) inside one begun and committed transaction.
 */
public class TransactionGroupTest {

  @Rule
  public TemporaryFolder workspace = new TemporaryFolder();

  private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
  private volatile byte[] uploaded;

  @Test
  public void changedClassIsUploadedInACommittedTransaction() throws Exception {
    HttpServer agent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    agent.createContext("/", exchange -> {
      if (exchange.getRequestHeaders().getFirst("x-rebel-stats") == null) {
        try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
          byte[] body = in.readAllBytes();
          String path = exchange.getRequestHeaders().getFirst("x-rebel-path");
          if (path != null) {
            uploaded = body;
          }
          requests.add(path != null ? path : exchange.getRequestHeaders().getFirst("x-rebel-transaction"));
        }
        exchange.getResponseHeaders().add("x-rebel-response", "OK");
        exchange.getResponseHeaders().add("x-rebel-transactionId", "t1");
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    agent.start();
    // The IDE of this test has no modules of its own.
    IdeInstance.setInstance(new IdeInstance(null) {
      public List<IdeModule> getModules() {
        return Collections.emptyList();
      }
    });
    try {
      File root = workspace.getRoot();
      File classFile = new File(workspace.newFolder("app", "target", "classes", "com", "acme"), "Main.class");
      Files.write(classFile.toPath(), new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 1});
      File rebelXml = write("rebel.xml", "<application><classpath><dir name='${rebel.workspace.path}/app/target/classes'/></classpath></application>");
      File remoteXml = write("rebel-remote.xml", "<rebel-remote><id>app</id></rebel-remote>");
      Configuration conf = new ConfigurationBuilder(new FileSource(root, rebelXml), new FileSource(root, remoteXml), root, root).build();
      URL url = new URL("http://127.0.0.1:" + agent.getAddress().getPort() + "/app");

      TransactionGroup group = new TransactionGroup(new TestProject(conf, url));
      group.begin();
      group.addFile(new FileSource(root, classFile), OpType.fileModified);
      group.uploadAndCommit();

      assertEquals(List.of("begin", "com/acme/Main.class", "commit"), requests);
      assertArrayEquals(Files.readAllBytes(classFile.toPath()), uploaded);
    } finally {
      agent.stop(0);
    }
  }

  private File write(String name, String text) throws Exception {
    File file = new File(workspace.getRoot(), name);
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file;
  }

  /** A project as the IDE keeps it; it holds no licence. */
  private static class TestProject extends Project {
    private final Configuration conf;
    private final URL url;

    TestProject(Configuration conf, URL url) {
      this.conf = conf;
      this.url = url;
    }

    public String getName() {
      return "app";
    }

    public Configuration getConf() {
      return conf;
    }

    public FileNavigator getFileProvider() {
      return null;
    }

    public Logger getLogger() {
      return new Logger() {
        public void success(String msg) {
        }

        public void echo(String msg) {
        }

        public void debug(String msg) {
        }

        public void warn(String msg) {
        }

        public void error(String msg) {
          System.err.println(msg);
        }

        public void error(Throwable t) {
          t.printStackTrace();
        }
      };
    }

    public URL getRemoteUrl() {
      return url;
    }

    public String getUsername() {
      return null;
    }

    public String getPassword() {
      return null;
    }

    public org.zeroturnaround.jrebel.client.hostenv.EnvironmentOptions getEnvironmentOptions() {
      return null;
    }

    public boolean getDeleteFilesOnSync() {
      return false;
    }

    public void setDeleteFilesOnSync(boolean deleteFilesOnSync) {
    }

    public boolean hasLicense() {
      return false;
    }

    public Map<String, String> getAdditionalHeaders() {
      return Collections.emptyMap();
    }
  }
}
