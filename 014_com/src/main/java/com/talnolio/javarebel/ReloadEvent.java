package com.talnolio.javarebel;

import java.util.EventObject;

/**
 * This class represents an event in java reloading process.
 */
public class ReloadEvent extends EventObject {

  /**
   * The change that triggered this event.
   */
  private HttpRequest3 change;

  public ReloadEvent(ResourceContext source, HttpRequest3 change) {
    super(source);
    this.change = change;
  }

  /**
   * Returns the change which triggered reload event
   */
  public HttpRequest3 getChange() {
    return change;
  }

  /**
   * Returns reloader which fires the change
   */
  public ResourceContext getReloader() {
    // The cast holds because the only constructor takes a ResourceContext.
    return (ResourceContext) super.getSource();
  }
}
