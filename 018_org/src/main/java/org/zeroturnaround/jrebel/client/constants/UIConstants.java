/*
 * Holds fixed user-facing strings: tooltips for choosing the agent, the legacy agent or a
 * standalone jar, and headers for the command-line and remote startup script screens. As interface
 * fields, they are all implicitly public, static and final.
 */
package org.zeroturnaround.jrebel.client.constants;

public interface UIConstants {

    // jrebel agent and legacy agent
    public static final String AGENT_TOOLTIP = "JRebel Agent provides the most feature-complete and updated experience. This is the default.";
    public static final String LEGACY_AGENT_TOOLTIP = "Legacy Agent is the previous JRebel implementation. Supports Java 1.4 and Java 5.";
    public static final String STANDALONE_TOOLTIP = "Use a different jrebel.jar version or the nightly build.";
    public static final String CLI_STARTUP_HEADER = "Select your Java and target environment to generate the JRebel startup script.";
    public static final String REMOTE_STARTUP_HEADER = "Use the following startup scripts when running JRebel on a remote server.";
}
