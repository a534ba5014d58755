package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.remoting.RemotingIntegrationFactory;
import org.zeroturnaround.javarebel.remoting.RemotingRequestFacade;
import org.zeroturnaround.javarebel.remoting.RemotingResponseFacade;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Remoting requests handed to the agent's RemotingIntegration (loaded by name), as the embedded
 * remoting server hands them on.
 */
public class RemotingRequestTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void cacheDir() throws IOException {
    System.setProperty("rebel.remoting.cacheDir", tmp.newFolder("cache").getPath());
  }

  static class Request implements RemotingRequestFacade {
    final Map<String, String> headers = new HashMap<String, String>();
    byte[] body = new byte[0];

    Request header(String name, String value) {
      headers.put(name, value);
      return this;
    }

    public String getHeader(String name) {
      return headers.get(name);
    }

    public Enumeration<String> getHeaderNames() {
      return Collections.enumeration(headers.keySet());
    }

    public InputStream getInputStream() {
      return new ByteArrayInputStream(body);
    }
  }

  static class Response implements RemotingResponseFacade {
    final Map<String, String> headers = new HashMap<String, String>();
    final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public void setHeader(String key, String value) {
      headers.put(key, value);
    }

    public OutputStream getOutputStream() {
      return body;
    }
  }

  private static Response handle(Request request) {
    Response response = new Response();
    assertTrue(RemotingIntegrationFactory.getInstance().handle(request, response));
    return response;
  }

  @Test
  public void syncWithoutValidLicenceSignatureIsRefused() {
    Response response = handle(new Request()
        .header("x-rebel-transaction", "begin")
        .header("x-rebel-lsl", "2")
        .header("x-rebel-sessionId", "session-1")
        .header("x-rebel-inst-id", "ide-guid")
        .header("x-rebel-sig", Base64.getEncoder().encodeToString(new byte[128])));

    assertEquals("ERR_UNKNOWN_COMMAND", response.headers.get("x-rebel-response"));
    assertEquals("Unknown command. Signature verification failed.", response.headers.get("x-rebel-responseMessage"));
    assertFalse(RemotingRegistry.getInstance().getGuids().contains("ide-guid"));
  }

  @Test
  public void commitAppliesUploadedFile() throws Exception {
    File module = tmp.newFolder("module");
    File remoteXml = new File(module, "rebel-remote.xml");
    Files.write(remoteXml.toPath(), "<rebel-remote><id>commit-test</id></rebel-remote>".getBytes(StandardCharsets.UTF_8));
    URL url = remoteXml.toURI().toURL();
    RemotingBuilder.buildFromResource(new URLResource(url));
    RemotingApp app = RemotingRegistry.getInstance().findById("commit-test");
    // The session is what a licensed sync opens; the test starts behind that check.
    String transactionId = app.openSession("session-1", null).getId();

    ByteArrayOutputStream gz = new ByteArrayOutputStream();
    try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
      out.write("changed".getBytes(StandardCharsets.UTF_8));
    }
    Request upload = new Request()
        .header("x-rebel-id", "commit-test")
        .header("x-rebel-transactionId", transactionId)
        .header("x-rebel-path", "pkg/Changed.txt")
        .header("x-rebel-restype", "classpath")
        .header("x-rebel-optype", "add/change")
        .header("x-rebel-hash", "1");
    upload.body = gz.toByteArray();
    assertEquals("OK", handle(upload).headers.get("x-rebel-response"));

    Response commit = handle(new Request()
        .header("x-rebel-id", "commit-test")
        .header("x-rebel-transactionId", transactionId)
        .header("x-rebel-transaction", "commit"));

    assertEquals("OK", commit.headers.get("x-rebel-response"));
    File applied = new File(app.getClassesDir(), "pkg/Changed.txt");
    assertEquals("changed", new String(Files.readAllBytes(applied.toPath()), StandardCharsets.UTF_8));
    assertEquals(null, app.findSession(transactionId));
  }
}
