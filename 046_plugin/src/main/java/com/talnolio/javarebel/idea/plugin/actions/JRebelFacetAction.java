/*
 * Creates JRebel facets for modules and opens their settings. The context action is visible only
 * where rebel.xml is allowed; running it calls createAndOpenFacet. That method gets or creates the
 * facet, then queues the facet settings dialog on the event thread. createFacet returns an
 * existing facet directly, otherwise it creates one through UiUtil.uiAction. There createNewFacet
 * checks again, then adds the facet to a modifiable facet model and commits it. saveFacet commits
 * a supplied facet the same way, only when the module has none.
 */
package com.talnolio.javarebel.idea.plugin.actions;

import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.LangDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ui.configuration.ModulesConfigurator;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetType;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelFacetAction extends AnAction {
  private final static Log log = Log.getInstance(JRebelFacetAction.class);

  @Override
  public void actionPerformed(final AnActionEvent e) {
    final Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    createAndOpenFacet(module);
  }

  @Override
  public void update(final AnActionEvent e) {
    final Presentation presentation = e.getPresentation();
    final Module module = LangDataKeys.MODULE.getData(e.getDataContext());
    // Only visibility is set here; enablement is left as the presentation already has it.
    presentation.setVisible(module != null && new RebelXmlUtils(module).isRebelXmlAllowed());
  }

  @Override
  public ActionUpdateThread getActionUpdateThread() {
    return ActionUpdateThread.BGT;
  }

  public static void createAndOpenFacet(Module module) {
    if(module != null) {
      final JRebelFacet facet = JRebelFacetAction.createFacet(module);
      log.debug("Open JRebel facet");
      // The settings dialog is queued with invokeLater rather than shown inline, so it opens after
      // the current call returns.
      ApplicationManager.getApplication().invokeLater(() -> ModulesConfigurator.showFacetSettingsDialog(facet, null));
    } else {
      log.debug("JRebelFacetAction module == null");
    }
  }

  public static JRebelFacet createFacet(@NotNull Module module) {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null) {
      return facet;
    }

    // The quick check above skips the UI action when a facet exists; createNewFacet repeats the
    // check because a facet may have been created in the meantime.
    return UiUtil.uiAction(() -> createNewFacet(module));
  }

  /**
   * Creates and commits a new JRebel facet, unless one already exists for the module.
   */
  private static JRebelFacet createNewFacet(Module module) {
    log.debug("Creating JRebel facet: {}", module);
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null) {
      log.debug("Existing JRebel facet created parallelly: {}", module);
      return facet;
    }

    FacetManager facetManager = FacetManager.getInstance(module);
    ModifiableFacetModel model = facetManager.createModifiableModel();
    // The new facet belongs to the module only after it is added to the model and the model is
    // committed.
    facet = (JRebelFacet) facetManager.createFacet(FacetType.findInstance(JRebelFacetType.class), "JRebel", null);
    model.addFacet(facet);
    model.commit();
    log.debug("New JRebel facet created for: {}", module);
    return facet;
  }


  public static void saveFacet(JRebelFacet facet) {
    // A module that already has a facet keeps it, and the supplied facet is not added, so this
    // path never gives a module a second one.
    if (JRebelFacet.getInstance(facet.getModule()) != null) {
      return;
    }

    UiUtil.uiAction(new Runnable() {
      @Override
      public void run() {
        log.debug("Saving facet {}", facet.getModule());
        FacetManager facetManager = FacetManager.getInstance(facet.getModule());
        ModifiableFacetModel model = facetManager.createModifiableModel();
        model.addFacet(facet);
        model.commit();
      }
    });
  }
}
