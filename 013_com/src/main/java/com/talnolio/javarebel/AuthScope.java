package com.talnolio.javarebel;

/**
 * This class represents a scope for which authentication is supposed to be
 * valid.
 */
public class AuthScope 
{

    /**
     * The <tt>null</tt> value represents any host.
     */
    public static final String ANY_HOST = null;

    /**
     * The <tt>null</tt> value represents any realm.
     */
    public static final String ANY_REALM = null;

    /**
     * The <tt>null</tt> value represents any scheme.
     */
    public static final String ANY_SCHEME = null;

    /**
     * Default scope matching any host, port, realm and authentication scheme.
     */
    public static final AuthScope ANY = new AuthScope(ANY_HOST, -1, ANY_REALM, ANY_SCHEME);

    /** The authentication scheme the credentials apply to. */
    private String scheme = null;

    /** The authentication realm the credentials apply to. */
    private String realm = null; 

    /** The host the credentials apply to. */
    private String host = null;

    /** The port the credentials apply to. */
    private int port = -1; 

    /**
     * Creates a new credentials scope for the given 
     * <tt>host</tt>, <tt>port</tt>, <tt>realm</tt>, and 
     * authentication <tt>scheme</tt>. Either or all of the 
     * <tt>host</tt>, <tt>port</tt>, <tt>realm</tt>, and <tt>scheme</tt>
     * attributes may be set to <tt>null</tt> or <tt>-1</tt>, which means
     * any host, port, realm, or scheme.
     *
     * @param host The host the credentials apply to. May be set
     * to <tt>null</tt>, which means any host.
     * @param port The port the credentials apply to. May be set
     * to <tt>-1</tt>, which means any port.
     * @param realm The realm the credentials apply to. May be set
     * to <tt>null</tt>, which means any realm.
     * @param scheme The authentication scheme the credentials apply to.
     * May be set to <tt>null</tt>, which means any scheme.
     */
    public AuthScope(final String host, int port, final String realm, final String scheme) 
    {
        // Host is lower-cased and scheme upper-cased, so equals, hashCode and match ignore their
        // case; realm keeps its case.
        this.host = (host == null) ? ANY_HOST : host.toLowerCase();
        // Any negative port becomes -1, the "any port" value, so -5 and -1 give equal scopes.
        this.port = (port < 0) ? -1 : port;
        this.realm = (realm == null) ? ANY_REALM : realm;
        this.scheme = (scheme == null) ? ANY_SCHEME : scheme.toUpperCase();
    }

    /**
     * @return the host
     */
    public String getHost() {
        return this.host;
    }

    /**
     * @return the port
     */
    public int getPort() {
        return this.port;
    }

    /**
     * Returns <tt>true</tt> if both strings are <tt>null</tt> or equal.
     * @param s1 String to check.
     * @param s2 String to check.
     * @return <tt>true</tt> if the two strings match.
     */
    private static boolean equalStrings(final String s1, final String s2) {
        // A null string only equals another null.
        if(s1 == null) {
            return (s1 == s2);
        }
        return s1.equals(s2);
    }

    /**
     * Returns <tt>true</tt> if both ints are equal.
     * @param i1 int to check.
     * @param i2 int to check.
     * @return <tt>true</tt> if the two ints match.
     */
    private static boolean equalInts(final int i1, final int i2) {
        return i1 == i2;
    }

    /**
     * Compares against the given authentication scope to find a match.
     *
     * @param that The authentication scope to compare with this one.
     *
     * @return An integer indicating the level of match. Higher values mean
     * better match, <tt>-1</tt> means no match.
     */
    public int match(final AuthScope that) {
        // Weights are 1 for scheme, 2 for realm, 4 for port and 8 for host, so a host match
        // outranks all the others combined; a full match scores 15. A field that differs while
        // neither side is the wildcard returns -1 at once.
        int factor = 0;
        if(AuthScope.equalStrings(this.scheme, that.scheme)) {
            factor++;
        } else {
            // ANY_SCHEME is null, so this is a null test by identity.
            if((this.scheme != ANY_SCHEME) && (that.scheme != ANY_SCHEME)) {
                return -1;
            }
        }
        if(AuthScope.equalStrings(this.realm, that.realm)) {
            factor += 2;
        } else {
            if((this.realm != ANY_REALM) 
               && (that.realm != ANY_REALM)) {
                return -1;
            }
        }
        if(AuthScope.equalInts(this.port, that.port)) {
            factor += 4;
        } else {
            if((this.port != -1) 
               && (that.port != -1)) {
              return -1;
          }
        }
        if(AuthScope.equalStrings(this.host, that.host)) {
            factor += 8;
        } else {
            if((this.host != ANY_HOST) 
               && (that.host != ANY_HOST)) {
                return -1;
            }
        }
        // Example: ANY matched against new AuthScope("h", 80, "r", "BASIC") scores 0, which is
        // still a match, the weakest one.
        return factor;
    }

    public boolean equals(final Object o) 
    {
    	if(o == null) 
    		return false;
    	if(o == this) 
    		return true;
    	if (!(o instanceof AuthScope )) {
            return super.equals(o);
        }
        AuthScope that = (AuthScope)o;
        return equalStrings(this.host, that.host) 
                && equalInts(this.port, that.port) 
                && equalStrings(this.realm, that.realm)
                && equalStrings(this.scheme, that.scheme);
    }

    public String toString() {
        StringBuffer buffer = new StringBuffer();
        if (this.scheme != null) {
            buffer.append(this.scheme.toUpperCase());
            buffer.append(' ');
        }
        if (this.realm != null) {
            buffer.append('\'');
            buffer.append(this.realm);
            buffer.append('\'');
        } else {
            buffer.append("<any realm>");
        }
        if (this.host != null) {
            buffer.append('@');
            buffer.append(this.host);
            if (this.port >= 0) {
                buffer.append(':');
                buffer.append(this.port);
            }
        }
        return buffer.toString();
    }


    /**
     * Hashes the same four fields that equals compares, so equal scopes hash alike.
     */
    public int hashCode() {
        int hash = 17;
        hash = HashUtil.combineHash(hash, this.host);
        hash = HashUtil.combineHash(hash, this.port);
        hash = HashUtil.combineHash(hash, this.realm);
        hash = HashUtil.combineHash(hash, this.scheme);
        return hash;
    }

}
