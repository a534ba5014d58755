/*
 * Groups two IntelliJ listeners that keep the remoting file-event processors in step with the
 * project. ModuleLifecycleListener creates a processor when an added module has remote server
 * support enabled. On removal, it disposes that module's processor and drops its hash cache from
 * the remote state manager. XmlChangeListener reacts to a rebel.xml configuration change by
 * scheduling the processor manager's confChangedForProject for that module.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Function;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijFileEventProcessorManager;
import com.talnolio.javarebel.idea.plugin.remoting.IntellijRemoteStateManager;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlChangeListener;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RemotingComponent {
  public static class ModuleLifecycleListener implements ModuleListener {

    @Override
    public void moduleAdded(@NotNull Project project, @NotNull Module module) {
      IntellijIdeModule ideModule = new IntellijIdeModule(module);

      // Modules without remote server support get no processor here.
      if (ideModule.isRemoteServerSupportEnabled()) {
        IntellijFileEventProcessorManager.getInstance().createProcessor(module);
      }
    }

    /**
     * Nothing is done before removal; cleanup waits until moduleRemoved.
     */
    @Override
    public void beforeModuleRemoved(@NotNull Project project, @NotNull Module module) {

    }

    @Override
    public void moduleRemoved(@NotNull Project project, @NotNull Module module) {
      IntellijFileEventProcessorManager.getInstance().dispose(module);
      IntellijRemoteStateManager.getInstance().removeHashCache(module);
    }

    @Override
    public void modulesRenamed(@NotNull Project project, @NotNull List<Module> list, @NotNull Function<Module, String> function) {

    }
  }

  public static class XmlChangeListener implements RebelXmlChangeListener {

    /**
     * invokeLater returns at once, so the change is handled on a later turn of the event queue;
     * the Runnable cast picks the no-result overload of runReadAction.
     */
    @Override
    public void configChanged(@NotNull Module module, @NotNull VirtualFile xmlFile) {
      // notify the processor manager later, inside a read action
      ApplicationManager.getApplication().invokeLater(() -> ApplicationManager.getApplication().runReadAction((Runnable) () ->
          IntellijFileEventProcessorManager.getInstance().confChangedForProject(module)
      ));
    }
  }
}
