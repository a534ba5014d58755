/*
 * Sets the User-Agent header on each request to the configured value; HttpClientFactory2 registers
 * this interceptor first.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.EntityDetails;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpException;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequest;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequestInterceptor;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;

import java.io.IOException;

class UserAgentInterceptor implements HttpRequestInterceptor {
  @Override
  public void process(HttpRequest request, EntityDetails entity, HttpContext context) throws HttpException, IOException {
    // setHeader replaces any User-Agent that is already present instead of adding a second one.
    request.setHeader("User-Agent", LicensingConfig.getUserAgent());
  }
}
