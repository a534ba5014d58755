package com.talnolio.javarebel;

/**
 * Marks cookies secure and matches them by port.
 */
class CookieMatcher implements MemberChecker
{

    private final CookieSpec cookieSpec;
    
    CookieMatcher(CookieSpec spec) {
        this.cookieSpec = spec; 
    }

    /**
     * Accepts every cookie without validation.
     * @param cookie The cookie to be validated 
     * @param origin Clue about the context in which this cookie is to be validated
     */
    public void checkMember(ResourceEntry cookie, CookieOrigin origin) throws RebelException2 
    {      
    }

    /**
     * Matches if the cookie port equals the origin port.
     */
    public boolean isAccessible(ResourceEntry cookie, CookieOrigin origin) {
        // A null cookie or origin is rejected before the ports are compared.
        if (cookie == null) {
            throw new IllegalArgumentException("Cookie may not be null");
        }
        if (origin == null) {
            throw new IllegalArgumentException("Cookie origin may not be null");
        }
        return cookie.getPort() == origin.getPort();
    }

    public void checkName(ResourceEntry cookie, String text) throws RebelException2 {
        // Marks every cookie secure; the text argument is not used.
        cookie.setSecure(true);
    }

}
