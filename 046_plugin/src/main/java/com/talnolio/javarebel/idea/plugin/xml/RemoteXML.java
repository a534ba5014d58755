/*
 * Keeps one rebel-remote.xml entity per module, created on first request in a shared map and
 * removed when the module is disposed. Its folder comes from a RebelXmlUtils built for that
 * filename, both at construction and on each location change. Generation goes through
 * enableRemoting. Without a JRebel facet it only notifies the user. Otherwise it leaves an
 * existing file alone unless told to overwrite, then tries a backup restore, and only then writes
 * a fresh file with an ID taken from the main module. Finally it refreshes so the IDE sees the
 * result.
 */
package com.talnolio.javarebel.idea.plugin.xml;

import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.util.ConcurrentModuleIdentityHashMap;
import com.talnolio.jrebel.remoting.configuration.builders.source.ConfigurationSource;
import com.talnolio.jrebel.remoting.configuration.builders.source.RebelRemoteXmlSource;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.TestOnly;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.Area;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Repeat;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

public class RemoteXML extends XMLEntity<RemoteXML> {

  private static final Log log = Log.getInstance(RemoteXML.class);

  /**
   * Shared by every module; an entry stays until moduleDisposed removes it.
   */
  private final static ConcurrentModuleIdentityHashMap<RemoteXML> map = new ConcurrentModuleIdentityHashMap<RemoteXML>();

  public static RemoteXML getInstance(Module module) {
    // Returns the mapped instance for the module, building one through the supplier when the
    // module has no entry yet.
    return map.computeIfAbsent(module, () -> new RemoteXML(module));
  }

  private final Module module;

  private RemoteXML(@NotNull Module module) {
    // The base constructor needs the root folder before this.module is assigned, so the utils are
    // built from the parameter; the base resolves getFilename onto that folder and eagerly creates
    // the file holder.
    super(module, createNewRebelXmlUtils(module).getXmlRoot());
    this.module = module;
  }

  @NotNull
  @Override
  protected String getFilename() {
    // Called from the base constructor before this.module is set, so it must stay independent of
    // instance fields.
    return "rebel-remote.xml";
  }

  public void updateForLocationChange() {
    // The base class swaps its file holder only when the resolved path differs from the current
    // one.
    super.updateForLocationChange(createNewRebelXmlUtils(module).getXmlRoot());
  }

  @Override
  public Future<?> generate(){
    // Never overwrites an existing file; all work runs synchronously here, so the returned future
    // is already complete.
    enableRemoting(false);
    return CompletableFuture.completedFuture(null);
  }

  public void enableRemoting(boolean overwriteExistingXml) {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    // With no facet nothing is written or refreshed; the user gets an info notification tagged
    // with the project name.
    if (facet == null) {
      UserNotifications.getInstance()
                       .startNotification(Repeat.ONCE, Area.REMOTING, Level.INFO)
                       .setMessage(new HtmlMessageProducer("JRebel", "Please configure remote server from the JRebel facet."))
                       .addProperty("contextProjectName", module.getProject().getName())
                       .send();
      return;
    }

    Path file = getPath();
    if (Files.exists(file) && !overwriteExistingXml) {
      log.debug("Will not re-generate rebel-remote.xml, as it already exists");
      return;
    }

    // When not overwriting, a backup restore is tried first and a new file is written only if it
    // fails. For example, with the file missing, overwrite false and restore returning true,
    // nothing is generated and only refresh runs.
    if (overwriteExistingXml || !restoreFromBackup(null)) {
      Module gradleMainModule = RebelXmlUtils.findMainModule(module);
      // The remote ID is built from the main module found by RebelXmlUtils, which may be a
      // different module from this one.
      String id = RemoteModuleName.constructSanitizedRemoteModuleID(gradleMainModule);
      RebelRemoteEditor editor = new RebelRemoteEditor(id);
      write(editor, file);
    }

    // Reached after a write, after a successful restore, and after an overwrite, so the VFS and
    // change listeners pick up the file in each case.
    refresh();
  }

  private void write(RebelRemoteEditor editor, Path remotingFile) {
    log.trace("writing to file {}", remotingFile.toString());
    try {
      // A missing regular file after generation and any exception are both reported through
      // handleError rather than thrown to the caller.
      editor.generateXml(Files.newOutputStream(remotingFile), true);
      if (!Files.isRegularFile(remotingFile))
        RebelXmlUtils.handleError("rebel-remote.xml generation failed.");
    }
    catch (Exception e) {
      RebelXmlUtils.handleError("rebel-remote.xml generation failed at path " + remotingFile.toString()
                          + ". Maybe this path is already occupied or without write permission?", e);
    }
  }

  public static void moduleDisposed(Module module) {
    // The next getInstance for this module builds a fresh instance.
    map.remove(module);
  }

  @Override
  public ConfigurationSource getConfigurationSource() {
    // Reads the current path at call time, so it follows location changes.
    return new RebelRemoteXmlSource(getPath().toFile());
  }

  @TestOnly
  public static RemoteXML getRegisteredInstance(@NotNull Module module) {
    return map.get(module);
  }

  private static RebelXmlUtils createNewRebelXmlUtils(Module module) {
    // Each call builds new utils, so the root folder reflects whatever they compute at that
    // moment.
    return new RebelXmlUtils(module, "rebel-remote.xml");
  }
}
