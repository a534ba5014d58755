/*
 * Builds a REST connection to one HTTP or HTTPS endpoint. The constructor splits the primary URI
 * into host, port, scheme and base path, configures an HttpRequestSender on this instance's
 * ConnectionManager with the given timeout, and wraps it in a RestConnection. getConnection hands
 * out that connection until disconnect shuts the pool down and drops it; after that getConnection
 * throws IllegalStateException.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.javarebel.ConnectionManager;
import com.talnolio.javarebel.HttpRequestSender;
import com.talnolio.bundled.org.slf4j.Logger;
import com.talnolio.bundled.org.slf4j.LoggerFactory;
import com.talnolio.javarebel.Scheme;

import java.net.URI;

public class BetterRemote implements RemoteClient {

  private final static Logger LOG = LoggerFactory.getLogger(BetterRemote.class);
  private final int timeoutMillis;
  private final ConnectionManager connectionPool = new ConnectionManager();
  private RestConnection connection;
  private final String systemName;
  private final URI primaryUrl;
  private final URI failoverUrl;
  private URI currentUrl;

  public BetterRemote(String remoteSystemName, URI primaryUrl) {
    this(remoteSystemName, primaryUrl, null);
  }
  
  public BetterRemote(String remoteSystemName, URI primaryUrl, URI failoverUrl) {
    // The default timeout is 30000 ms, that is 30 seconds.
    this(remoteSystemName, primaryUrl, failoverUrl, 30000);
  }

  public BetterRemote(String remoteSystemName, URI primaryUrl, URI failoverUrl, 
      int timeoutMillis) {
    this.systemName = remoteSystemName;
    this.primaryUrl = primaryUrl;
    this.failoverUrl = failoverUrl;
    this.timeoutMillis = timeoutMillis;
    configure(primaryUrl);
  }
  
  private void configure(URI url) {
    String host = url.getHost();
    // URI.getPort returns -1 when the URI has no explicit port, and that value is passed on
    // unchanged.
    int port = url.getPort();
    String path = url.getPath();
    Scheme scheme;
    // https goes through the custom SslSocketFactory, so server certificates are checked by
    // SignedTrustManager; http uses the registered default scheme. The comparison is
    // case-sensitive, so any other scheme text throws.
    if ("https".equals(url.getScheme())) {
      scheme = new Scheme("https", new SslSocketFactory(), port);
    } else if ("http".equals(url.getScheme())) {
      scheme = Scheme.get("http");
    } else {
      throw new IllegalArgumentException("only HTTP and HTTPS URLs supported: " + url);
    }
    // Normalises the base path: null or "/" becomes "", "api" becomes "/api", and "/api" stays as
    // it is.
    if (path == null || path.equals("/")) {
      path = "";
    } else if (path.length() > 0 && !path.startsWith("/")) {
      path = "/" + path;
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("{} address: {}://{}:{}{}", new Object[] {
          systemName, 
          scheme.getName(),  
          host,
          Integer.valueOf(port),
          path
          });
    }
    HttpRequestSender sender = new HttpRequestSender(connectionPool);
    sender.getHostInfo().setHost(host, port, scheme);
    sender.getParams().setTimeout(timeoutMillis);
    connection = new RestConnection(sender, path);
    // Records the address the connection now points to, for toString.
    currentUrl = url;
  }

  @Override
  public RemoteService getConnection() {
    if(connection == null) {
      throw new IllegalStateException("remote connection has been closed!");
    }
    return connection;
  }
  
  @Override
  public void disconnect() {
    // Shuts down this instance's pool, and nulls connection so that later getConnection calls fail
    // fast.
    connectionPool.shutdown();
    connection = null;
  }
  
  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("BetterRemote [");
    b.append("remoteSystemName=").append(systemName);
    b.append(", currentUrl=").append(currentUrl);
    if(primaryUrl != null) {
      b.append(", primaryUrl=").append(primaryUrl);
    }
    if(failoverUrl != null) {
      b.append(", failoverUrl=").append(failoverUrl);
    }
    b.append("]");
    return b.toString();
  }
  
}
