package com.talnolio.javarebel;

/**
 * An authentication scope consisting of a host name, a port number,
 * a realm name and an authentication scheme name.
 */
public final class AuthScope {
    /**
     * Null stands for any host; the same holds for realm and scheme below.
     */
    private static String anyHost = null;

    private static String anyRealm = null;

    private static String anyScheme = null;

    /** The authentication scheme the credentials apply to */
    private String scheme = null;

    /** The authentication realm */
    private String realm  = null;

    /** The authentication host */
    private String host = null;

    /** The port */
    private int port = -1;

    /** Creates a scope matching any host, port, realm and scheme; the instance is not kept. */
    static {
        new AuthScope(null, -1, null, null);
    }

    /**
     * Creates a new credentials scope for the given <tt>host</tt>,
     * <tt>port</tt>, <tt>realm</tt>, and
     * <tt>scheme</tt>.
     * A <tt>null</tt> value or a negative port stands for any value.
     * 
     * @param host the host the credentials apply to.
     * @param port the port the credentials apply to.
     * @param realm the realm the credentials apply to.
     * @param scheme the authentication scheme the credentials apply to
     */
    public AuthScope(
        final String host,
        final int port,
        final String realm,
        final String scheme) 
    {
        super();
        // Host is lowercased and scheme is uppercased, so both compare without case. Realm keeps
        // its case, and any negative port becomes -1.
        this.host = ((host == null) ? null : host.toLowerCase());
        this.port = ((port < 0) ? -1 : port);
        this.realm = ((realm == null) ? null : realm); 
        this.scheme = ((scheme == null) ? null : scheme.toUpperCase());
    }

    /**
     * Compares two strings, either of which may be <code>null</code>.
     */
    private static boolean equalsNullable(final String string1, final String string2) {
        // Two nulls are equal; null against a non-null value is not.
        if (string1 == null) {
            return (string1 == string2);
        } else {
            return string1.equals(string2);
        }
    }

    private static boolean equalsInt(final int i1, final int i2) {
        return i1 == i2;
    }

    /**
     * Returns -1 when both sides set a field to different values. Otherwise it sums scheme 1,
     * realm 2, port 4 and host 8. For example, same host, same port, one realm null and both
     * schemes null gives 13.
     */
    public final int match(final AuthScope authscope) {
        int factor = 0;

        if (equalsNullable(this.scheme, authscope.scheme)) {
            factor++;
        } else {
            if (this.scheme != null && authscope.scheme != null) {
                return -1;
            }
        }
        if (equalsNullable(this.realm, authscope.realm)) {
            factor+=2;
        } else {
            if (this.realm != null && authscope.realm != null) {
                return -1;
            }
        }
        if (equalsInt(this.port, authscope.port)) {
            factor+=4;
        } else {
            if (this.port != -1 && authscope.port != -1) {
                return -1;
            }
        }
        if (equalsNullable(this.host, authscope.host)) {
            factor+=8;
        } else {
            if (this.host != null && authscope.host != null) {
                return -1;
            }
        }

        return factor;
    }

    /**
     * 
     * @see java.lang.Object#equals(Object)
     */
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof AuthScope)) {
            // The identity check above already failed, so this returns false.
            return super.equals(o);
        }
        AuthScope that = (AuthScope) o;
        return (equalsNullable(this.host, that.host)
            && equalsInt(this.port, that.port)
            && equalsNullable(this.realm, that.realm)
            && equalsNullable(this.scheme, that.scheme) ); 
    }

    /**
     * 
     * @see java.lang.Object#toString()
     */
    public final String toString() {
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
            // The port is shown only together with a host.
            if (this.port >= 0) {
                buffer.append(':');
                buffer.append(this.port);
            }
        }
        return buffer.toString();
    }

    /**
     * 
     * @see java.lang.Object#hashCode()
     */
    public final int hashCode() {
        // Covers the same four fields as equals.
        int hash = 17;
        hash = HashUtils.combineHash(hash, this.host);
        hash = hash * 37 + this.port;
        hash = HashUtils.combineHash(hash, this.realm);
        hash = HashUtils.combineHash(hash, this.scheme);
        return hash;
    }

}
