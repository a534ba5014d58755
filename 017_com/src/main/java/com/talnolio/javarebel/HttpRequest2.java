/*
 * Builds the URL for an HTTP request from a base URL string and ordered parameters, and carries an
 * optional timeout. Parameters go into a query string for every verb except POST.
 */
package com.talnolio.javarebel;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class HttpRequest2
{
  private final String url;
  /**
   * Insertion order is kept, and duplicate names are all encoded.
   */
  private final ArrayList params = new ArrayList();
  private Integer timeout;
  
  public HttpRequest2(String url) {
    this.url = url;
  }
  
  public HttpRequest2 addParam(String name, String value) {
    this.params.add(new HttpParam(name, value));
    return this;
  }
  
  public Integer getTimeout() {
    return this.timeout;
  }
  
  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }
  
  public URL toUrl(String httpMethod) throws MalformedURLException, UnsupportedEncodingException {
    return "POST".equals(httpMethod) ? getBaseUrl() : buildUrl();
  }
  
  public URL getBaseUrl() throws MalformedURLException {
    return new URL(this.url);
  }
  
  public URL buildUrl() throws MalformedURLException, UnsupportedEncodingException
  {
    // With no parameters the base URL is used unchanged, so no trailing "?" appears.
    return this.params.isEmpty() ? getBaseUrl() : new URL(this.url + "?" + encodeParams());
  }
  
  /**
   * Names and values are URL-encoded as UTF-8 and joined with "&", and a null value becomes an
   * empty string. For example, q="a b" followed by x=null gives "q=a+b&x=".
   */
  public String encodeParams() throws UnsupportedEncodingException {
    StringBuffer retVal = new StringBuffer();
    boolean first = true;
    for (Iterator it = this.params.iterator(); it.hasNext();) { HttpParam pair = (HttpParam)it.next();
      String name = URLEncoder.encode(pair.name, "UTF-8");
      String value = pair.value == null ? "" : URLEncoder.encode(pair.value, "UTF-8");
      if (!first) {
        retVal.append("&");
      } else {
        first = false;
      }
      retVal.append(name).append("=").append(value);
    }
    
    return retVal.toString();
  }
  
  public boolean hasParams() {
    return !this.params.isEmpty();
  }
}
