/*
 * Subscribes, when the application component starts, to project-open events on the application
 * message bus. For each opened project it walks every module and deletes the JRebel facet from any
 * module that has one but does not allow rebel.xml. The scan is handed to UiUtil.uiAction rather
 * than run inside the listener. Each removal goes through a fresh modifiable facet model that is
 * committed straight away.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetManager;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.jetbrains.annotations.NotNull;

/**
 * Removes the JRebel facet from modules that do not allow rebel.xml when a project is opened.
 */
public class JRebelFacetCleanupComponent implements ApplicationComponent {

   @Override
   public void initComponent() {
      // connect() is given no disposable, and disposeComponent does not disconnect it.
      ApplicationManager.getApplication().getMessageBus().connect()
         .subscribe(ProjectManager.TOPIC, new ProjectManagerAdapter() {
            @Override
            public void projectOpened(final Project project) {
               UiUtil.uiAction(() -> removeFacetFromUnsupportedModules(project));
            }
         });
   }

   final void removeFacetFromUnsupportedModules(Project project) {
      for (Module module : ModuleManager.getInstance(project).getModules()) {
         JRebelFacet facet = JRebelFacet.getInstance(module);
         // Modules without a facet are skipped, so reopening a cleaned project changes nothing.
         if (facet != null && !new RebelXmlUtils(module).isRebelXmlAllowed()) {
            removeFacet(facet);
         }
      }
   }

   /**
    * One model and one commit per facet, so several affected modules mean several commits.
    */
   private void removeFacet(JRebelFacet facet) {
      Module module = facet.getModule();
      ModifiableFacetModel model =
         FacetManager.getInstance(module).createModifiableModel();
      model.removeFacet(facet);
      model.commit();
   }

   @Override
   public void disposeComponent() {
   }

   @NotNull
   @Override
   public String getComponentName() {
      // The component is registered under the simple class name.
      return getClass().getSimpleName();
   }
}
