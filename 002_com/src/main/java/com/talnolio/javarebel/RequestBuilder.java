package com.talnolio.javarebel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpGet;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpPost;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpPut;
import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ContentType;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.StringEntity;

/**
 * Collects the form parameters of one license server request, in the order they are added; a
 * parameter without a value is not sent.
 */
class RequestBuilder {

  private final String url;
  private final Map<String, String> params = new LinkedHashMap<>();

  RequestBuilder(String url) {
    this.url = url;
  }

  RequestBuilder addParam(String name, String value) {
    params.put(name, value);
    return this;
  }

  String getParam(String name) {
    return params.get(name);
  }

  HttpUriRequestBase buildPostRequest() {
    HttpPost request = new HttpPost(url);
    request.setEntity(new StringEntity(encodeParams(), ContentType.APPLICATION_FORM_URLENCODED));
    return request;
  }

  HttpUriRequestBase buildPutRequest() {
    HttpPut request = new HttpPut(url);
    request.setEntity(new StringEntity(encodeParams(), ContentType.APPLICATION_FORM_URLENCODED));
    return request;
  }

  HttpUriRequestBase buildGetRequest() {
    String query = encodeParams();
    return new HttpGet(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
  }

  private String encodeParams() {
    StringBuilder sb = new StringBuilder();
    try {
      for (Map.Entry<String, String> e : params.entrySet()) {
        if (e.getValue() == null) {
          continue;
        }
        if (sb.length() > 0) {
          sb.append('&');
        }
        sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
      }
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
    return sb.toString();
  }
}
