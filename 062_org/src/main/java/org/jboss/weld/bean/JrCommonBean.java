package org.jboss.weld.bean;

/**
 * Added to Weld's CommonBean by CommonBeanCBP: a rescan swaps the attributes and the identifier
 * of an existing bean in place.
 */
public interface JrCommonBean {

  void jrUpdateAttributes(Object beanAttributes);

  void jrUpdateId(Object identifier);
}
