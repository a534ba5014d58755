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
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Action that adds a JRebel facet to the module if it has none and then opens the facet's settings
 * dialog.
 */
public class JRebelFacetAction extends AnAction {

  private static final Log log = Log.getInstance(JRebelFacetAction.class);

  /**
   * createFacet starts its own write action, so the settings dialog opens outside any write action.
   */
  public void actionPerformed(final AnActionEvent e) {
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    createAndOpenFacet(module);
  }

  public void update(AnActionEvent e) {
    final Presentation p = e.getPresentation();
    Module module = DataKeys.MODULE.getData(e.getDataContext());
    p.setVisible(module != null && new RebelXmlUtils(module).isRebelXmlAllowed());
  }

  /**
   * A null module is only logged at debug level, and no dialog is shown.
   */
  public static void createAndOpenFacet(Module module) {
    if (module != null) {
      JRebelFacet facet = JRebelFacetAction.createFacet(module);
      log.debug("Open JRebel facet");
      ModulesConfigurator.showFacetSettingsDialog(facet, null);
    } else {
      log.debug("JRebelFacetAction module == null");
    }
  }

  /**
   * Returns the module's existing JRebel facet if there is one. Otherwise it creates one named
   * "JRebel" with no underlying facet and commits it. The facet is looked up in the same write
   * action that adds it, so two callers at once add one facet. The one-element array lets the
   * anonymous Runnable hand back the facet, since captured locals must be final.
   */
  public static JRebelFacet createFacet(@NotNull final Module module) {
    log.debug("Creating JRebel facet");
    final FacetManager manager = FacetManager.getInstance(module);
    final JRebelFacet[] facet = new JRebelFacet[1];
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        facet[0] = JRebelFacet.getInstance(module);
        if (facet[0] == null) {
          ModifiableFacetModel model = manager.createModifiableModel();
          facet[0] = manager.createFacet(FacetType.findInstance(JRebelFacetType.class), "JRebel", null);
          model.addFacet(facet[0]);
          model.commit();
          log.debug("New JRebel facet created");
        }
      }
    });
    return facet[0];
  }

  /**
   * Does nothing if the module already has a JRebel facet, so a second one is never added.
   */
  public static void saveFacet(final JRebelFacet facet) {
    if (JRebelFacet.getInstance(facet.getModule()) != null) {
      return;
    }
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        log.debug("Saving facet " + facet.getModule().getName());
        FacetManager manager = FacetManager.getInstance(facet.getModule());
        ModifiableFacetModel model = manager.createModifiableModel();
        model.addFacet(facet);
        model.commit();
      }
    });
  }

  /**
   * Removes the JRebel facet if present; with none, no model is committed. The manager is cast to
   * FacetManagerImpl.
   */
  @SuppressWarnings("rawtypes")
  public static void deleteFacet(final Module module) {
    log.debug("Deleting JRebel facet");
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        FacetManagerImpl manager = (FacetManagerImpl)FacetManager.getInstance(module);
        JRebelFacet facet = manager.getFacetByType(JRebelFacet.ID);
        if (facet != null) {
          ModifiableFacetModel model = manager.createModifiableModel();
          model.removeFacet(facet);
          model.commit();
        }
      }
    });
  }
}
