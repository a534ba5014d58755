/*
 * Request interceptor that sets the User-Agent header from Configuration on every outgoing
 * request; createClient registers it first in each client's chain.
 */
package com.talnolio.javarebel;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

import com.talnolio.javarebel.conf.Configuration;

final class UserAgentInterceptor implements HttpRequestInterceptor {
    
    @Override
    public void process(HttpRequest httpRequest, HttpContext context) throws HttpException, IOException {
        // Read on every request, so a changed configuration value applies to later requests
        // without rebuilding the client.
        String userAgent = Configuration.getUserAgent();
        httpRequest.setHeader("User-Agent", userAgent); // will overwrite the default "Apache-HttpClient..." user agent header
    }
}
