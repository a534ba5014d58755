/*
 * Sends HTTP POST requests through Apache HttpClient instances that are shared by all helpers and
 * cached in a static map. The map is keyed by the proxy settings' hashCode, with null meaning no
 * proxy. The constructor only stores the URL, the proxy settings and the logger. The client is
 * built lazily on the first makePostRequest, through getClient and then initClient. setDummyClient
 * can place a client under the same key beforehand, so that getClient returns that client instead
 * of building one. The response is returned with its entity unread for the caller to consume.
 */
package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.RemotingException;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.log.Logger;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;

import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

/**
 * Provides a simple way to make POST requests over HTTP. HTTP request flow can be summarized as
 * <ol>
 * <li>Get an instance of {@link HttpClientHelper} using {@link #HttpClientHelper(URL, ProxySettings, Logger)}
 * <li>Make POST request by calling {@link #makePostRequest(Map, byte[])}.
 * </ol>
 * which returns {@link HttpResponse}.
 */
public class HttpClientHelper {

  private URL url;

  private ProxySettings proxySettings;

  private Logger log;

  /**
   * Because the key is a hashCode, settings objects with equal hash codes share one client.
   */
  private static Map<Integer, HttpClient> clients = new HashMap<Integer, HttpClient>();

  /**
   * Returns the shared HttpClient for the given proxy settings, initializing it if needed.
   */
  private synchronized static HttpClient getClient(ProxySettings proxySettings) {
    // The synchronized static method locks on the class, and initClient is reached only from here,
    // so concurrent first calls build one client per key.
    Integer proxyHashCode = proxySettings != null ? Integer.valueOf(proxySettings.hashCode()) : null;
    if (!clients.containsKey(proxyHashCode)) {
      initClient(proxySettings);
    }
    return clients.get(proxyHashCode);
  }

  /**
   * Sets the client used for the given proxy settings.
   */
  public static void setDummyClient(HttpClient client, ProxySettings proxySettings) {
    Integer proxyHashCode = proxySettings != null ? Integer.valueOf(proxySettings.hashCode()) : null;
    // This replaces any client already cached under the same key.
    clients.put(proxyHashCode, client);
  }

  private static void initClient(ProxySettings proxySettings) {
    try {
      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));

      SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
      registry.register(new Scheme("https", 443, socketFactory));

      ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(registry);
      // Up to 1000 connections in total and per route let the one shared client serve many
      // concurrent requests.
      cm.setMaxTotal(1000);
      cm.setDefaultMaxPerRoute(1000);

      // The parameters are copied from a throwaway default client, so the new client starts with
      // default settings but uses the pooled manager.
      DefaultHttpClient client = new DefaultHttpClient(cm, new DefaultHttpClient().getParams());
      if (proxySettings != null) {
        HttpHost proxy = new HttpHost(proxySettings.getHost(), proxySettings.getPort(), proxySettings.getSchema());
        client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);

        if (proxySettings.requiresAuth()) {
          // The credentials are scoped to the proxy's host and port only, not to the target
          // server.
          client.getCredentialsProvider().setCredentials(new AuthScope(proxySettings.getHost(), proxySettings.getPort()),
            new UsernamePasswordCredentials(proxySettings.getUser(), proxySettings.getPass()));
        }
      }
      Integer proxyHashCode = proxySettings != null ? Integer.valueOf(proxySettings.hashCode()) : null;
      clients.put(proxyHashCode, client);
    } catch (Exception e) {
      // Nothing is cached on failure, so the next getClient call tries to build the client again.
      throw new RemotingException("Unable to initialize HttpClient: " + e.getMessage(), e);
    }
  }

  public HttpClientHelper(URL url, ProxySettings proxySettings, Logger log) {
    this.url = url;
    this.log = log;
    this.proxySettings = proxySettings;
  }

  public HttpResponse makePostRequest(Map<String, String> headers) throws IOException {
    // A null body means no entity is set, so the POST has an empty body.
    return makePostRequest(headers, null);
  }

  public HttpResponse makePostRequest(Map<String, String> headers, byte[] content) throws IOException {
    log.debug("Opening connection to " + url);

    if (proxySettings != null) {
      log.debug("Using proxy server " + proxySettings.getHost() + ":" + proxySettings.getPort());

      if (proxySettings.requiresAuth()) {
        log.debug("Logging in to proxy server with username " + proxySettings.getUser());
      }
    }
    HttpPost request = null;
    try {
      // URL-to-URI conversion fails on characters that URI rejects; this is reported as
      // INVALID_URL rather than as an IOException.
      request = new HttpPost(url.toURI());
    } catch (URISyntaxException e) {
      throw new RemotingException(RemotingException.ErrorCode.INVALID_URL, "The remote machine's URL is in unsupported format", e);
    }

    for (Map.Entry<String, String> e : headers.entrySet()) {
      request.setHeader(e.getKey(), e.getValue());
    }

    if (content != null) {
      request.setEntity(new ByteArrayEntity(content));
    }

    // An IOException from execute reaches the caller unwrapped, unlike URI errors.
    HttpResponse resp = getClient(proxySettings).execute(request);
    log.debug("Response headers: " + Arrays.toString(resp.getAllHeaders()));
    return resp;
  }
}
