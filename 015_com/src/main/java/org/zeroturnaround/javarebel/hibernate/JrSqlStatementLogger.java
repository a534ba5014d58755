/*
 * Receives a property map to update SQL statement logging settings.
 */
package org.zeroturnaround.javarebel.hibernate;

import java.util.Map;

public interface JrSqlStatementLogger {
   void jrUpdate(Map<String, Object> properties);
}
