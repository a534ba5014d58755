/*
 * Decides whether a given mapper is stale, and reloads it on request.
 */
package org.zeroturnaround.javarebel.dozer;

public interface JrDozerBeanMapperBuilder {
   boolean jrNeedsReload(JrDozerBeanMapper bean);

   void jrReload(JrDozerBeanMapper bean);
}
