/*
 * Sends back nothing and throws IllegalStateException when the availability probe's HTTP status is
 * outside the 2xx range.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.ClassicHttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.HttpClientResponseHandler;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.io.entity.EntityUtils;

import java.io.IOException;

class AvailabilityResponseHandler implements HttpClientResponseHandler<Object> {
    final LicenseServerClient licenseServer;

    AvailabilityResponseHandler(LicenseServerClient licenseServer) {
        this.licenseServer = licenseServer;
    }

    @Override
    public Object handleResponse(ClassicHttpResponse response) throws IOException {
        // The body is consumed before the status check so the connection is released even when the
        // method throws.
        EntityUtils.consume(response.getEntity());

        // Integer division keeps the status class, e.g. 204 / 100 = 2 passes while 404 / 100 = 4
        // throws.
        int type = response.getCode() / 100;
        if (type != 2) {
            throw new IllegalStateException("Invalid LS response: " + response.getCode() + " " + response.getReasonPhrase());
        }
        return null;
    }
}
