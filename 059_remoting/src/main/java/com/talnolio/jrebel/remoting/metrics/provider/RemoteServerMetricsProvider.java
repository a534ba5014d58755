package com.talnolio.jrebel.remoting.metrics.provider;

import com.talnolio.jrebel.remoting.metrics.provider.source.RemotingServerMetricsSource;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/** One server's metrics; none when the server cannot be asked. */
public class RemoteServerMetricsProvider implements AdditionalMetricsPropertiesProvider {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteServerMetricsProvider.class);

  private final RemotingServerMetricsSource source;

  public RemoteServerMetricsProvider(RemotingServerMetricsSource source) {
    this.source = source;
  }

  public Map<String, Object> get() {
    try {
      return source.query();
    } catch (IOException | RuntimeException e) {
      log.debug("Remote server metrics query failed: " + e.getMessage());
      return Collections.emptyMap();
    }
  }
}
