package com.talnolio.javarebel;

/**
 * HTTP client connection parameters.
 */
public class HttpConnectionParams extends ParamsBase {

  /**
   * Creates an empty parameters instance.
   */
  public HttpConnectionParams() {
  }

  /**
   * Creates an instance using the given lookup to obtain the parameter
   * values from.
   * 
   * @param lookup   the lookup to use
   */
  public HttpConnectionParams(ValueLookup lookup) {
    // Parameter values are obtained through this lookup.
    super(lookup);
  }

  /**
   * Returns the connection manager timeout.
   * @return the timeout
   */
  public long getConnectionManagerTimeout() {
    // 0L is the default passed to getLong.
    return getLong("http.connection-manager.timeout", 0L);
  }
  
  /**
   * Returns the connection manager class.
   * @return the class of the connection manager used by the client.
   */
  public Class getConnectionManagerClass() {
    // The stored value is cast to Class, so a value of any other type throws ClassCastException
    // here.
    return (Class) getParameter("http.connection-manager.class");
  }
  
  /**
   * Sets the connection manager class.
   * @param clazz   the class of the connection manager used by the client.
   */
  public void setConnectionManagerClass(Class clazz) {
    setParameter("http.connection-manager.class", clazz);
  }

  /**
   * Returns true if the client has been configured to use preemptive authentication.
   * @return true if preemptive authentication is used
   */
  public boolean isPreemptiveAuthentication() {
    // false is the default passed to getBoolean.
    return getBoolean("http.authentication.preemptive", false);
  }
  
  private static final String[] redirectKeys = new String[] {
    "http.protocol.reject-relative-redirect",
    "http.protocol.allow-circular-redirects",
  };
}
