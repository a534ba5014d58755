/*
 * Adds JRebel facets to modules whose names match the projects described in a setup import list.
 * `importProjects` stores a copy of that list and subscribes to module-load events through
 * `IntellijListenerUtil`. Each loaded module is matched by name, and the facet is created and
 * configured inside a write action on the UI thread. A successful import removes the entry and
 * records it in the shared import cache, so a module loaded again is not imported twice. The list
 * is the shared state: lookups and removals lock on it, and `dispose` ends the subscription.
 */
package com.talnolio.javarebel.idea.plugin.setup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.facet.FacetUtil;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProject;
import org.zeroturnaround.jrebel.ide.common.setup.SetupImportProjectsCache;
import org.zeroturnaround.jrebel.ide.common.setup.SetupProjectImporter;

public class IntellijSetupProjectImporter implements SetupProjectImporter, Disposable {
  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(IntellijSetupProjectImporter.class);
  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IntellijSetupProjectImporter.class);

  private List<SetupImportProject> setupImportProjects = null;

  private Disposable disposable = null;

  @Override
  public void importProjects(@NotNull List<SetupImportProject> setupImportProjects) {
    // The copy lets entries be removed later without touching the caller's list.
    this.setupImportProjects = new ArrayList<>(setupImportProjects);

    if (!this.setupImportProjects.isEmpty()) {
      // A second call drops the earlier subscription first, so each module is handled by one
      // listener only.
      if (disposable != null) {
        disposable.dispose();
      }
      // Registering replays every loaded module of every open project at once, so matching modules
      // are imported during this call.
      this.disposable = IntellijListenerUtil.listenForLoadedModules((project, module) ->
          importJRebelFacetForModule(module));
    }
  }

  /**
   * Finds SetupImportProject and if found, attempts to import the module's JRebel facet.
   *
   * @param module module to check for importing its facet
   */
  private void importJRebelFacetForModule(Module module) {
    // Guards callbacks that arrive before any list has been stored.
    if (setupImportProjects == null) {
      return;
    }

    final SetupImportProject setupImportProject = findSetupImportProjectForModule(module);
    if (setupImportProject != null) {
      boolean importSuccessful = importFacet(setupImportProject, module);
      if (importSuccessful) {
        markProjectAsImported(setupImportProject);
      }
    }
  }

  /**
   * Finds corresponding SetupImportProject candidate (if any) for this module.
   *
   * @param module module to check for importing its facet
   * @return matched SetupImportProject candidate or null if none such exists.
   */
  @Nullable
  private SetupImportProject findSetupImportProjectForModule(Module module) {
    synchronized (setupImportProjects) {
      for (SetupImportProject setupImportProject : setupImportProjects) {
        // Names must match exactly, and the first matching entry wins when several share a name.
        if (module.getName().equals(setupImportProject.getName())) {
          log.debug("Found facet import candidate module with name {}", module.getName());
          return setupImportProject;
        }
      }
    }
    return null;
  }

  /**
   * Adds JRebel facet to the module according to configuration provided in SetupImportProject.
   *
   * @param setupImportProject Configuration details for the facet
   * @param module             Module for which to import the Facet
   * @return true if successful, false if unsuccessful
   */
  private synchronized boolean importFacet(@NotNull final SetupImportProject setupImportProject,
                                           @NotNull final Module module) {
    try {
      // An existing facet counts as success, so the entry is still marked as imported and removed.
      if (JRebelFacet.getInstance(module) != null) {
        log.debug("Skipping importing facet. Facet already exists for module {}", module.getName());
        return true;
      }

      JRebelFacet facet = JRebelFacetAction.createFacet(module);
      Application app = ApplicationManager.getApplication();
      // The write action runs on the UI thread, and `invokeAndWait` blocks the caller until it
      // finishes; `NON_MODAL` holds it back while a modal dialog is open.
      app.invokeAndWait(() -> app.runWriteAction(() -> {

        // The module may be disposed between the load event and this point, so the check runs
        // inside the write action.
        if (module.isDisposed()) {
          log.info("Module {} got disposed before JRebel facet could be added.", module);
          return;
        }

        if (setupImportProject.isOverrideConfigurationFileLocation()) {
          setCustomDirectory(setupImportProject, module);
        }

        if (setupImportProject.isEnableJRebel()) {
          enableJRebel(setupImportProject, module);
          // Remote server support is set up only when JRebel itself is enabled; it prepares the
          // remote XML and remoting and selects the server configuration for this module.
          if (setupImportProject.isEnableRemoteServerSupport()) {
            RemoteXML.getInstance(module).updateForLocationChange();
            RemotingUtils.getInstance(module).initRemoting(setupImportProject.isOverwriteRebelRemoteXml());
            IdeRemoting.getInstance().getConfigurations().setServerSelection(new IntellijIdeModule(module),
                RemoteServerConfigurations.ServerSelection.INSTANCE);
          }
        }

        FacetUtil.notifyFacetUpdate(facet);
      }), ModalityState.NON_MODAL);
    } catch (Exception e) {
      log.error("Failed to import JRebel facet for project {} due to exception.", setupImportProject, e);
      return false;
    }

    consoleLog.info("Added JRebel facet for module with name {} from {}.", module.getName(), "jr-setup.json");
    log.info("Imported JRebel facet for module {}.", module.getName());
    return true;
  }

  private void markProjectAsImported(SetupImportProject setupImportProject) {
    synchronized (setupImportProjects) {
      // The cache write and the removal share one lock, so a concurrent lookup cannot find an
      // entry that is already recorded as imported.
      SetupImportProjectsCache.getInstance().markProjectAsImported(setupImportProject);
      setupImportProjects.remove(setupImportProject);
    }
  }

  private void setCustomDirectory(@NotNull final SetupImportProject project, @NotNull final Module module) {
    JRebelFacet jRebelFacet = JRebelFacetAction.createFacet(module);
    JRebelFacetConfiguration configuration = (JRebelFacetConfiguration)jRebelFacet.getConfiguration();
    configuration.setManualXML(true);
    // The facet is switched to a manual XML location and given the normalized folder path.
    configuration.setXmlDir(getNormalizedCustomFolderPathValue(project.getConfigurationFileLocation()));
  }

  private void enableJRebel(@NotNull final SetupImportProject project, @NotNull final Module module) {
    final RebelXML rebelXML = RebelXML.getInstance(module);

    rebelXML.updateForLocationChange();

    final IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);
    intellijIdeModule.setJRebelEnabled(true);

    // An existing rebel.xml is kept unless the setup asks to overwrite it.
    if (!rebelXML.exists() || project.isOverwriteRebelXml()) {
      rebelXML.generate(false);
    }
  }

  /**
   * Normalizes the path so that no . or .. segments remain, falling back to the trimmed input
   */
  private String getNormalizedCustomFolderPathValue(String customDirPath) {
    String origText = customDirPath.trim();
    // Example: "  a/b/../c/ " trims to "a/b/../c/" and normalizes to "a/c". A path that climbs
    // above its root, such as "../x", makes this return null, and the trimmed text is then used as
    // it is.
    String normalized = FilenameUtils.normalizeNoEndSeparator(origText);
    customDirPath = normalized == null ? origText : normalized;
    // Backslashes become forward slashes, so "C:\conf" is stored as "C:/conf".
    return FilenameUtils.separatorsToUnix(customDirPath);
  }

  @Override
  public void dispose() {
    // Ends the module-load subscription; entries that were never imported stay in the list but get
    // no further callbacks.
    if (disposable != null) {
      disposable.dispose();
    }
  }
}
