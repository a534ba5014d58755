/*
 * Records each incoming request as a RequestData with a sequential id, keeps every one in a
 * synchronized list, and binds the current one to the handling thread. rawRequest creates and
 * binds the record, and requestFinally stamps its end time and clears the binding. Requests whose
 * URL contains the marker string are neither listed nor bound.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestData;
import org.zeroturnaround.javarebel.RequestInfoManager;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.RequestListener;

public class RequestTracker implements RequestInfoManager, RequestListener {
  /**
   * URLs containing this string are treated as toolbar traffic and skipped.
   */
  private static final String MARKER = "a65f4bf22bdd793dca6963ffe7fa0c62";
  protected static final Logger LOG = LoggerFactory.getLogger("XRebel");
  
  /**
   * Grows with every non-toolbar request; nothing here removes entries.
   */
  private List<RequestData> requests = Collections.synchronizedList(new ArrayList<RequestData>());
  private ThreadLocal<RequestData> currentRequest = new ThreadLocal<RequestData>();

  private final AtomicInteger requestCounter = new AtomicInteger();

  public RequestTracker() {
    RequestIntegrationFactory.getInstance().addRequestListener(this);
  }

  @Override
  public boolean rawRequest(Object context, Object servletRequest, Object servletResponse) {
    try {
      LOG.info("new request - " + servletRequest);
      LOG.info("new response - " + servletResponse);
      RequestWrapper rw = new RequestWrapper(servletRequest);
      RequestData request = createRequestData(rw);

      LOG.info("url: " + request.getUrl());
      if (!isToolbarRequest(request)) {
        LOG.debug("Adding request #" + request.getId());
        LOG.debug("Thread: " + Thread.currentThread().getId());
        requests.add(request);
        currentRequest.set(request);
      }
    } catch (Exception e) {
      LOG.error(e);
    }
    return false;
  }

  @Override
  public void beforeRequest() {
  }

  @Override
  public void requestFinally() {
    // A null binding means rawRequest skipped or failed; clearing it stops a reused thread from
    // carrying this request into the next one.
    RequestData request = currentRequest.get();
    if (request != null) {
      LOG.info("Finishing up with request #" + request.getId());
      request.setEnd(System.currentTimeMillis());
      currentRequest.set(null);
    } else {
      LOG.debug("It was probably a toolbar request");
    }
  }

  private RequestData createRequestData(RequestWrapper httpServletRequest) {
    LOG.debug("Creating RequestData");
    // addAndGet(1) makes ids start at "1" and stay unique across threads.
    String id = String.valueOf(requestCounter.addAndGet(1));
    LOG.debug("Request id is gonna be " + id);
    return new RequestData(
      id,
      httpServletRequest.method(),
      httpServletRequest.requestUri(),
      httpServletRequest.contextPath(),
      httpServletRequest.remoteAddr(),
      httpServletRequest.header("User-Agent"),
      httpServletRequest.attribute("__jrDevToolbarSessionId")
    );
  }

  private boolean isToolbarRequest(RequestData request) {
    return request.getUrl().contains(MARKER);
  }

  public RequestData getCurrentRequest() {
    return currentRequest.get();
  }

  public void setCurrentRequest(RequestData request) {
    currentRequest.set(request);
  }

  public List<RequestData> getAllRequests() {
    // Returns a copy, so callers can iterate without holding the list's lock.
    return new ArrayList<RequestData>(requests);
  }
}
