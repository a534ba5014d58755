/*
 * Decides whether HttpClient may retry after an I/O error and never retries on a response. An I/O
 * retry is granted only for idempotent methods, while the execution count is at most 3, the error
 * is not an InterruptedIOException and the request is not cancelled.
 */
package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.HttpRequestRetryStrategy;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.concurrent.CancellableDependency;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpRequest;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.TimeValue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Disable automatic request recovery and explicitly disable non-idempotent method retries.
 */
class RequestRetryHandler implements HttpRequestRetryStrategy {

  /**
   * POST is absent, so a POST is never retried.
   */
  private static final List<String> idempotentMethods = Arrays.asList("GET", "HEAD", "PUT", "DELETE", "OPTIONS", "TRACE");

  @Override
  public boolean retryRequest(HttpRequest request, IOException exception, int execCount, HttpContext context) {
    // Executions 1 to 3 may be retried; from the fourth on, they are refused.
    if (execCount > 3) {
      // Do not retry if over max retry count
      return false;
    }
    // InterruptedIOException includes socket timeouts, so a timed-out request is not repeated.
    if (exception instanceof InterruptedIOException) {
      // Timeout
      return false;
    }
    // Do not retry if the request has been cancelled
    if (request instanceof CancellableDependency && ((CancellableDependency)request).isCancelled()) {
      return false;
    }
    // Matched case-insensitively by upper-casing with Locale.ROOT, so "get" counts as GET.
    return isIdempotent(request);
  }

  @Override
  public boolean retryRequest(HttpResponse response, int execCount, HttpContext context) {
    return false;
  }

  @Override
  public TimeValue getRetryInterval(HttpResponse response, int execCount, HttpContext context) {
    // Always two seconds, whatever the attempt count.
    return TimeValue.ofSeconds(2L);
  }

  private boolean isIdempotent(HttpRequest request) {
    return idempotentMethods.contains(request.getMethod().toUpperCase(Locale.ROOT));
  }

}
