package com.talnolio.javarebel;

/**
 * <p>
 * The class represents an authentication scope consisting of a host name, a port number, a realm
 * name and an authentication scheme name which HTTP authentication credentials apply to.
 * </p>
 */
public class AuthScope {

  // ------------------------------------------------------- Static Variables

  /** The <tt>ANY_HOST</tt> represents any host. */
  public static final String ANY_HOST = null;

  /** The <tt>ANY_REALM</tt> represents any realm name. */
  public static final String ANY_REALM = null;

  /** The <tt>ANY_SCHEME</tt> represents any authentication scheme. */
  public static final String ANY_SCHEME = null;

  /** Default scope matching any host, port, realm, and authentication scheme. */
  public static final AuthScope ANY = new AuthScope(ANY_HOST, -1, ANY_REALM, ANY_SCHEME);

  // ----------------------------------------------------- Instance Variables

  /** The authentication scheme the credentials apply to. */
  private String scheme = null;

  /** The authentication realm the credentials apply to. */
  private String realm = null;

  /** The host the credentials apply to. */
  private String host = null;

  /** The port the credentials apply to. */
  private int port = -1;

  // ----------------------------------------------------------- Constructors

  /**
   * Creates a new credentials scope for the given <code>host</code>, <code>port</code>,
   * <code>realm</code>, and <code>scheme</code>.
   * 
   * @param host
   *          the host the credentials apply to. May be set to <tt>null</tt> if credentials are
   *          applicable to any host.
   * @param port
   *          the port the credentials apply to. May be set to negative value if credentials are
   *          applicable to any port.
   * @param realm
   *          the realm the credentials apply to. May be set to <tt>null</tt> if credentials are
   *          applicable to any realm.
   * @param scheme
   *          the authentication scheme the credentials apply to. May be set to <tt>null</tt> if
   *          credentials are applicable to any scheme.
   */
  public AuthScope(String host, int port, String realm, String scheme) {
    // Host is lowercased and scheme uppercased, so both compare case-insensitively; realm stays
    // case-sensitive. Any negative port becomes -1.
    this.host = (host == null ? ANY_HOST : host.toLowerCase());
    this.port = (port < 0 ? -1 : port);
    this.realm = (realm == null ? ANY_REALM : realm);
    this.scheme = (scheme == null ? ANY_SCHEME : scheme.toUpperCase());
  }

  // --------------------------------------------------------- Public Methods

  /** @return the host the credentials apply to. */
  public String getHost() {
    return this.host;
  }

  /** @return the port the credentials apply to. */
  public int getPort() {
    return this.port;
  }

  // -------------------------------------------------------- Private Methods

  /**
   * Tests if the string equals the pattern. A <tt>null</tt> pattern matches only <tt>null</tt>.
   * 
   * @return true in case of match, otherwize - false.
   */
  private static boolean stringMatches(String pattern, String match) {
    if (pattern == null) {
      // The ANY_* values are null, so a null pattern matches only another "any" value.
      return pattern == match;
    } else {
      return pattern.equals(match);
    }
  }

  /**
   * Tests if the integer equals the pattern.
   * 
   * @return true in case of match, otherwize - false.
   */
  private static boolean intMatches(int pattern, int match) {
    return pattern == match;
  }

  // ----------------------------------------------------- Object Methods

  /**
   * Determines the degree to which "this" matches the given "that". Each equal property adds to
   * the matching factor: scheme <code>1</code>, realm <code>2</code>, port <code>4</code> and
   * host <code>8</code>. A property that differs is tolerated only if one of the two sides is the
   * "any" value; otherwise <code>-1</code> is returned.
   * 
   * @param that
   *          the authentication scope to match
   * @return matching factor
   */
  public int match(AuthScope that) {
    // Weights make host outrank everything else (8 > 1+2+4). For example, (h, 80, any realm,
    // BASIC) against (h, 80, "r", BASIC) scores 1+0+4+8 = 13. Two ANY scopes score 15, because
    // equal "any" values count as matches.
    int factor = 0;
    if (AuthScope.stringMatches(this.scheme, that.scheme)) {
      factor++;
    } else if (this.scheme != ANY_SCHEME && that.scheme != ANY_SCHEME) {
      return -1;
    }
    if (AuthScope.stringMatches(this.realm, that.realm)) {
      factor += 2;
    } else if (this.realm != ANY_REALM && that.realm != ANY_REALM) {
      return -1;
    }
    if (AuthScope.intMatches(this.port, that.port)) {
      factor += 4;
    } else if (this.port != -1 && that.port != -1) {
      return -1;
    }
    if (AuthScope.stringMatches(this.host, that.host)) {
      factor += 8;
    } else if (this.host != ANY_HOST && that.host != ANY_HOST) {
      return -1;
    }
    return factor;
  }

  public boolean equals(final Object o) {
    if (o == null) return false;
    if (o == this) return true;
    // Object.equals is identity, and identity was checked above, so this always yields false.
    if (!(o instanceof AuthScope)) return super.equals(o);
    AuthScope that = (AuthScope) o;
    // Compares the same four fields that hashCode combines, keeping equal scopes in the same hash
    // bucket.
    return AuthScope.stringMatches(this.host, that.host) && AuthScope.intMatches(this.port, that.port)
        && AuthScope.stringMatches(this.realm, that.realm)
        && AuthScope.stringMatches(this.scheme, that.scheme);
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

  public int hashCode() {
    int hash = 17;
    hash = HashHelper.combine(hash, this.host);
    hash = HashHelper.combine(hash, this.port);
    hash = HashHelper.combine(hash, this.realm);
    hash = HashHelper.combine(hash, this.scheme);
    return hash;
  }

}
