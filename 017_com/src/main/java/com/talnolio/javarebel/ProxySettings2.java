/*
 * Holds a proxy host, port and credentials; the password is a char array and the user may be null.
 */
package com.talnolio.javarebel;

public class ProxySettings2
{
  public final String host;
  public final int port;
  public final String user;
  public final char[] password;
  
  public ProxySettings2(String host, int port, String user, char[] password)
  {
    this.host = host;
    this.port = port;
    this.user = user;
    this.password = password;
  }
}
