/*
 * Keeps each module's JRebelFacet in step with whether rebel.xml is allowed and present, and
 * cleans up when that facet is removed. At startup, unless a config flag turns it off, it listens
 * for opened projects. For each project it subscribes to module additions, which go through
 * syncFacetsWithModule, and to facet removals. Facet creation is deferred to the event thread
 * inside a write action, while removal goes through a modifiable facet model that is then
 * committed.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.ProjectTopics;
import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetManagerAdapter;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.ModuleAdapter;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.project.ProjectManagerAdapter;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.actions.JRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.actions.ToggleRebelFacetAction;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RebelXmlUtils;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelFacetSyncComponent implements ApplicationComponent {
    private static final Log log = Log.getInstance(JRebelFacetSyncComponent.class);

    @Override
    public void initComponent() {
        // The sync can be switched off through the rebel.ide.intellij.facet_xml_sync setting
        if (!RebelConf.getBooleanOrDefault("rebel.ide.intellij.facet_xml_sync", true)) {
            // With the flag false no listeners are registered, so neither added modules nor
            // removed facets are handled for the rest of the session.
            return;
        }

        ApplicationManager.getApplication().getMessageBus().connect().subscribe(ProjectManager.TOPIC, new ProjectManagerAdapter() {
            @Override
            public void projectOpened(Project project) {
                // Subscribed per opened project, since module and facet events are published on
                // each project's own message bus.
                project.getMessageBus().connect().subscribe(ProjectTopics.MODULES, new ModuleAdapter() {
                    @Override
                    public void moduleAdded(@NotNull Project project, @NotNull Module module) {
                        log.info("New module {} added in project {}, check for facets", module.getName(), project.getName());
                        syncFacetsWithModule(module);
                    }
                });

                project.getMessageBus().connect().subscribe(FacetManager.FACETS_TOPIC, new FacetManagerAdapter() {
                    @Override
                    public void beforeFacetRemoved(@NotNull Facet facet) {
                        Module module = facet.getModule();
                        // Acts only for facets of the JRebelFacet type whose module still reports
                        // being enabled; the type id check is what lets the cast below succeed.
                        if (facet.getTypeId().equals(JRebelFacet.ID) && new IntellijIdeModule(module).isJRebelEnabled()) {
                            log.info("JRebel Facet was removed from module {}, disabling remoting and deleting rebel.xml", module.getName());
                            ((JRebelFacet) facet).prepareForRemove();
                            ToggleRebelFacetAction.disableJRebelFacet(facet.getModule());
                        }
                    }
                });
            }
        });
    }

    /**
     *  Adds or removes the JRebel facet - depends on whether rebel.xml is allowed for the module
     */
    private void syncFacetsWithModule(Module module) {
        JRebelFacet facet = JRebelFacet.getInstance(module);
        boolean rebelXmlAllowed = new RebelXmlUtils(module).isRebelXmlAllowed();

        // Of the four cases, no facet with rebel.xml allowed tries to add one, a facet where
        // rebel.xml is not allowed is removed, and the other two combinations already agree and
        // are left alone.
        if (facet == null && rebelXmlAllowed) {
            addMissingJRebelFacetIfRebelXmlExists(module);
        } else if (facet != null && !rebelXmlAllowed) {
            removeFacet(facet);
        }
    }

    private void removeFacet(JRebelFacet facet) {
        UiUtil.uiAction(() -> {
            Module module = facet.getModule();
            log.info("Module {} should not have JRebel but has the facet. Schedule removing.", module.getName());

            // Facet changes go through a modifiable model; the removal takes effect only when
            // commit runs.
            ModifiableFacetModel model = FacetManager.getInstance(module).createModifiableModel();

            model.removeFacet(facet);
            model.commit();
        });
    }

    private void addMissingJRebelFacetIfRebelXmlExists(Module module) {
        // Deferred to the event thread and wrapped in a write action, as the platform requires for
        // project model changes such as adding a facet.
        ApplicationManager.getApplication().invokeLater(
                () -> ApplicationManager.getApplication().runWriteAction((Runnable) () -> {
                    RebelXML rebelXML = RebelXML.getInstance(module);

                    // Existence is checked when the deferred task runs, not when the module was
                    // added; without rebel.xml nothing is created or enabled.
                    if (rebelXML.exists()) {
                        log.info("Rebel.xml found in module {} located in '{}', but no JRebel facet exist for the module. Create the facet.", module.getName(), rebelXML.locationInfo());
                        JRebelFacetAction.createFacet(module);

                        // rebelXML exists but no enabled set to true, lets actually enable it for the user
                        new IntellijIdeModule(module).setJRebelEnabled(true);
                    }
                })
        );
    }

    @Override
    public void disposeComponent() {
    }

    @Override
    @NotNull
    public String getComponentName() {
        // The component is registered under its simple class name.
        String simpleName = getClass().getSimpleName();

        return simpleName;
    }
}
