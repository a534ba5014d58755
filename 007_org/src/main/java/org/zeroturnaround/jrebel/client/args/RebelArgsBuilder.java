/*
 * Collects the argument additions for one launch into a single ArgChanges; each adder returns the
 * builder so that calls can be chained. Agent and classpath adders take their paths from the
 * instance passed to the constructor. getChanges returns that same collection, not a copy, so
 * callers such as LaunchingArgs add, merge and read it last. The static helpers build proxy
 * properties from this process's system properties and forward the HTTP proxy only when the host
 * of the license URL is not listed among the non-proxy hosts.
 */
package org.zeroturnaround.jrebel.client.args;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.net.URL;
import java.util.StringTokenizer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.jrebel.client.JRebel;
import org.zeroturnaround.jrebel.client.JRebelNativeAgent;
import org.zeroturnaround.jrebel.client.bootstrap.JRebelBootstrap;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RebelArgsBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RebelArgsBuilder.class);

  /**
   * This collection is what getChanges returns, so anything added after that call still appears in
   * the returned object.
   */
  private final ArgChanges changes = new ArgChanges();
  private final JRebel rebel;

  public RebelArgsBuilder(@NotNull JRebel rebel) {
    this.rebel = rebel;
  }

  public RebelArgsBuilder javaagent() {
    changes.add(RebelArgs.agent(rebel.getJarFile()));
    return this;
  }

  /**
   * Throws IllegalStateException, instead of adding anything, when no native library exists for
   * the current OS and the requested bitness.
   */
  public RebelArgsBuilder nativeAgent(boolean vm64bit) {
    JRebelNativeAgent nativeAgent = rebel.getNativeAgent();
    Maybe<File> agentLib = nativeAgent.agentLibForCurrentOS(vm64bit);
    if (!agentLib.isDefined()) {
      throw new IllegalStateException("Trying to use native agent without native library present.");
    } else {
    changes.add(RebelArgs.nativeAgent(agentLib.get()));
    }
    return this;
  }

  /**
   * Puts both the bootstrap jar and the agent jar on the boot classpath, for VMs that need the
   * bootstrap with the legacy agent.
   */
  public RebelArgsBuilder bootClasspathWithAgentJar(JRebelBootstrap bootstrapJarPath) {
    changes.add(RebelArgs.bootClasspath(bootstrapJarPath.toFile(), rebel.getJarFile()));
    return this;
  }

  /**
   * Adds whatever arguments the bootstrap object reports, without the agent jar; the caller adds
   * -javaagent separately.
   */
  public RebelArgsBuilder bootClasspathWithoutAgentJar(JRebelBootstrap bootstrapJarPath) {
    changes.add(bootstrapJarPath.getArguments());
    return this;
  }

  public RebelArgsBuilder noverify() {
    changes.add(RebelArgs.NOVERIFY);
    return this;
  }

  public RebelArgsBuilder shareClassesNone() {
    changes.add(RebelArgs.SHARECLASSES_NONE);
    return this;
  }

  public RebelArgsBuilder rebelWorkspacePath(File path) {
    changes.add(RebelArgs.rebelWorkspacePath(path));
    return this;
  }

  public RebelArgsBuilder rebelMetadataPath(File path) {
    changes.add(RebelArgs.rebelMetadataPath(path));
    return this;
  }

  /**
   * Adds both the configuration file entry and the log file entry taken from the given
   * configuration.
   */
  public RebelArgsBuilder forceConfig(JRebelConfiguration config) {
    changes.add(RebelArgs.configFile(config));
    changes.add(RebelArgs.logFile(config));
    return this;
  }

  public RebelArgsBuilder notificationUrl(String url) {
    changes.add(RebelArgs.notificationUrl(url));
    return this;
  }

  /**
   * The proxy values come from getProxyArgs, which reads this process's system properties.
   */
  @Deprecated
  public RebelArgsBuilder proxySettings(JRebelConfiguration config) {
    changes.merge(getProxyArgs());
    return this;
  }

  @Deprecated
  static ArgChanges getProxyArgs() {
    ArgChanges changes = new ArgChanges();
    // Forwarding is off unless rebel.ide.forward_proxy_args is true, so by default an empty set is
    // returned.
    if (!RebelConf.getBooleanOrDefault("rebel.ide.forward_proxy_args", false)) {
      log.info("Disabled forwarding proxy properties!");
      return changes;
    }
    try {
      // http proxy
      String httpProxyHost = System.getProperty(RebelArgs.HTTP_PROXY_HOST);
      String httpProxyPort = System.getProperty(RebelArgs.HTTP_PROXY_PORT);
      String httpNonProxyHosts = System.getProperty(RebelArgs.HTTP_NON_PROXY_HOSTS);
      String httpProxyUser = System.getProperty(RebelArgs.HTTP_PROXY_USER);
      String httpProxyPass = System.getProperty(RebelArgs.HTTP_PROXY_PASS);

      // The HTTP proxy is forwarded only when host and port are both set and the host of
      // rebel.license.url is not excluded by http.nonProxyHosts; credentials are added only when
      // user and password are both present.
      if (shouldProxy(getHost(RebelConf.getProperty("rebel.license.url")), httpProxyHost, httpProxyPort, httpNonProxyHosts)) {
        changes.add(RebelArgs.httpProxyHost(httpProxyHost));
        changes.add(RebelArgs.httpProxyPort(httpProxyPort));
        if (httpProxyUser != null && httpProxyPass != null) {
          changes.add(RebelArgs.httpProxyUser(httpProxyUser));
          changes.add(RebelArgs.httpProxyPass(httpProxyPass));
        }
      }
      // socks proxy
      String socksProxyHost = System.getProperty(RebelArgs.SOCKS_PROXY_HOST);
      String socksProxyPort = System.getProperty(RebelArgs.SOCKS_PROXY_PORT);
      String socksProxyUser = System.getProperty(RebelArgs.SOCKS_PROXY_USER);
      String socksProxyPass = System.getProperty(RebelArgs.SOCKS_PROXY_PASS);

      // SOCKS settings need only host and port and get no non-proxy check.
      if (socksProxyHost != null && socksProxyPort != null) {
        changes.add(RebelArgs.socksProxyHost(socksProxyHost));
        changes.add(RebelArgs.socksProxyPort(socksProxyPort));
        if (socksProxyUser != null && socksProxyPass != null) {
          changes.add(RebelArgs.socksProxyUser(socksProxyUser));
          changes.add(RebelArgs.socksProxyPass(socksProxyPass));
        }
      }
    } catch (Exception e) { // e.g. a SecurityException in restrictive security configurations
      // Arguments added before the failure stay in the returned set, so a failure while reading
      // the SOCKS properties still keeps the HTTP ones.
      log.error(e);
    }
    return changes;
  }

  @Nullable
  static String getHost(@Nullable String url) {
    // Null input gives null; a malformed URL is logged and also gives null, which then matches no
    // non-proxy pattern in shouldProxy.
    if (url == null) {
      return null;
    }
    try {
      return new URL(url).getHost();
    } catch (Exception e) {
      log.error("Error parsing url " + url, e);
    }
    return null;
  }

  static boolean shouldProxy(@Nullable String host,
                                          @Nullable String proxyHost,
                                          @Nullable String proxyPort,
                                          @Nullable String nonProxyHosts) {
    log.info("Host - {} Proxy - {}:{} NonProxyHosts - {}", host, proxyHost, proxyPort, nonProxyHosts);
    // Proxy host and port must both be set. Each |-separated entry of nonProxyHosts becomes a
    // regex with dots escaped and * turned into .*, and it must match the whole host. Example:
    // "localhost|*.internal" gives localhost and .*\.internal, so host a.internal returns false
    // and b.example returns true. A null host matches nothing and returns true, as does an empty
    // list.
    if (proxyHost != null && proxyPort != null) {
      if (nonProxyHosts != null && nonProxyHosts.length() != 0) {
        StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "|");
        while (tokenizer.hasMoreTokens()) {
          String pattern = tokenizer.nextToken();
          pattern = pattern.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*");
          if (host != null && host.matches(pattern)) {
            return false;
          }
        }
        return true;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  /**
   * Merges another set into this builder's collection; LaunchingArgs uses this for the griffin and
   * undo arguments.
   */
  public void merge(ArgChanges otherChanges) {
    changes.merge(otherChanges);
  }

  public ArgChanges getChanges() {
    return changes;
  }
}
