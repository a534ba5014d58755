/*
 * Menu action that switches every supported module that has a JRebel facet to relative paths in
 * its rebel.xml. Supported modules without a facet are skipped. For each remaining module it
 * queues a write action on the event thread. That action sets the facet configuration flag,
 * notifies facet listeners and rewrites rebel.xml when the file already exists.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.facet.FacetUtil;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class ConvertToRelativePathsAction extends AnAction {
  private final static Log log = Log.getInstance(ConvertToRelativePathsAction.class);

  public ConvertToRelativePathsAction() {
    super("JRebel: Enable relative paths for all Modules",
          "Converts all Modules with JRebel Facet to use relative project paths in rebel.xml-s", RebelImage.ZT_16X16.getIcon());
  }

  @Override
  public void actionPerformed(@NotNull AnActionEvent anActionEvent) {
    final Project project = anActionEvent.getProject();
    // Without a project there are no modules to convert, so the action does nothing.
    if (project == null) {
      return;
    }

    final Collection<Module> modules = RebelModuleManager.getInstance(project).getSupportedModules();
    for (final Module m : modules) {
      final JRebelFacet facet = JRebelFacet.getInstance(m);
      if (facet == null) {
        continue;
      }

      final Application app = ApplicationManager.getApplication();
      // Each module gets its own queued write action, so the changes happen after this loop has
      // returned, not inside it.
      app.invokeLater(() -> app.runWriteAction((Runnable) () -> {
        // The facet may be disposed between queuing and running, so a disposed or disposing facet
        // is left alone.
        if (facet.isDisposePending() || facet.isDisposed()) {
          return;
        }

        final JRebelFacetConfiguration facetConfig = facet.getConfiguration();
        log.info("Converting module {} to use relative paths, previous setting: {}", m.getName(),
                 facetConfig.isUseRelativePathsInXml());
        facetConfig.setUseRelativePathsInXml(true);
        FacetUtil.notifyFacetUpdate(facet);
        // The module's rebel.xml is written anew, now with relative paths.
        RebelXML rebelXML = RebelXML.getInstance(m);
        // Modules with no rebel.xml only get the changed setting; no file is created for them
        // here.
        if (rebelXML.exists()) {
          rebelXML.generate(true);
        }
      }));
    }
  }
}
