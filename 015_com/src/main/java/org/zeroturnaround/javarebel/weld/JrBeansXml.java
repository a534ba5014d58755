/*
 * Read-only view of a beans.xml: its URL plus name lists of enabled alternative stereotypes,
 * alternative classes, decorators and interceptors.
 */
package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.util.Collections;
import java.util.List;

public interface JrBeansXml {

  URL getUrl();

  List<String> jrGetEnabledAlternativeStereotypes();

  List<String> jrGetEnabledAlternativeClasses();

  List<String> jrGetEnabledDecorators();

  List<String> jrGetEnabledInterceptors();

  /**
   * Used when no beans.xml exists. It has a null URL and empty immutable lists, so
   * BeanDeploymentArchiveChanges compares without null checks.
   */
  JrBeansXml EMPTY_BEANS_XML = new JrBeansXml() {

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
