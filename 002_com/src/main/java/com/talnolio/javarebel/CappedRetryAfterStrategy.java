package com.talnolio.javarebel;

import com.talnolio.jrebel.bundled.org.apache.hc.client5.http.impl.DefaultConnectionKeepAliveStrategy;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.HttpResponse;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.http.protocol.HttpContext;
import com.talnolio.jrebel.bundled.org.apache.hc.core5.util.TimeValue;

/**
 * Caps the connection keep-alive duration chosen by the default strategy at a fixed value given in
 * seconds.
 */
class CappedRetryAfterStrategy extends DefaultConnectionKeepAliveStrategy {
  private final TimeValue retryAfterCap;

  CappedRetryAfterStrategy(long retryAfterCapInSeconds) {
    retryAfterCap = TimeValue.ofSeconds(retryAfterCapInSeconds);
  }

  @Override
  public TimeValue getKeepAliveDuration(HttpResponse response, HttpContext context) {
    final TimeValue retryAfter = super.getKeepAliveDuration(response, context);
    // When the parent value fails the TimeValue.isPositive check, the cap is used instead.
    if (!TimeValue.isPositive(retryAfter)) {
      return retryAfterCap;
    }
    // Returns the smaller value in milliseconds, and the cap on a tie.
    return retryAfter.toMilliseconds() < retryAfterCap.toMilliseconds() ? retryAfter : retryAfterCap;
  }

}
