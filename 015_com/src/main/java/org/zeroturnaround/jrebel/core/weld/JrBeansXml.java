/*
 * Read view of a beans.xml file: its URL plus the names enabled as alternative stereotypes,
 * alternative classes, decorators and interceptors.
 */
package org.zeroturnaround.jrebel.core.weld;

import java.net.URL;
import java.util.Collections;
import java.util.List;

public interface JrBeansXml {

  URL getUrl();

  public List<String> jrGetEnabledAlternativeStereotypes();

  public List<String> jrGetEnabledAlternativeClasses();

  public List<String> jrGetEnabledDecorators();

  public List<String> jrGetEnabledInterceptors();

  /**
   * Null object with a null URL and empty lists, so callers can iterate every list without null
   * checks, though getUrl still has to be checked for null.
   */
  public static final JrBeansXml EMPTY_BEANS_XML = new JrBeansXml() {

    @Override
    public URL getUrl() {
      return null;
    }

    @Override
    public List<String> jrGetEnabledAlternativeStereotypes() {
      return Collections.emptyList();
    }

    @Override
    public List<String> jrGetEnabledAlternativeClasses() {
      return Collections.emptyList();
    }

    @Override
    public List<String> jrGetEnabledDecorators() {
      return Collections.emptyList();
    }

    @Override
    public List<String> jrGetEnabledInterceptors() {
      return Collections.emptyList();
    }
  };
}
