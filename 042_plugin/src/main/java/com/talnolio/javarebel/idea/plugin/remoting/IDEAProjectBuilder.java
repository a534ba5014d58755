/*
 * Turns an open IDE project into a remoting project for the engine, or returns null when it
 * cannot. The checks run in order: the state is ready for remoting, the rebel.xml directory is
 * found, the stored server URL parses, and both rebel.xml and rebel-remote.xml are in that
 * directory. Each failed check except the URL check logs a warning. On success, a configuration
 * from the two files and a file-system navigator over the base directory form the project, which
 * is named after the IDE project and points at the stored URL.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.talnolio.javarebel.idea.plugin.RebelXmlUtils;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Idea project to jr project.
 */
public class IDEAProjectBuilder {
  public static Project build(final com.intellij.openapi.project.Project ideaProject, Logger log) throws Exception {
    final ProjectState state = ProjectState.getInstance(ideaProject);

    if (!state.isReadyToRemote()) {
      log.warn(state.getProblems());
      return null;
    }
    String rebelPath = null;
    try {
      // A null directory makes getPath() throw; the Throwable catch logs the message and returns
      // null.
      rebelPath = RebelXmlUtils.findRebelXMLSourceDir(ideaProject).getPath();

      if (rebelPath == null) {
        log.warn("rebel.xml was not found, remoting disabled.");
        return null;
      }
    } catch (Throwable t) {
      log.warn(t.getMessage());
      return null;
    }

    try {
      // Parsed only to validate. An absent or malformed URL makes the method return null without a
      // log entry.
      new URL(state.getState().getUrl());
    } catch (MalformedURLException e) {
      return null;
    } catch (NullPointerException e) {
      return null;
    }

    final File rebelXml = new File(rebelPath, "rebel.xml");
    final File remoteXml = new File(rebelPath, "rebel-remote.xml");

    // Just a double check, that rebel.xml and rebel-remote.xml are in the same folder.
    if (!rebelXml.isFile() || !remoteXml.isFile()) {
      log.warn("Rebel files missing or plugin looking from wrong location!");
      if (!rebelXml.isFile()) {
        log.warn("\trebel.xml was not found: " + rebelXml.getAbsolutePath());
      }
      if (!remoteXml.isFile()) {
        log.warn("\trebel-remote.xml was not found: " + remoteXml.getAbsolutePath());
      }
      return null;
    }

    // Both sources take the project base path, which the configuration builder also receives.
    Source rebelXmlSrc = new FileSource(ideaProject.getBasePath(), rebelXml);
    Source rebelRemoteXmlSrc = new FileSource(ideaProject.getBasePath(), remoteXml);

    // JR level Configuration.
    ConfigurationBuilder confBuilder = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc, ideaProject.getBasePath());
    confBuilder.setLogger(log);

    // Take logger, generate config..
    File base = new File(ideaProject.getBaseDir().getPath());
    ProjectImpl project = new ProjectImpl(new FileSystemBasedNavigator(base, log), confBuilder.build(), log);

    project.setName(ideaProject.getName());

    project.setRemoteUrl(new URL(state.getState().getUrl()));

    return project;
  }
}
