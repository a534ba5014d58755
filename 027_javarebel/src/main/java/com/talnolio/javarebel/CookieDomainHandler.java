package com.talnolio.javarebel;

/**
 * Cookie attribute handler: parsing the attribute sets the cookie's
 * secure flag, and a cookie is accepted when its secure flag equals
 * the origin's.
 */
final class CookieDomainHandler implements ChangeListener {

  CookieDomainHandler(OwnerHolder o) {}

  public final void onChange(BaseCookie v, String d) {
    // The attribute value d is not read; any value, even an empty one, sets the secure flag.
    v.setSecure(true);
  }

  public final void onEvent(BaseCookie v, ChangeDetail i) {}

  /**
   * {@inheritDoc}
   * @exception IllegalArgumentException if the argument is
   * {@code null}
   */
  public final boolean accepts(BaseCookie v, ChangeDetail i) {
    // Only the cookie is checked. i must not be null either, since isSecure is called on it.
    if (v == null)
      throw new IllegalArgumentException("Cookie may not be null"); 
    return v.isSecure() == i.isSecure();
  }
}
