package org.zeroturnaround.jrebel.client.logger;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * Simple stopwatch implementation that logs the elapsed time when "stop" is called for the first time.
 * Turned off by default, enabled by setting rebel.ide.stopwatch.enabled=true.
 */
public class StopWatch {

  static final String PROPERTY_STOPWATCH_ENABLED = "rebel.ide.stopwatch.enabled";

  private final Log log;
  private final String message;
  private final boolean enabled;
  private final long startedAtNanos;

  private boolean stopped;

  StopWatch(@NotNull Log log, @NotNull String message) {
    this.log = Objects.requireNonNull(log, "log");
    this.message = Objects.requireNonNull(message, "message");
    this.enabled = RebelConf.getBooleanOrDefault(PROPERTY_STOPWATCH_ENABLED, false);
    // When disabled, the clock is never read and stop does nothing.
    this.startedAtNanos = this.enabled ? System.nanoTime() : 0;
  }

  /**
   * Synchronized together with the stopped flag, so only the first stop logs, even across threads.
   * The output is at trace, so it also needs that level enabled.
   */
  public synchronized void stop() {
    if (!this.enabled || this.stopped) {
      return;
    }

    this.stopped = true;
    final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startedAtNanos);
    this.log.trace("{} took {} ms", this.message, elapsedMillis);
  }
}
