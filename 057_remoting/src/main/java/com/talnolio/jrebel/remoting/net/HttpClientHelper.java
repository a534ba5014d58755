/*
 * Sends POST requests to a remote URL through Apache HttpClient, with optional basic
 * authentication, an optional proxy, retries and redirect following. Clients are cached statically
 * per ProxySettings and created lazily with a thread-safe pooled connection manager, so helpers
 * with equal proxy settings share one client and its pool. Each helper instance holds one target
 * URL and credentials. makePostRequest builds the request, retries protocol failures, may switch
 * an HTTPS proxy to HTTP once, and follows up to 3 redirects by recursing with the new URL, which
 * it stores in the instance.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class HttpClientHelper {
  private URL url;
  private Logger log;
  private String username;
  private String password;
  private final ProxySettings proxySettings;

  /**
   * Keyed by ProxySettings, so lookups depend on its equals and hashCode; a null key stands for no
   * proxy.
   */
  private static Map<ProxySettings, HttpClient> clients = new HashMap<ProxySettings, HttpClient>();

  /**
   * Builds the client for these settings on first use; later calls return the same instance.
   */
  private static synchronized HttpClient getClient(ProxySettings proxySettings) {
    if (!clients.containsKey(proxySettings)) {
      initClient(proxySettings);
    }
    return clients.get(proxySettings);
  }

  /**
   * Puts a ready client into the cache for the given settings, so getClient returns it instead of
   * building one.
   */
  public static void setDummyClient(HttpClient client, ProxySettings proxySettings) {
    clients.put(proxySettings, client);
  }

  private static void initClient(ProxySettings proxySettings) {
    try {
      SchemeRegistry schemeRegistry = new SchemeRegistry();
      schemeRegistry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

      // default factory: validates certificates and host names
      SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
      schemeRegistry.register(new Scheme("https", 443, sf));

      // The pooled manager lets threads share this client, with up to 1000 connections in total
      // and 1000 per route.
      ClientConnectionManager cm = new ThreadSafeClientConnManager(schemeRegistry);
      ((ThreadSafeClientConnManager) cm).setMaxTotal(1000);
      ((ThreadSafeClientConnManager) cm).setDefaultMaxPerRoute(1000);

      // Default parameters come from a throwaway client so the pooled client starts with the usual
      // defaults.
      DefaultHttpClient client = new DefaultHttpClient(cm, new DefaultHttpClient().getParams());
      if (proxySettings != null) {
        setProxy(client, proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema(), proxySettings.getUser(), proxySettings.getPass());
      }

      // Settings of null are stored under a null key, which HashMap allows.
      clients.put(proxySettings, client);
    }
    catch (Exception e) {
      // Any setup failure reaches the caller of getClient as an unchecked RemotingException.
      throw new RemotingException("Unable to initialize HttpClient: " + e.getMessage(), e);
    }
  }

  private static void setProxy(DefaultHttpClient client, String phost, int pport, String schema, String puser, String ppass) {
    HttpHost proxy = new HttpHost(phost, pport, schema);
    // This changes the shared client's parameters, so it affects every helper that uses the same
    // client.
    client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    // Proxy credentials are scoped to the proxy's host and port; a null user means no proxy
    // authentication.
    if (puser != null) {
      client.getCredentialsProvider().setCredentials(new AuthScope(phost, pport), new UsernamePasswordCredentials(puser, ppass));
    }
  }

  public HttpClientHelper(URL url, String username, String password, final ProxySettings proxySettings, Logger log) {
    this.url = url;
    this.log = log;
    this.username = username;
    this.password = password;
    this.proxySettings = proxySettings;
  }

  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
    return makePostRequest(headers, null);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] postVariableBytes) throws IOException {
    // Redirect budget of 3: the first request plus at most 3 followed redirects.
    return makePostRequest(headers, postVariableBytes, 3);
  }

  private HttpResponse makePostRequest(Map<String, String> headers, byte[] postVariableBytes, int redirectLimit) throws IOException {

    log.debug("Opening connection to " + url);

    if (proxySettings != null) {
      log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());

      if (proxySettings.requiresAuth()) {
        log.debug("Logging in to proxy server with username " + proxySettings.getUser());
      }
    }

    // Non-null after the loop means the last attempt failed; a success clears it.
    IOException throwable = null; // holds last execution exception

    final HttpPost req;
    try {
      req = new HttpPost(url.toURI());
    }
    catch (URISyntaxException e) {
      throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "The remote machine's URL is in unsupported format", e);
    }

    for (Map.Entry<String, String> header : headers.entrySet()) {
      req.setHeader(header.getKey(), header.getValue());
    }

    if (postVariableBytes != null) {
      req.setEntity(new ByteArrayEntity(postVariableBytes));
    }

    // A blank username sends no Authorization header; otherwise the header is Basic with base64 of
    // user:password.
    if (username != null && username.trim().length() > 0) {
      log.debug("Using username and password: " + username);
      String seq = username + ":" + password;
      req.setHeader("Authorization", "Basic " + IoUtil.encodeBase64(seq));
    }

    HttpResponse res = null;

    HttpClient client = getClient(proxySettings);
    // Up to 4 attempts. failures is raised before each execute and lowered again on success, so it
    // ends as the number of attempts that threw.
    int retry = 4;
    boolean success = false;
    boolean httpsFallback = false;
    int failures = 0;
    // Example: two ClientProtocolExceptions and then a success take retry from 4 down to 1, leave
    // failures at 2 and clear throwable, so the response is returned with an unstable-connection
    // debug message.
    while (retry-- > 0 && !success) {
      try {
        failures++;
        // IOExceptions other than the two caught below propagate at once without a retry.
        res = client.execute(req);
        failures--;
        success = true;
        throwable = null;
      }
      // https is not always supported in the proxy, so we fall back to http
      catch (SSLPeerUnverifiedException e) {
        if (client instanceof DefaultHttpClient) {
          DefaultHttpClient defaultClient = (DefaultHttpClient) client;
          // Only an https proxy gets one fallback: the shared client's proxy is switched to http,
          // and the attempt is refunded by bumping retry and undoing the failure count.
          if (proxySettings != null && proxySettings.getSchema().equals("https")) {
            if (!httpsFallback) {
              ++retry;
              --failures;
              log.debug("Got SSLPeerUnverifiedException while using HTTPS proxy. Falling back to HTTP proxy");
              setProxy(defaultClient, proxySettings.getHost(), proxySettings.getPort(), "http", proxySettings.getUser(), proxySettings.getPass());
              httpsFallback = true;
            }
            else {
              throwable = e;
            }
          }
          else {
            throwable = e;
          }
        } 
        else {
          throwable = e;
        }
      }
      catch (ClientProtocolException e) {
        throwable = e;
        // Protocol errors are retried after 500 ms, with no sleep after the last attempt; an
        // interrupt ends the retries with this exception still pending.
        if (retry != 0) {
          try { 
            Thread.sleep(500); 
          } 
          catch (InterruptedException ex) {
            break; 
          }
        }
      }
    }
    if (throwable != null) {
      throw throwable;
    }

    if (failures > 0) {
      log.debug("Detected unstable connection to the server, count of failed requests is " + failures);
    }

    if (res != null) {
      log.debug("Response headers: " + Arrays.toString(res.getAllHeaders()));
      if (res.getStatusLine() != null) {
        int code = res.getStatusLine().getStatusCode();
        log.debug("Response code: " + code);
        if (code != HttpStatus.SC_NOT_FOUND || proxySettings == null) { // if proxy is used and remote JR returns 404, do not follow redirect
          // Only 3xx responses are followed, and Location must be an absolute URL because it is
          // parsed with new URL.
          if (code >= 300 && code < 400) {
            if (redirectLimit > 0) {

              String location = res.getFirstHeader("Location") == null ? null : res.getFirstHeader("Location").getValue();

              if (location != null) {
                try {
                  URL redirectUrl = new URL(location);
                  // Credentials are dropped when the redirect leaves the server, and the new url
                  // and cleared credentials stay in this instance for later calls.
                  if (!isSameServer(url, redirectUrl)) {
                    username = null;
                    password = null;
                  }
                  url = redirectUrl;
                  // Recurses with one less redirect; the recursive result, after its own redirect
                  // handling, replaces res.
                  res = makePostRequest(headers, postVariableBytes, redirectLimit - 1);
                }
                catch (MalformedURLException e) {
                  log.echo("Not following redirect to " + location + " - " + e.toString());
                }
              }
            }
            else {
              // Once the limit is used up, the 3xx response itself is returned.
              log.echo("Not following redirect, limit exceeded.");
            }
          }
        }
      }
    }
    return res;
  }

  private static boolean isSameServer(URL from, URL to) {
    if (from.getHost() == null || !from.getHost().equalsIgnoreCase(to.getHost())) {
      return false;
    }
    String fromProtocol = from.getProtocol().toLowerCase();
    String toProtocol = to.getProtocol().toLowerCase();
    if (fromProtocol.equals("http") && toProtocol.equals("https")) {
      return true;
    }
    int fromPort = from.getPort() == -1 ? from.getDefaultPort() : from.getPort();
    int toPort = to.getPort() == -1 ? to.getDefaultPort() : to.getPort();
    return fromProtocol.equals(toProtocol) && fromPort == toPort;
  }
}
