/*
 * Finds deployed jar or war artifacts with no rebel.xml and warns the user about them. It reads
 * the artifacts from the run profile and opens each output archive to look for the file. If any
 * are missing it sends a one-time IDE warning with an HTML list and also writes a console warning.
 */
package com.talnolio.javarebel.idea.plugin.runner;

import com.intellij.execution.configurations.RunProfile;
import com.intellij.execution.runners.ExecutionEnvironment;
import com.intellij.javaee.run.configuration.CommonStrategy;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.packaging.artifacts.Artifact;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationType;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;
import org.zeroturnaround.common.util.HtmlUtils;
import org.zeroturnaround.jrebel.ide.common.utils.Pluraliser;
import org.zeroturnaround.zip.ZipUtil;

public class RebelXmlCheck {

  private static final int MAX_NUMBER_OF_ARTIFACTS_LISTED = 3;
  private static final Log log = Log.getInstance(RebelXmlCheck.class);
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(RebelXmlCheck.class);

  private static LinkedList<String> getListOfDeployedArtifactsWithoutRebelXml(ExecutionEnvironment environment) {
    List<Artifact> artifacts = getDeployedArtifacts(environment.getRunProfile());
    LinkedList<String> artifactsNotContainingRebelXml = getListOfArtifactsNotContainingRebelXml(artifacts);
    for (String artifactName : artifactsNotContainingRebelXml) {
      log.info("{} did not contain rebel.xml", artifactName);
    }
    return artifactsNotContainingRebelXml;
  }

  @NotNull
  private static List<Artifact> getDeployedArtifacts(RunProfile profile) {
    List<Artifact> deployedArtifacts;
    try {
      if (!(profile instanceof CommonStrategy)) {
        deployedArtifacts = null;
      } else {
        CommonStrategy straregy = (CommonStrategy) profile;
        deployedArtifacts = straregy.getDeployedArtifacts();
        return deployedArtifacts;
      }
    } catch (Throwable e) {
      // profile's deployed artifacts unavailable; fall back to the empty list below
    }
    log.debug("Not checking for rebel.xml as profile is not instance of CommonStrategy, but {}", profile.getClass());
    return Collections.emptyList();
  }

  @NotNull
  private static LinkedList<String> getListOfArtifactsNotContainingRebelXml(@NotNull List<Artifact> artifacts) {
    LinkedList<String> list = new LinkedList<>();
    for (Artifact artifact : artifacts) {
      try {
        final VirtualFile artifactOutput = artifact.getOutputFile();
        if (artifactOutput == null) {
          continue;
        }
        final File file = VfsUtil.virtualToIoFile(artifact.getOutputFile());
        if (!file.getAbsolutePath().matches(".*\\.[j|w]ar")) {
          continue;
        }
        // The file counts as present at the archive root or under WEB-INF/classes.
        final boolean exists = ZipUtil.containsAnyEntry(file, new String[] { "rebel.xml", "WEB-INF/classes/rebel.xml" });
        if (!exists) {
          list.add(artifact.getName());
        }
      } catch (Exception e) {
        log.debug(e);
      }
    }
    return list;
  }

  /**
   * Does nothing when every artifact has rebel.xml or none could be checked.
   */
  public static void checkRebelXmlAndDisplayNotification(@NotNull ExecutionEnvironment environment) {
    LinkedList<String> list = getListOfDeployedArtifactsWithoutRebelXml(environment);
    if (!list.isEmpty()) {
      String text = getMissingText(list);
      UserNotifications.getInstance().startNotification(Repeat.ONCE, Area.IDE, Level.WARNING)
          .immediate()
          .setMessage(new HtmlMessageProducer("JRebel may not be configured correctly", text))
          .setType(NotificationType.INTELLIJ_ARTIFACTS_MISSING_REBEL_XML).send();
      consoleLog.warn("Unable to find rebel.xml in {} {}. This file is required to enable JRebel reloading.", Pluraliser.pluralise("artifact", list.size()), StringUtils.join(list, ", "));
    }
  }

  /**
   * Lists at most three names before a "more" line, but a list of exactly four is shown in full.
   * For example, five names print the first three and then "2 more artifacts...".
   */
  private static String getMissingText(List<String> artifactNames) {
    StringBuilder sb = new StringBuilder();
    sb.append(HtmlUtils.largeText(artifactNames.size() + " artifact" + (artifactNames.size() == 1 ? " is" : "s are") + " missing rebel.xml<br/>"));
    int i = 0;
    for (Iterator<String> it = artifactNames.iterator(); it.hasNext(); ) {
      // i counts names already appended. At the fourth iteration it equals the limit, and the
      // cut-off applies only when more than four names remain in total.
      if (i++ == MAX_NUMBER_OF_ARTIFACTS_LISTED && artifactNames.size() > (MAX_NUMBER_OF_ARTIFACTS_LISTED + 1)) {
        sb.append(artifactNames.size() - MAX_NUMBER_OF_ARTIFACTS_LISTED).append(" more artifacts...");
        break;
      }
      sb.append(it.next());
      if (it.hasNext()) {
        sb.append("<br>");
      }
    }
    sb.append("<br><br>").append(HtmlUtils.link("openJRebelConsole", "See more")).append(HtmlUtils.whiteSpace(5))
        .append(HtmlUtils.link(NotificationType.INTELLIJ_ARTIFACTS_MISSING_REBEL_XML.command, "Don't show this again"));
    return sb.toString();
  }

}
