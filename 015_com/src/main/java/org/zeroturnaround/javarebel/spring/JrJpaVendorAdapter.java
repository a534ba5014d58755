/*
 * Declares hooks that link a vendor adapter to a factory bean and pass JPA properties on.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.Map;

public interface JrJpaVendorAdapter {

  void jrSetEntityManagerFactoryBean(JrEntityManagerFactoryBean jrEntityManagerFactoryBean);

  void jrPropagateJpaProperties(Map<String, String> jpaProperties);

}
