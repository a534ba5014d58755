/*
 * An IDE action that gives the module in the current context a JRebel facet and opens that facet's
 * settings dialog, plus static helpers that create, register or remove the facet. update shows the
 * action only when a module is present, and actionPerformed hands that module to
 * createAndOpenFacet, which gets or creates the facet through createFacet before showing the
 * dialog. createFacet, saveFacet and deleteFacet change a module's facets the same way: they take
 * a modifiable model from the FacetManager, change it, and commit it.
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
import com.talnolio.javarebel.idea.plugin.logger.RebelLog;

public class JRebelFacetAction extends AnAction {

  public void actionPerformed(final AnActionEvent e) {
    // createFacet starts its own write action, so the settings dialog opens outside any write
    // action.
    Module m = (Module) DataKeys.MODULE.getData(e.getDataContext());
    createAndOpenFacet(m);
  }

  public void update(final AnActionEvent e) {
    Presentation presentation = e.getPresentation();
    Module m = (Module) DataKeys.MODULE.getData(e.getDataContext());
    // The action is hidden rather than disabled when the context has no module, so actionPerformed
    // is normally reached with a non-null module.
    presentation.setVisible(m != null);
  }

  public static void createAndOpenFacet(Module module) {
    JRebelFacet jrebelFacet = createFacet(module);

    RebelLog.debug("Open JRebel facet");

    ModulesConfigurator.showFacetSettingsDialog(jrebelFacet, null);
  }

  public static JRebelFacet createFacet(Module module) {
    RebelLog.debug("Creating JRebel facet");

    final FacetManager manager = FacetManager.getInstance(module);

    // A one-element array lets the anonymous Runnable hand back the facet it creates, because
    // locals captured by an inner class must be final.
    final JRebelFacet[] facet = new JRebelFacet[]{(JRebelFacet) manager.getFacetByType(JRebelFacet.ID)};
    // A new facet is made only when the module has none, so running the action again reuses the
    // existing facet instead of adding a second one.
    if (facet[0] == null) {
      ApplicationManager.getApplication().runWriteAction(new Runnable() {
        public void run() {
          ModifiableFacetModel model = manager.createModifiableModel();
          facet[0] = (JRebelFacet) manager.createFacet(FacetType.findInstance(JRebelFacetType.class), "JRebel", null);
          // The new facet joins the module only when the model is committed on the next line.
          model.addFacet(facet[0]);
          model.commit();

          RebelLog.debug("New JRebel facet created");
        }
      });
    }

    return facet[0];
  }

  public static void saveFacet(final JRebelFacet facet) {
    // Nothing is added when the module already has a JRebel facet, even if that facet is a
    // different object from the one passed in.
    if (JRebelFacet.getInstance(facet.getModule()) != null) {
      return;
    }

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        RebelLog.debug("Saving facet " + facet.getModule().getName());

        FacetManager manager = FacetManager.getInstance(facet.getModule());
        ModifiableFacetModel model = manager.createModifiableModel();
        model.addFacet(facet);
        model.commit();
      }
    });
  }

  public static void deleteFacet(Module module) {
    RebelLog.debug("Deleting JRebel facet");

    FacetManagerImpl manager = (FacetManagerImpl) FacetManager.getInstance(module);
    JRebelFacet jrebelFacet = (JRebelFacet) manager.getFacetByType(JRebelFacet.ID);
    // A module without a JRebel facet is left unchanged.
    if (jrebelFacet != null) {
      ModifiableFacetModel model = manager.createModifiableModel();
      model.removeFacet(jrebelFacet);
      model.commit();
    }
  }

}
