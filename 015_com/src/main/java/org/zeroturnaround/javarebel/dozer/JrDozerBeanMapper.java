/*
 * Lets a mapper be given a delegate and its reloading builder.
 */
package org.zeroturnaround.javarebel.dozer;

public interface JrDozerBeanMapper {
   void jrSetDelegate(JrDozerBeanMapper bean);

   void jrSetBuilder(JrDozerBeanMapperBuilder builder);
}
