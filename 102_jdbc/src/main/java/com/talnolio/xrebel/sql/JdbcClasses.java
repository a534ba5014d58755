package com.talnolio.xrebel.sql;

/**
 * Names of the JDBC driver classes that implement java.sql.Statement (and its prepared and callable
 * forms) and declare the execute methods that StatementCBP counts.
 */
public final class JdbcClasses {

  public static final String[] statementClasses = {
      // MySQL Connector/J 5.x and 8.x
      "com.mysql.jdbc.StatementImpl",
      "com.mysql.jdbc.PreparedStatement",
      "com.mysql.jdbc.ServerPreparedStatement",
      "com.mysql.jdbc.CallableStatement",
      "com.mysql.cj.jdbc.StatementImpl",
      "com.mysql.cj.jdbc.ClientPreparedStatement",
      "com.mysql.cj.jdbc.ServerPreparedStatement",
      "com.mysql.cj.jdbc.CallableStatement",
      // MariaDB
      "org.mariadb.jdbc.MariaDbStatement",
      "org.mariadb.jdbc.ClientSidePreparedStatement",
      "org.mariadb.jdbc.ServerSidePreparedStatement",
      // PostgreSQL
      "org.postgresql.jdbc.PgStatement",
      "org.postgresql.jdbc.PgPreparedStatement",
      "org.postgresql.jdbc.PgCallableStatement",
      // H2
      "org.h2.jdbc.JdbcStatement",
      "org.h2.jdbc.JdbcPreparedStatement",
      "org.h2.jdbc.JdbcCallableStatement",
      // HSQLDB
      "org.hsqldb.jdbc.JDBCStatement",
      "org.hsqldb.jdbc.JDBCPreparedStatement",
      "org.hsqldb.jdbc.JDBCCallableStatement",
      // Apache Derby (embedded)
      "org.apache.derby.impl.jdbc.EmbedStatement",
      "org.apache.derby.impl.jdbc.EmbedPreparedStatement",
      "org.apache.derby.impl.jdbc.EmbedCallableStatement",
      // Oracle
      "oracle.jdbc.driver.OracleStatement",
      "oracle.jdbc.driver.OraclePreparedStatement",
      "oracle.jdbc.driver.OracleCallableStatement",
      // Microsoft SQL Server
      "com.microsoft.sqlserver.jdbc.SQLServerStatement",
      "com.microsoft.sqlserver.jdbc.SQLServerPreparedStatement",
      "com.microsoft.sqlserver.jdbc.SQLServerCallableStatement",
      // SQLite
      "org.sqlite.jdbc3.JDBC3Statement",
      "org.sqlite.jdbc3.JDBC3PreparedStatement",
  };

  private JdbcClasses() {
  }
}
