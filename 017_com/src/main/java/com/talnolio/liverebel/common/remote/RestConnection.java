/*
 * Sends requests to a REST service through a shared client under a fixed base URL. The get, post,
 * postMultipart and download helpers build a request from baseUrl plus a path, attach parameters
 * or a body, and pass it to execute or writeResponse. Both runners treat any status but 200 as
 * failure and call m.a_16 in a finally block. Failures become runtime exceptions from
 * statusException or connectionException, whose messages carry an absolute URL built from the
 * stored URI.
 */
package com.talnolio.liverebel.common.remote;

import com.talnolio.javarebel.CX;
import com.talnolio.javarebel.CY;
import com.talnolio.javarebel.fF;
import com.talnolio.javarebel.fI;
import com.talnolio.javarebel.fZ;
import com.talnolio.javarebel.fy;
import com.talnolio.javarebel.hU;
import com.talnolio.javarebel.hZ;
import com.talnolio.javarebel.hf;
import com.talnolio.javarebel.hh;
import com.talnolio.javarebel.hj;
import com.talnolio.javarebel.hk;
import com.talnolio.javarebel.hm;
import com.talnolio.javarebel.hn;
import com.talnolio.javarebel.hp;
import com.talnolio.javarebel.hq;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;

public class RestConnection implements h {

  private static final CX LOG = CY.a(RestConnection.class);

  private final URI uri;
  private final fy client;
  private final fI retryHandler;
  private final String baseUrl;

  public RestConnection(URI uri, fy client, String baseUrl, fI retryHandler) {
    this.uri = uri;
    this.client = client;
    // The base URL goes through hZ.a once here, and every request path is appended to that result
    // by plain string concatenation.
    this.baseUrl = hZ.a(baseUrl);
    this.retryHandler = retryHandler;
  }

  public String get(String path) {
    return execute(createGetMethod(path));
  }

  public void download(String path, Map parameters, OutputStream out) {
    hf get = createGetMethod(path);
    get.a(toNameValuePairs(parameters));
    writeResponse(get, out);
  }

  public hf createGetMethod(String path) {
    return new hf(baseUrl + path);
  }

  public hh createPostMethod(String path) {
    return new hh(baseUrl + path);
  }

  public String post(String path, String jsonBody) {
    return post(path, null, jsonBody);
  }

  public String post(String path, Map parameters, String jsonBody) {
    hh post = createPostMethod(path);
    // Only these post calls set the retry handler, under the key http.method.retry-handler; get,
    // download and postMultipart requests never receive it.
    if (this.retryHandler != null) {
      post.a_8().a("http.method.retry-handler", this.retryHandler);
    }
    if (parameters != null) {
      post.a(toNameValuePairs(parameters));
    }
    if (jsonBody != null) {
      post.a(jsonBody(jsonBody));
    }
    return execute(post);
  }

  public String post(String path) {
    return post(path, (String)null);
  }

  public String postMultipart(String path, Map parameters) {
    hh post = createPostMethod(path);
    // The array is sized from the map and each entry fills one slot: File values and hp values
    // become hk parts, anything else its toString as an hq part.
    int n = 0;
    hn[] parts = new hn[parameters.size()];
    for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      Object value = entry.getValue();
      if (value instanceof File) {
        try {
          // A file that cannot be opened aborts the whole upload with a RuntimeException wrapping
          // the FileNotFoundException.
          parts[(n++)] = new hk(name, (File)value);
        } catch (FileNotFoundException e) {
          throw new RuntimeException(e);
        }
      } else if (value instanceof hp) {
        parts[(n++)] = new hk(name, (hp)value);
      } else {
        parts[(n++)] = new hq(name, value.toString());
      }
    }
    hm multipartEntity = new hm(parts, post.a_8());
    post.a(multipartEntity);
    return execute(post);
  }

  public String execute(fF m) {
    String url = url(m);
    if (LOG.a_2()) {
      LOG.a("URL: {}", url);
    }
    try {
      int status = client.a(m);
      // Only exactly 200 counts as success; any other code, including other 2xx codes such as 204,
      // goes through statusException.
      if (status != 200) {
        throw statusException(m, url, status);
      }
      String response = m.d();
      if (LOG.a_2()) {
        LOG.a("Response: " + response);
      }
      return response;
    } catch (IOException e) {
      throw connectionException(m, url, e);
    } finally {
      // Runs on every exit path, including after statusException has read the body and the
      // exception is thrown.
      m.a_16();
    }
  }

  private void writeResponse(fF m, OutputStream out) {
    String url = url(m);
    if (LOG.a_2()) {
      LOG.a("URL: {}", url);
    }
    BufferedInputStream in = null;
    try {
      int status = client.a(m);
      if (status != 200) {
        throw statusException(m, url, status);
      }
      in = new BufferedInputStream(m.a_7());
      int n = hU.a(in, out);
      if (LOG.a_2()) {
        LOG.a("Response length: " + n);
      }
    } catch (IOException e) {
      throw connectionException(m, url, e);
    } finally {
      // in is still null when the status check throws, so on that path hU.a receives null.
      hU.a(in);
      m.a_16();
    }
  }

  private String url(fF m) {
    String queryString = m.c();
    // The value of m.b() is joined to the m.c() value with ? when m.c() is non-null; a null query
    // adds nothing before absoluteUrl prefixes it.
    return absoluteUrl(m.b() + (queryString != null ? "?" + queryString : ""));
  }

  public String absoluteUrl(String path) {
    // Scheme, host and port come from the constructor URI, not from baseUrl; URI.getPort returns
    // -1 when no port is given, and that value is written as is.
    return uri.getScheme() + "://" + uri.getHost() + ":" + uri.getPort() + path;
  }

  private RuntimeException statusException(fF m, String url, int status) throws IOException {
    String responseBody = m.d();
    // A 401 gives t with a message only; every other non-200 status gives k carrying the URL,
    // status and body.
    if (status == 401) {
      return new t("Unauthorized! Could not connect to '" + url + "', status = " + status);
    }
    return new k(url, status, responseBody);
  }

  private RuntimeException connectionException(fF m, String url, IOException e) {
    return new e("Could not connect to '" + url + "': " + e + ", " + e.getMessage());
  }

  public static hj jsonBody(String jsonString) {
    try {
      // The Java platform always supports UTF-8, so this checked exception cannot occur.
      return new hj(jsonString, "application/json", "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new AssertionError("UTF-8 should be supported");
    }
  }

  /**
   * Keys are cast to String and values converted with toString, so a null value throws
   * NullPointerException.
   */
  private static fZ[] toNameValuePairs(Map parameters) {
    fZ[] pairs = new fZ[parameters.size()];
    int n = 0;
    for (Iterator i = parameters.entrySet().iterator(); i.hasNext(); ) {
      Map.Entry entry = (Map.Entry) i.next();
      String name = (String) entry.getKey();
      String value = entry.getValue().toString();
      pairs[(n++)] = new fZ(name, value);
    }
    return pairs;
  }

  public String toString() {
    return String.valueOf(this.uri);
  }

}
