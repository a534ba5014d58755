/*
 * Event whose source is a ResourceContext, returned already cast by getTypedSource.
 */
package com.talnolio.javarebel;

import java.util.EventObject;

public class SourceEvent extends EventObject {

  public SourceEvent(ResourceContext source) {
    super(source);
  }

  public ResourceContext getTypedSource() {
    return (ResourceContext) super.getSource();
  }

}
