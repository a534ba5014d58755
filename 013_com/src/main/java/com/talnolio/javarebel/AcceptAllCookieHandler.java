/*
 * Implements MemberChecker without rejecting anything: checkMember does nothing, isAccessible
 * returns true for any cookie and origin, and checkName stores the given name as the cookie's
 * domain.
 */
package com.talnolio.javarebel;

/**
 * Accepts every cookie and sets its domain from the given name.
 */
class AcceptAllCookieHandler implements MemberChecker
{

    private final CookieSpec cookieSpec;
    
    AcceptAllCookieHandler(CookieSpec cookieSpec)
    {
        this.cookieSpec = cookieSpec;
    }

    public void checkMember(ResourceEntry cookie, CookieOrigin cookieOrigin)
            throws RebelException2
    {
    }

    public void checkName(ResourceEntry cookie, String name) throws RebelException2
    {
        cookie.setDomain(name);
    }

    public boolean isAccessible(ResourceEntry cookie, CookieOrigin cookieOrigin)
    {
        return true;
    }
    
}
