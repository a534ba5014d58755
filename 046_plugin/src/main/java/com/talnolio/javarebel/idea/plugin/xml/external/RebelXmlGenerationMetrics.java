package com.talnolio.javarebel.idea.plugin.xml.external;

import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Reports once per IDE run how rebel.xml files are generated here: whether this installation is in
 * the pilot that generates them through the build tools (Maven, Gradle).
 */
public class RebelXmlGenerationMetrics {

  private static final long DELAY_MINUTES = 10;

  public static void scheduleStatusMessage() {
    SharedScheduler.getExecutor().schedule(
        () -> IdeMetricsInstance.getInstance().sendMessage((license, user, jrebel) ->
            new ReportMessage(MessageType.IdeRebelXmlConfig, license).add("external-pilot", String.valueOf(IdeExternalPilot.isInPilot()))),
        DELAY_MINUTES, TimeUnit.MINUTES);
  }
}
