/*
 * Declares hooks that merge extra JPA properties into a factory bean and set its SQL statement
 * logger.
 */
package org.zeroturnaround.javarebel.spring;

import java.util.Map;

import org.zeroturnaround.javarebel.hibernate.JrSqlStatementLogger;

public interface JrEntityManagerFactoryBean {

  void jrUpdateJpaPropertyMap(Map<String, String> addJpaProperties);
  void jrSetSqlStatementLogger(JrSqlStatementLogger sqlStatementLogger);

}
