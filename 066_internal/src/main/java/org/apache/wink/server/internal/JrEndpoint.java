package org.apache.wink.server.internal;

/**
 * Added to the Liberty EndpointInfo by EndpointInfoCBP: rescan() runs the scanner set by
 * setScanner over the endpoint's provider and path class names.
 */
public interface JrEndpoint {

  void setScanner(JrScanner jrScanner);

  void rescan();
}
