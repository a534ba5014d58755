package com.talnolio.javarebel;

import java.util.Date;

/**
 * Simple implementation of <code>RFC 2965</code> cookie
 */
public final class Rfc2965Cookie extends BaseCookie
{
  /**
   * Creates a cookie named "noname" with no other attributes.
   */
  public Rfc2965Cookie()
  {
    super(null, "noname", null, null, null, false);
  }

  /**
   * Creates a cookie with the specified name and value.
   *
   * @param name Cookie name
   * @param value Cookie value
   * @param comment Cookie comment
   * @param domain Cookie domain
   * @param expires Cookie expires
   * @param secure Cookie secure
   * @param ports Follows ports semantics defined at RFC 2965.
   */
  public Rfc2965Cookie(String name, String value, String comment, String domain, Date expires, boolean secure , int ports[])
  {
    super(name, value , comment , domain , expires , secure);
    this.secure = secure;
    this.ports = ports;
  }
  
  /**
   * Returns list of ports.
   * @return ports
   */
  public int[] getPorts()
  {
    return ports;
  }
  
  /**
   * Sets ports attribute for cookie.
   * Follows ports semantics defined at RFC 2965
   * @param ports ports to set
   */
  public void setPorts(int[] ports)
  {
    this.ports = ports;
  }

  /**
   * Sets expired flag.
   * @param expires Expired flag to set
   */
  public void setExpired(boolean expires)
  {
    this.expired = expires;
  }
  
  /**
   * A cookie is valid only if it has a domain and is not marked expired. Ports and the other flags
   * play no part.
   */
  public boolean isValid()
  {
    if (null == getDomain() || expired)
    {
      return false;
    }
    return true;
  }
  
  /**
   * Sets secure flag.
   * @param secure secure flag
   */
  public void setSecure(boolean secure)
  {
    this.secure = secure;
  }
  
  /**
   * Returns secure flag.
   * @return secure flag
   */
  public boolean isSecure()
  {
    return secure;
  }

  /**
   * Sets httponly flag.
   * @param httpOnly httponly flag
   */
  public void setHttpOnly(boolean httpOnly)
  {
    this.httpOnly = httpOnly;
  }
  
  /**
   * Returns httponly flag.
   * @return httponly flag
   */
  public boolean isHttpOnly()
  {
    return httpOnly;
  }
  
  public void setDiscard(boolean discard)
  {
    this.discard = discard;
  }
  
  public boolean isDiscard() 
  {
    return discard;
  }
  
  /**
   * The header text comes from whichever spec is registered under "rfc2965".
   */
  public String toHeaderString() 
  {
    CookieSpec cspec = CookieSpecRegistry.getSpec("rfc2965");
    return cspec.describe(this);
  }  

  private boolean expired = false;
  private boolean secure = false;
  private boolean httpOnly = false;
  private boolean discard = false;

  /**
   * May be null. The array is stored and returned by reference, so a caller's later changes to it
   * show through.
   */
  private int[] ports;
}
