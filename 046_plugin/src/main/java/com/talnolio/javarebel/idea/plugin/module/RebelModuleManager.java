/*
 * Keeps, per project, the set of modules for which RebelXmlUtils allows rebel.xml, and publishes
 * each change to that set on the REBEL_MODULES_CHANGE topic. The constructor scans the modules
 * that already exist. The nested ModuleListener adds or removes single modules as they come and
 * go, and the root listener rescans all modules when a project's roots change. Adding a module may
 * also create a file event processor if remote server support is on. Removal, dispose and the
 * listeners release per-module state in RemotingUtils, RemoteXML and RebelXML, and every path
 * reaches the shared set through the project service from getInstance.
 */
package com.talnolio.javarebel.idea.plugin.module;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.util.messages.Topic;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class RebelModuleManager implements Disposable {

  private static final Log log = Log.getInstance(RebelModuleManager.class);
  /**
   * Subscribers get a Runnable with no payload, so they must re-read getSupportedModules to learn
   * the new state.
   */
  public static final Topic<Runnable> REBEL_MODULES_CHANGE = new Topic<Runnable>(
      "Xml configuration changes",
      Runnable.class);
  /**
   * Ordered by UiUtil.MODULE_COMPARATOR, so the contains and remove checks rely on that comparator
   * rather than equals, and iteration follows its order.
   */
  private final Set<Module> supportedModules = new TreeSet<>(UiUtil.MODULE_COMPARATOR);
  private final Project project;

  public RebelModuleManager(Project project) {
    this.project = project;
    // Seeds the set with the modules present when the service is created; later modules arrive
    // through the listeners.
    for (Module m : ModuleManager.getInstance(project).getModules()) {
      moduleAdded(m);
    }
  }

  public static RebelModuleManager getInstance(Project project) {
    return project.getService(RebelModuleManager.class);
  }

  /**
   * Read-only view backed by the live set, so callers see later additions and removals.
   */
  public Collection<Module> getSupportedModules() {
    return Collections.unmodifiableSet(supportedModules);
  }

  /**
   * Releases per-module state for every module still in the project, not only the supported ones.
   */
  public void dispose() {
    for (Module m : ModuleManager.getInstance(project).getModules()) {
      RemotingUtils.moduleDisposed(m);
      RemoteXML.moduleDisposed(m);
      RebelXML.moduleDisposed(m);
    }
  }

  /**
   * Does nothing for modules that are already tracked or not allowed, so repeated rescans from
   * rootsChanged add nothing twice and fire no duplicate events. A module that later becomes
   * allowed is picked up by the next rescan.
   */
  private void moduleAdded(Module m) {
    if (!supportedModules.contains(m) && new RebelXmlUtils(m).isRebelXmlAllowed()) {
      log.debug("moduleAdded {}", m.getName());
      supportedModules.add(m);
      // A failure to create the processor is logged and swallowed, so the module stays in the set
      // and the change event still fires.
      try {
        if (new IntellijIdeModule(m).isRemoteServerSupportEnabled()) {
          IntellijFileEventProcessorManager.getInstance().createProcessor(m);
        }
      } catch (Throwable t) {
        log.error("got error when creating IntellijFileEventProcessor ", t);
      }
      // syncPublisher runs the subscribers on the calling thread before this method returns.
      project.getMessageBus().syncPublisher(REBEL_MODULES_CHANGE).run();
    }
  }

  public static class RebelModuleManagerListener implements ModuleListener {

    public void moduleAdded(@NotNull Project project, @NotNull Module module) {
      RebelModuleManager.getInstance(project).moduleAdded(module);
    }

    /**
     * Per-module caches are cleared for every removed module. Processor disposal, hash cache
     * removal and the change event happen only if the module was in the supported set.
     */
    public void moduleRemoved(@NotNull Project project, @NotNull Module module) {
      RemotingUtils.moduleDisposed(module);
      RemoteXML.moduleDisposed(module);
      RebelXML.moduleDisposed(module);
      if (RebelModuleManager.getInstance(project).supportedModules.remove(module)) {
        RebelModuleManager.log.debug("moduleRemoved {}", module.getName());

        IntellijFileEventProcessorManager.getInstance().dispose(module);
        IntellijRemoteStateManager.getInstance().removeHashCache(module);

        project.getMessageBus().syncPublisher(REBEL_MODULES_CHANGE).run();
      }
    }
  }

  public static class RebelModuleManagerRootListener implements ModuleRootListener {

    /**
     * Only events whose source is a Project trigger a rescan, and the rescan only adds modules; it
     * never drops a module that is no longer allowed.
     */
    public void rootsChanged(@NotNull ModuleRootEvent event) {
      Object source = event.getSource();
      if (source instanceof Project) {
        RebelModuleManager mm = RebelModuleManager.getInstance((Project)source);
        for (Module module : ModuleManager.getInstance((Project)source).getModules()) {
          mm.moduleAdded(module);
        }
      }
    }
  }
}
