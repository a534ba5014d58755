package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.Transaction;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The requests of one transaction to the remote server: begin, file and batch uploads, commit and
 * rollback. Request bodies are gzipped, as the server reads them through a GZIPInputStream.
 */
public class RemotingClient {

  private final Transaction transaction;
  private volatile HttpClientHelper http;

  public RemotingClient(Transaction transaction) {
    this.transaction = transaction;
  }

  private HttpClientHelper getHttp() {
    if (http == null) {
      RemoteServerConfiguration server = transaction.getRemoteServer();
      String user = null;
      String password = null;
      if (server.isUseHttpBasicAuthentication()) {
        user = server.getHttpBasicAuthenticationUser();
        password = server.getHttpBasicAuthenticationPassword();
      }
      try {
        http = new HttpClientHelper(server.getUrl().toURL(), user, password, null, transaction.getLogger());
      } catch (MalformedURLException | IllegalArgumentException e) {
        throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "The remote machine's URL is in unsupported format", e);
      }
    }
    return http;
  }

  private Map<String, String> baseHeaders() {
    Map<String, String> headers = new HashMap<String, String>();
    String remoteId = transaction.getProject().getConf().getRemoteId();
    if (remoteId != null) {
      headers.put("x-rebel-id", remoteId);
    }
    if (transaction.getId() != null) {
      headers.put("x-rebel-transactionId", transaction.getId());
    }
    return headers;
  }

  private RemotingHttpResponse post(Map<String, String> headers, byte[] body) {
    try {
      byte[] gzipped = IoUtil.encodeGzip(body == null ? new byte[0] : body);
      return new RemotingHttpResponse(getHttp().makePostRequest(headers, gzipped));
    } catch (IOException e) {
      throw new RemotingException(RemotingException.ErrorCode.ERR_IO_EXCEPTION, "Request to " + transaction.getUrl() + " failed", e);
    }
  }

  public RemotingHttpResponse beginTransaction() {
    Map<String, String> headers = baseHeaders();
    headers.put("x-rebel-transaction", "begin");
    String sessionId = transaction.getProject().getSessionId();
    if (sessionId != null) {
      headers.put("x-rebel-sessionId", sessionId);
    }
    String deploymentId = transaction.getDeploymentId();
    if (deploymentId != null) {
      headers.put("x-rebel-deploymentId", deploymentId);
    }
    return post(headers, null);
  }

  public RemotingHttpResponse uploadFile(RebelAction action) throws IOException {
    Map<String, String> headers = baseHeaders();
    headers.put("x-rebel-path", action.rebelFile.getRemotePath());
    headers.put("x-rebel-restype", action.rebelFile.resType.name());
    headers.put("x-rebel-optype", serverOpType(action.opType));
    if (action.opType != OpType.fileDeleted) {
      headers.put("x-rebel-hash", action.rebelFile.getSource().getHash());
    }
    return post(headers, action.read());
  }

  public RemotingHttpResponse uploadBatch(byte[] batch) {
    Map<String, String> headers = baseHeaders();
    headers.put("x-rebel-batch", "true");
    return post(headers, batch);
  }

  public RemotingHttpResponse commitTransaction() {
    Map<String, String> headers = baseHeaders();
    headers.put("x-rebel-transaction", "commit");
    return post(headers, null);
  }

  public RemotingHttpResponse rollbackTransaction() {
    Map<String, String> headers = baseHeaders();
    headers.put("x-rebel-transaction", "rollback");
    return post(headers, null);
  }

  /** The server knows two operations: "delete" and "add/change". */
  public static String serverOpType(OpType opType) {
    return opType == OpType.fileDeleted ? "delete" : "add/change";
  }

  /** The pooled HTTP clients are shared, so only this client's reference is dropped. */
  public void close() {
    http = null;
  }

  /** A server answer, read fully so the connection is released at once. */
  public static class RemotingHttpResponse {

    private final Map<String, String> headers = new HashMap<String, String>();
    private final byte[] body;

    RemotingHttpResponse(HttpResponse response) throws IOException {
      for (Header header : response.getAllHeaders()) {
        headers.put(header.getName().toLowerCase(), header.getValue());
      }
      body = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
    }

    public String getHeader(String name) {
      return headers.get(name.toLowerCase());
    }

    public String getRebelResponse() {
      return getHeader("x-rebel-response");
    }

    public String getResponseMessage() {
      return getHeader("x-rebel-responseMessage");
    }

    public String getTransactionId() {
      return getHeader("x-rebel-transactionId");
    }

    public String getDeploymentId() {
      return getHeader("x-rebel-deploymentId");
    }

    public String getServerVersion() {
      return getHeader("x-rebel-server-version");
    }

    public InputStream getResponseBody() {
      return new ByteArrayInputStream(body);
    }
  }
}
