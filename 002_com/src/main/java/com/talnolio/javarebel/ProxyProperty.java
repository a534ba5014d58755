/*
 * Builds proxy property names from a template, e.g. a destination value x gives http.x.proxyHost.
 */
package com.talnolio.javarebel;

enum ProxyProperty {
  HOST("http.%s.proxyHost"),
  PORT("http.%s.proxyPort");

  private String template;

  ProxyProperty(String template) {
    this.template = template;
  }

  String propertyName(ProxyDestination target) {
    return String.format(template, target.value);
  }
}
