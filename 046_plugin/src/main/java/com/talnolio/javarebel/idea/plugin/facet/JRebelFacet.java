/*
 * JRebel facet type attached to a module, holding a JRebelFacetConfiguration. It carries a
 * dispose-pending flag that FacetSyncService sets through prepareForRemove before removal, and
 * reports through RemotingUtils whether remoting is on. initFacet stamps the module storage format
 * and disables remoting when the configurations report that its explicit servers were deleted.
 * getInstance looks the facet up by type ID and returns null for disposed modules.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.IdeRemoting;

/**
 * Instances of this class represent JRebel facets.
 */
public class JRebelFacet extends Facet<JRebelFacetConfiguration> {

    private static final Log log = Log.getInstance(JRebelFacet.class);

    /**
     * Type ID used for FacetManager lookups and by FacetSyncService to recognize JRebel facets in
     * facet events.
     */
    public static final FacetTypeId<JRebelFacet> ID = new FacetTypeId<JRebelFacet>("JRebel");

    /**
     * Protected, so FacetSyncService in the same package can gate its removal tracing on the same
     * switch.
     */
    protected static final boolean TRACELOG_FACET_ENABLEMENT = log.isTraceEnabled()
            && RebelConf.getBooleanOrDefault("rebel.ide.log.trace-facet-enablement", false);

    /**
     * Set only by prepareForRemove and never cleared.
     */
    private boolean disposePending = false;

    public JRebelFacet(@NotNull Module module) {
        // Finds the registered facet type by ID and starts with a fresh default configuration and
        // no underlying facet.
        this(FacetTypeRegistry.getInstance().findFacetType(ID), module, "JRebel", new JRebelFacetConfiguration(), null);
    }

    public JRebelFacet(@NotNull FacetType facetType,
                       @NotNull Module module,
                       String name,
                       @NotNull JRebelFacetConfiguration jRebelFacetConfiguration,
                       Facet underlyingFacet) {
        super(facetType, module, name, jRebelFacetConfiguration, underlyingFacet);
        if (TRACELOG_FACET_ENABLEMENT && log.isTraceEnabled()) {
            // The Throwable only carries the creation stack trace into the log.
            log.trace("new " + getTypeId() + ", ID=" + System.identityHashCode(this) + " for project {}", module.getProject(), new Throwable());
        }
    }

    public void prepareForRemove() {
        disposePending = true;
    }
    
    public boolean isDisposePending() {
        return disposePending;
    }

    public boolean isRemoteServerSupportEnabled() {
        return RemotingUtils.getInstance(getModule()).isRemotingEnabled();
    }

    public void initFacet() {
        RemoteServerConfigurations rsc = IdeRemoting.getInstance().getConfigurations();
        IntellijIdeModule ideModule = new IntellijIdeModule(getModule());
        // The format version is written on every call, before the remoting check runs.
        ideModule.storage().setFormatVersion(new Version("7.0.0"));

        if (rsc.shouldDisableRemotingBecauseExplicitServersDeleted(ideModule)) {
            rsc.disableRemotingBecauseExplicitServersDeleted(ideModule);
        }
    }

    @Nullable
    public static JRebelFacet getInstance(@NotNull Module module) {
        // Disposed modules return null without touching FacetManager.
        if (module.isDisposed()) {
            return null;
        }
        FacetManager facetManager = FacetManager.getInstance(module);
        try {
            // A RuntimeException from the first lookup triggers a single retry; a second failure
            // propagates to the caller.
            return facetManager.getFacetByType(ID);
        } catch (RuntimeException e) {
            // Retry once on failure
            return facetManager.getFacetByType(ID);
        }
    }

    @Nullable
    private RemoteServerConfiguration findMatchingInstanceServer(@NotNull URI moduleUri) {
        List<RemoteServerConfiguration> instanceServers = IdeRemoting.getInstance().getConfigurations().getInstanceServers();
        for (RemoteServerConfiguration instanceServer : instanceServers) {
            URI instanceUri = UriUtil.reduceToRootPath(instanceServer.getUrl());
            if (moduleUri.equals(instanceUri)) {
                return instanceServer;
            }
        }
        return null;
    }

}
