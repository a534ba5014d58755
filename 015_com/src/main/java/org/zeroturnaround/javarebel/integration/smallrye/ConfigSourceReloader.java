/*
 * Watches one configuration URL and, on incoming requests, reloads the matching config source when
 * the file changes. The constructor registers the instance as a request listener, so create alone
 * starts monitoring. Each rawRequest call first consults a throttler shared by every instance,
 * then asks the MonitoredResource whether the resource changed; if it did, it loads a fresh map
 * from the JrSource and hands it to the JrReloadableConfig.
 */
package org.zeroturnaround.javarebel.integration.smallrye;

import java.io.File;
import java.net.URL;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RequestIntegrationFactory;
import org.zeroturnaround.javarebel.integration.generic.RequestListenerAdapter;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResource;
import org.zeroturnaround.javarebel.integration.util.ReRunThrottler;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Listener that triggers reload of underlying configuration source on modification detected.
 */
public class ConfigSourceReloader extends RequestListenerAdapter {

  private final Logger log = LoggerFactory.getInstance().productPrefix("Smallrye");

  // shared by all reloaders
  private static final ReRunThrottler THROTTLER = new ReRunThrottler();

  private final File file;

  private final MonitoredResource _resMonitor;

  private final JrReloadableConfig configSource;

  private final JrSource source;

  /**
   * Registration happens here, before create returns, and passes the instance through
   * WeakUtil.weak rather than passing this directly.
   */
  private ConfigSourceReloader(URL url, JrReloadableConfig configSource, JrSource source) {
    this.file = ResourceUtil.getFileFromURL(url);
    this._resMonitor = new MonitoredResource(ResourceUtil.asResource(url));
    this.configSource = configSource;
    this.source = source;
    RequestIntegrationFactory.getInstance().addRequestListener(WeakUtil.weak(this));
    log.infoEcho("'{}' will be monitored for configuration changes", file);
  }

  public static ConfigSourceReloader create(URL url, JrReloadableConfig config, JrSource source) {
    return new ConfigSourceReloader(url, config, source);
  }

  @Override
  public boolean rawRequest(Object clInfo, Object controller, Object listener) {
    // Because the throttler is static, a throttle decision skips the check for every reloader at
    // once.
    if (THROTTLER.shouldThrottle()) {
      return false;
    }

    if (_resMonitor.modified()) {
      log.info("{} has changed, triggering reload.", file);
      log.infoEcho("Reloading configuration source {}", configSource.getName());
      configSource.jrSetProperties(source.jrLoad());
    } else {
      log.trace("{} has not changed", file);
    }

    // The result is always false, whether or not a reload ran.
    return false;
  }
}
