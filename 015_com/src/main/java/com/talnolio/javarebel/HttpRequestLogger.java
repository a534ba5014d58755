/*
 * Logs each HTTP request reported to this listener. rawRequest builds a one-line description of
 * the request, logs it on arrival and keeps it in a per-thread slot. requestFinally reads that
 * slot and logs the same text as finished. Because the slot is a ThreadLocal, the finish line
 * pairs with the request last recorded on the same thread. When the rebel.enable_test_hacks
 * setting is on, a URI containing jr_force_kill ends the JVM instead.
 */
package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelHttpServletRequest;
import org.zeroturnaround.javarebel.RequestListener;

class HttpRequestLogger implements RequestListener {

  private final Logger log = LoggerFactory.getLogger("RequestListener");

  /**
   * Written at the end of rawRequest and read by requestFinally on the same thread.
   */
  private ThreadLocal<String> currentRequest = new ThreadLocal<String>();

  /**
   * Read once when the listener is constructed, so a later change to the setting does not affect
   * this instance.
   */
  private boolean testHacksEnabled =
    ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks");


  public void beforeRequest() {
  }

  public void requestFinally() {
    String requestInfo = currentRequest.get();
    if (requestInfo != null) {
      log.info("Finished HTTP request {}", requestInfo);
    }
  }

  public int priority() {
    return Integer.MAX_VALUE;
  }

  /**
   * The extra argument is cast to the request wrapper. Any exception, including a failed cast, is
   * caught and logged, and the method then returns false. The time is formatted by a new formatter
   * on each call, for example 14:03:07.512.
   */
  public boolean rawRequest(Object requestObj, Object extra, Object extra2) {
    try {
      RebelHttpServletRequest request = (RebelHttpServletRequest) extra;

      StringBuffer url = request.getRequestURL();
      // getRequestURL may give null, which is shown as <null>; other null fields are appended by
      // StringBuilder as the text null.
      String urlDisplay = (url == null ? "<null>" : url.toString());
      String uri = request.getRequestURI();
      String method = request.getMethod();
      String queryString = request.getQueryString();
      String date = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH).format(new Date());
      String requestInfo = (new StringBuilder()).append("[")
        .append("URL: ").append(urlDisplay).append("; ")
        .append("URI: ").append(uri).append("; ")
        .append("method: ").append(method).append("; ")
        .append("queryString: ").append(queryString).append("; ")
        .append("time: ").append(date)
        .append("]").toString();

      log.info("Incoming HTTP request {}", requestInfo);

      if (testHacksEnabled && uri != null && uri.indexOf("jr_force_kill") >= 0) {
        log.warn("This was a killing request!");
        System.exit(0);
        return true;
      }

      // Stored only after the kill check, so a request that throws earlier leaves the previous
      // thread value in place.
      currentRequest.set(requestInfo);
    } catch (Exception e) {
      log.warn("Could not log the request", e);
    }
    return false;
  }

}
