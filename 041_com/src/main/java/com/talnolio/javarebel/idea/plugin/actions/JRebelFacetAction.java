/*
 * Editor action and static helpers that manage a module's JRebel facet. update shows the action
 * only when the event's context holds a module, and actionPerformed passes that module to
 * createAndOpenFacet. That method gets or creates the facet through createFacet and then opens its
 * settings dialog. createFacet, saveFacet and deleteFacet each change the module's facets through
 * a modifiable facet model that is committed inside an application write action.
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
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;

import org.jetbrains.annotations.NotNull;

public class JRebelFacetAction extends AnAction {

  private static Log log = LoggerManager.getInstance().getLogger("Facet");

  @Override
  public void actionPerformed(final AnActionEvent e) {
    // createFacet starts its own write action, so the settings dialog opens outside any write
    // action.
    Module module = (Module) DataKeys.MODULE.getData(e.getDataContext());
    createAndOpenFacet(module);
  }

  @Override
  public void update(AnActionEvent e) {
    Presentation p = e.getPresentation();

    // can we get a module?
    Module module = (Module) DataKeys.MODULE.getData(e.getDataContext());

    // are we in a module?
    p.setVisible(module != null);
  }

  public static void createAndOpenFacet(Module module) {
    // A null module is logged and nothing else happens; update normally hides the action in that
    // case.
    if (module != null) {
      // get or create the JRebel facet
      JRebelFacet facet = createFacet(module);

      log.debug("Open JRebel facet");
      // The dialog opens for the existing facet or for the one just committed.
      ModulesConfigurator.showFacetSettingsDialog(facet, null);
    } else {
      log.debug("JRebelFacetAction module == null");
    }
  }

  /**
   * Returns the module's JRebel facet, creating it if necessary.
   */
  public static JRebelFacet createFacet(@NotNull final Module module) {
    log.debug("Creating JRebel facet");
    final FacetManager manager = FacetManager.getInstance(module);
    // One-element array, so that the anonymous Runnable can store the new facet where this method
    // can return it, because locals captured by an inner class must be final.
    final JRebelFacet[] facet = {JRebelFacet.getInstance(module)};
    // An existing facet is returned unchanged, so this method does not add a second JRebel facet.
    if (facet[0] == null) {
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          final ModifiableFacetModel model = manager.createModifiableModel();
          // The manager builds a facet named "JRebel" with no underlying facet; it becomes part of
          // the module only when the model is committed.
          facet[0] = (JRebelFacet) manager.createFacet(FacetType.findInstance(JRebelFacetType.class), "JRebel", null);
          model.addFacet(facet[0]);
          model.commit();
          log.debug("New JRebel facet created");
        }
      });
    }

    return facet[0];
  }

  public static void saveFacet(final JRebelFacet facet) {
    // If the module already has a JRebel facet, the method returns early, so the same facet is not
    // added twice.
    if (JRebelFacet.getInstance(facet.getModule()) != null) {
      //Already saved
      return;
    }

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        log.debug("Saving facet " + facet.getModule().getName());
        FacetManager manager = FacetManager.getInstance(facet.getModule());
        final ModifiableFacetModel model = manager.createModifiableModel();
        model.addFacet(facet);
        model.commit();
      }
    });
  }

  public static void deleteFacet(final Module module) {
    log.debug("Deleting JRebel facet");
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        // Cast to the implementation to look up the facet by its type id; when no facet is found,
        // nothing is committed.
        FacetManagerImpl manager = (FacetManagerImpl) FacetManager.getInstance(module);
        JRebelFacet facet = (JRebelFacet) manager.getFacetByType(JRebelFacet.ID);
        if (facet != null) {
          ModifiableFacetModel model = manager.createModifiableModel();
          model.removeFacet(facet);
          model.commit();
        }
      }
    });
  }
}
