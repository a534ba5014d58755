/*
 * Adds, opens, saves and removes the JRebel facet of a module through the IDE facet manager. Each
 * change is made on a modifiable facet model that is committed inside an application write action.
 * createAndOpenFacet reuses the module's existing facet or creates one, then shows its settings
 * dialog. update shows the action only for modules where rebel.xml is allowed.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetManagerImpl;
import com.intellij.facet.FacetType;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetType;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.jetbrains.annotations.NotNull;

public class JRebelFacetAction extends AnAction{
  private static Log log = Log.getInstance("Facet");

  @Override
  public void actionPerformed(final AnActionEvent e) {
    // createFacet starts its own write action, so the settings dialog opens outside any write
    // action.
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    createAndOpenFacet(module);
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    presentation.setVisible(module != null && RebelXmlUtils.isRebelXmlAllowed(module));
  }

  public static void createAndOpenFacet(Module module) {
    if (module != null){
      JRebelFacet facet = createFacet(module);
      log.debug("Open JRebel facet");
      // The facet returned by createFacet is already committed to the module when its settings
      // dialog opens.
      ModulesConfigurator.showFacetSettingsDialog(facet, null);
    }else{
      log.debug("JRebelFacetAction module == null");
    }
  }

  public static JRebelFacet createFacet(@NotNull final Module module){
    log.debug("Creating JRebel facet");
    final FacetManager manager = FacetManager.getInstance(module);
    // A one-element array lets the anonymous Runnable store the created facet, because captured
    // locals must be final; it starts out holding the existing facet, if there is one.
    final JRebelFacet[] facet = new JRebelFacet[]{JRebelFacet.getInstance(module)};
    if (facet[0] == null){
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          ModifiableFacetModel model = manager.createModifiableModel();
          // The new facet is named "JRebel" and has no underlying facet.
          facet[0] = (JRebelFacet)manager.createFacet(FacetType.findInstance(JRebelFacetType.class), "JRebel", null);
          model.addFacet(facet[0]);
          // Until commit, the added facet exists only in the modifiable model and not on the
          // module.
          model.commit();
          log.debug("New JRebel facet created");
        }
      });
    }
    return facet[0];
  }

  public static void saveFacet(final JRebelFacet facet){
    // When the module already has a JRebel facet, nothing is added, so saving never attaches a
    // second one.
    if (JRebelFacet.getInstance(facet.getModule()) != null) {
      return;
    }

    ApplicationManager.getApplication().runWriteAction(new Runnable(){
      public void run() {
      log.debug("Saving facet " + facet.getModule().getName());
      FacetManager manager = FacetManager.getInstance(facet.getModule());
      ModifiableFacetModel model = manager.createModifiableModel();
      model.addFacet(facet);
      model.commit();
      }
    });
  }

  public static void deleteFacet(final Module module){
    log.debug("Deleting JRebel facet");
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        // The cast requires the facet manager to be a FacetManagerImpl.
        FacetManagerImpl manager = (FacetManagerImpl)FacetManager.getInstance(module);
        JRebelFacet facet = (JRebelFacet)manager.getFacetByType(JRebelFacet.ID);
        // Deleting from a module without a JRebel facet does nothing.
        if (facet != null){
          ModifiableFacetModel model = manager.createModifiableModel();
          model.removeFacet(facet);
          model.commit();
        }
      }
    });
  }
}
