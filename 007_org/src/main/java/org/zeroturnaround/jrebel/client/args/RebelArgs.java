/*
 * Static factories for the argument descriptors that RebelArgsBuilder adds and LaunchingArgs
 * removes. Each factory wraps an Arg call with a fixed name, and the agent and bootstrap ones
 * attach a regular expression through withValuesMatching that describes which values count as this
 * argument; for example, values ending in jrebel.jar count for -javaagent. The proxy name
 * constants are the system property keys that RebelArgsBuilder reads from the current process and
 * forwards under the same names.
 */
package org.zeroturnaround.jrebel.client.args;

import java.io.File;

import org.zeroturnaround.bundled.org.apache.commons.lang3.tuple.Pair;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.options.Option;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class RebelArgs {

  /**
   * Fixed descriptors shared by the builder and the undo logic, so both refer to the same
   * instances.
   */
  public static final ArgOpaque NOVERIFY = Arg.simple("-noverify");
  public static final ArgTriple<String> SHARECLASSES_NONE = Arg.triple("-Xshareclasses", ":", "none").withValuesMatching("none");

  /**
   * Keys read from this process's system properties by getProxyArgs and reused as the names of the
   * forwarded properties.
   */
  public static final String HTTP_PROXY_HOST = "http.proxyHost";
  public static final String HTTP_PROXY_PORT = "http.proxyPort";
  public static final String HTTP_NON_PROXY_HOSTS = "http.nonProxyHosts";
  public static final String HTTP_PROXY_USER = "http.proxyUser";
  public static final String HTTP_PROXY_PASS = "http.proxyPassword";

  public static final String SOCKS_PROXY_HOST = "socksProxyHost";
  public static final String SOCKS_PROXY_PORT = "socksProxyPort";
  public static final String SOCKS_PROXY_USER = "java.net.socks.username";
  public static final String SOCKS_PROXY_PASS = "java.net.socks.password";

  public static ArgTriple<String> configFile(JRebelConfiguration config) {
    return Arg.propertyWithPath("rebel.properties", config.getConfigurationFile());
  }

  public static ArgTriple<String> agent(File rebelJar) {
    // The pattern describes values ending in jrebel.jar, so an agent jar under another file name
    // falls outside it.
    return Arg.tripleWithPath("-javaagent", ":", rebelJar).withValuesMatching(".*jrebel\\.jar");
  }

  /**
   * Native library values are described by names containing libjrebel, jrebel32.dll or
   * jrebel64.dll.
   */
  public static ArgTriple<Pair<String, String[]>> nativeAgent(File rebelLib) {
    // FIXME: hmh, something seems shady with these kinds of triples...
    return Arg
        .agentWithPaths("-agentpath", ":", rebelLib)
        .withValuesMatching(".*(libjrebel|jrebel32\\.dll|jrebel64\\.dll).*");
  }

  /**
   * Varargs: the builder passes the bootstrap jar and the agent jar, while the undo code passes
   * none; the pattern describes paths containing jrebel followed later by bootstrap.
   */
  public static ArgTriple<String[]> bootClasspath(File ... cp) {
    return Arg.tripleWithPaths("-Xbootclasspath/p", ":", cp).withValuesMatching(".*jrebel.*bootstrap.*");
  }

  // FIXME: this almost equals the above, the characteristic difference being the value separator (String vs Array of Strings)
  public static IArgument patches(File patches) {
    // Uses @ as the name with an empty separator, and the same bootstrap pattern as bootClasspath.
    return Arg.tripleWithPaths("@", "", patches).withValuesMatching(".*jrebel.*bootstrap.*");
  }

  public static ArgTriple<String> notificationUrl(String url) {
    return Arg.property("rebel.notification.url", url);
  }

  /**
   * Takes the whole option from the configuration instead of a fixed property name; rebelLogDebug
   * instead fixes rebel.log to true.
   */
  public static ArgTriple<String> rebelLog(JRebelConfiguration config) {
    return Arg.option(config.rebelLog());
  }

  public static ArgTriple<String> rebelLogDebug() {
    return Arg.property("rebel.log", "true");
  }

  public static ArgTriple<String> logFile(JRebelConfiguration config) {
    // The cast adapts config.logFile() to the Option type that Arg.optionWithPath accepts.
    return Arg.optionWithPath((Option) config.logFile());
  }

  public static ArgTriple<String> rebelWorkspacePath(File path) {
    return Arg.propertyWithPath("rebel.workspace.path", path);
  }

    /**
     * The four rebel.env.ide properties carry the IDE name, product, version and plugin version,
     * and getEnvironmentArgs fills them.
     */
    public static ArgTriple<String> rebelEnvIde(String id) {
    return Arg.property("rebel.env.ide", id);
  }

    public static ArgTriple<String> rebelEnvIdeProduct(String product) {
    return Arg.property("rebel.env.ide.product", product);
  }

    public static ArgTriple<String> rebelEnvIdeVersion(String version) {
    return Arg.property("rebel.env.ide.version", version);
  }

    public static ArgTriple<String> rebelEnvIdePluginVersion(String version) {
    return Arg.property("rebel.env.ide.plugin.version", version);
  }

  public static ArgTriple<String> rebelMetadataPath(File path) {
    return Arg.propertyWithPath("rebel.metadata.path", path);
  }

  public static ArgTriple<String> rebelBasePath(File path) {
    return Arg.propertyWithPath("rebel.base", path);
  }

  public static ArgTriple<String> httpProxyHost(String host) {
    return Arg.property(HTTP_PROXY_HOST, host);
  }

  public static ArgTriple<String> httpProxyPort(String port) {
    return Arg.property(HTTP_PROXY_PORT, port);
  }

  public static ArgTriple<String> httpProxyUser(String user) {
    return Arg.property(HTTP_PROXY_USER, user);
  }

  public static ArgTriple<String> httpProxyPass(String pass) {
    return Arg.property(HTTP_PROXY_PASS, pass);
  }

  public static ArgTriple<String> socksProxyHost(String host) {
    return Arg.property(SOCKS_PROXY_HOST, host);
  }

  public static ArgTriple<String> socksProxyPort(String port) {
    return Arg.property(SOCKS_PROXY_PORT, port);
  }

  public static ArgTriple<String> socksProxyUser(String user) {
    return Arg.property(SOCKS_PROXY_USER, user);
  }

  public static ArgTriple<String> socksProxyPass(String pass) {
    return Arg.property(SOCKS_PROXY_PASS, pass);
  }

}
