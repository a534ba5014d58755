package org.zeroturnaround.javarebel.integration;

/**
 * Tells how the agent was first activated. The flag is false unless the activation sets it to
 * record that the agent was first activated from within an OpenTelemetry-based APM agent.
 */
public class FirstActivator {

  public static volatile boolean IS_OPEN_TELEMETRY_AGENT;
}
