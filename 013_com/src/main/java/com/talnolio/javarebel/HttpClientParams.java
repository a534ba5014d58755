package com.talnolio.javarebel;

/**
 * Wrapper class for HTTP client config parameters.
 */
public class HttpClientParams extends ParamsBase {

    /**  Related configuration keys */
    private final static String[] redirectKeys = {
        "http.protocol.reject-relative-redirect", "http.protocol.allow-circular-redirects"
    };

  public HttpClientParams() {
  }

  /**
   * The resolver is handed to ParamsBase.
   */
  public HttpClientParams(ValueResolver resolver) {
    super(resolver);
  }

  /**
   * Returns the connection manager timeout.
   * @return The timeout, 0 if not set.
   */
  public long getConnectionTimeout() {
      // Gives 0 when the key is unset.
      return getParameter("http.connection-manager.timeout", 0L);
  }
  /**
   * Returns the used connection manager class.
   * @return The connection manager class.
   */
  public Class getConnectionManagerClass() {
      // The cast fails if something other than a Class was stored under this key. The key must
      // match the one used by the setter.
      return (Class)getParameter("http.connection-manager.class");
  }
  /**
   * Sets the connection manager class.
   * @param connectionManagerClass The connection manager class.
   */
  public void setConnectionManagerClass( Class connectionManagerClass ) {
      setParameter("http.connection-manager.class", connectionManagerClass);
  }

  /**
   * Returns whether authentication is preemptive.
   * @return <tt>true</tt> if authentication is preemptive.
   */
  public boolean isAuthenticationPreemptive() {
      // Gives false when the key is unset.
      return getParameter("http.authentication.preemptive", false);
  }

}
