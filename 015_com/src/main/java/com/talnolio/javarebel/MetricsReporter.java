package com.talnolio.javarebel;

import java.io.UnsupportedEncodingException;

/**
 * Sends session metrics to Bugsnag.
 * <p/>
 * The HttpPoster is responsible for sending it to Bugsnag.
 */
public class MetricsReporter {
  private Configuration2 config;
  private MetricsSource metricsSource;
  private HttpPoster transport;

  public MetricsReporter(Configuration2 config, MetricsSource metricsSource) {
    this.config = config;
    this.metricsSource = metricsSource;
    this.transport = new HttpPoster(config);
  }

  /**
   * Send session metrics to Bugsnag.
   *
   * @throws NetworkException if there's a network error
   */
  public void send() throws NetworkException {
    String endpoint = config.getMetricsEndpoint();
    try {
      // The payload is rebuilt by toString on every send, so it reflects the metrics source at
      // that moment.
      transport.post(endpoint,
          this.toString(),
          "application/json");
    } catch (UnsupportedEncodingException e) {
      // Encoding failures are logged rather than thrown; only network errors reach the caller.
      config.logger.error("Bugsnag unable to send metrics", e);
    }
  }

  /**
   * Constructs the JSON object for the metrics update.
   *
   * @return the JSON object sent to Bugsnag
   */
  public JsonMap buildPayload() {
    JsonMap payload = metricsSource.toJson();

    MetadataUtils.putSafely(payload, "apiKey", config.apiKey);

    return payload;
  }

  @Override
  public String toString() {
    return buildPayload().toString();
  }
}
