package org.zeroturnaround.javarebel.integration.microprofile.restclient.jersey;

import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;

/**
 * Reloads its model on every class event it receives; the event type and class are ignored.
 */
public class RestClientModelReloader extends ClassEventListenerAdapter {

  // no need to make this weak, because RestClientModel instances have strong reference to RestClientModelReloader instance
  private final JrRestClientModel restClientModel;

  public RestClientModelReloader(JrRestClientModel restClientModel) {
    this.restClientModel = restClientModel;
  }

  @Override
  public void onClassEvent(int eventType, Class<?> klass) {
    this.restClientModel.jrReload();
  }
}
