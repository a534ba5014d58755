/*
 * Attaches JRebel settings to an IntelliJ module and, each time the facet initialises, upgrades
 * the module's stored remoting settings through format steps 6.2.5, 6.3.2 and 7.0.0 in that order.
 * Each step compares the module storage's format version with its target and stamps the target in
 * a finally block, so a step runs at most once per module and is not retried after a failure.
 * After the migrations, remoting is switched off when the remote server configurations report that
 * explicit servers were deleted. The static getInstance gives null for a disposed module or one
 * without the facet.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.openapi.module.Module;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.utils.RemotingUtils;
import com.talnolio.jrebel.ide.common.IdeStorage;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.util.UriUtil;

import java.net.URI;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelFacet extends Facet<JRebelFacetConfiguration> {

	private static final Log log = Log.getInstance(JRebelFacet.class);

	public static final FacetTypeId<JRebelFacet> ID = new FacetTypeId<JRebelFacet>("JRebel");

	public JRebelFacet(@NotNull Module module) {
		// Finds the registered facet type by ID and starts with a fresh default configuration
		// named "JRebel" with no underlying facet.
		this(FacetTypeRegistry.getInstance().findFacetType(ID), module, "JRebel", new JRebelFacetConfiguration(), null);
	}

	public JRebelFacet(@NotNull FacetType facetType, @NotNull Module module, String name, @NotNull JRebelFacetConfiguration jRebelFacetConfiguration, Facet underlyingFacet) {
		super(facetType, module, name, jRebelFacetConfiguration, underlyingFacet);
	}

	@Override
	public void initFacet() {
		// Migrations run first so the remoting check below reads settings already in the newest
		// format.
		runFacetMigrations();
		RemoteServerConfigurations rsc = RemoteServerConfigurations.getInstance();
		IntellijIdeModule ideModule = new IntellijIdeModule(getModule());
		if (rsc.shouldDisableRemotingBecauseExplicitServersDeleted(ideModule)) {
			rsc.disableRemotingBecauseExplicitServersDeleted(ideModule);
		}
	}

	@Nullable
	public static JRebelFacet getInstance(@NotNull Module module) {
		// A disposed module is answered with null before FacetManager is asked.
		if (module.isDisposed()) {
			return null;
		}
		return FacetManager.getInstance(module).getFacetByType(ID);
	}

	public boolean isRemoteServerSupportEnabled() {
		return RemotingUtils.getInstance(this.getModule()).isRemotingEnabled();
	}

	private void runFacetMigrations() {
		IntellijIdeModule intellijIdeModule = new IntellijIdeModule(getModule());
		// Order matters: the 6.2.5 step can store a module-specific server with MODULE selection,
		// which the 6.3.2 step then moves to an instance server. If the 6.3.2 step throws, the
		// exception leaves initFacet, so 7.0.0 does not run in that call even though 6.3.2 was
		// stamped.
		migrateTo_6_2_5(intellijIdeModule);
		migrateTo_6_3_2(intellijIdeModule);
		migrateTo_7_0_0(intellijIdeModule);
	}

	/**
	 * Migrates remoting settings to format 6.2.5
	 */
	private void migrateTo_6_2_5(@NotNull IntellijIdeModule intellijIdeModule) {
		final IdeStorage storage = intellijIdeModule.storage();

		final Version formatVersion_6_2_5 = new Version(6, 2, 5);
		if (storage.getFormatVersion().isBefore(formatVersion_6_2_5)) {
			String remote2MigrationCompletedKey = "com.talnolio.jrebel.intellij.remoting.Remote2ModuleSpecificServerMigrationCompleted";

			// A module already marked as migrated under the old key only has that key removed and
			// the version stamped; no settings are converted.
			if ("true".equals(storage.getString(remote2MigrationCompletedKey))) {
				storage.setString(remote2MigrationCompletedKey, null);
				storage.setFormatVersion(formatVersion_6_2_5);
				return;
			}

			log.info("Module not yet migrated to remote server support 2 [" + getModule().getName() + "] to " + "6.2.5");
			try {
				JRebelFacet facet = this;
				// Null comes back when remoting was off, a master module is set, or the old URL
				// does not parse; then nothing is stored.
				RemoteServerConfiguration remoteServer = facet.getConfiguration().migrateRemoteServerToRemote20();
				if (remoteServer != null) {
					RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();
					remoteServerConfigurations.setModuleSpecificRemoteServer(intellijIdeModule, remoteServer);
					remoteServerConfigurations.setServerSelection(intellijIdeModule, RemoteServerConfigurations.ServerSelection.MODULE);
					log.info("Successfully migrated module [" + getModule().getName() + "] with url [" + remoteServer.getUrl() + "] to " + "6.2.5");
				} else {
					log.info("Did not migrate module [" + getModule().getName() + "] to " + "6.2.5");
				}
			} catch (Exception e) {
				log.error(e);
			} finally {
				// The version is stamped even when the conversion threw, after the exception was
				// logged.
				storage.setFormatVersion(formatVersion_6_2_5);
			}
		}
	}

	/**
	 * Migrates module specific remote servers to instance servers (format 6.3.2)
	 */
	private void migrateTo_6_3_2(@NotNull IntellijIdeModule ideModule) {
		Version moduleFormatVersion = ideModule.storage().getFormatVersion();

		final Version formatVersion_6_3_2 = new Version(6, 3, 2);
		if (moduleFormatVersion.isBefore(formatVersion_6_3_2)) {
			try {
				migrateTo_6_3_2(ideModule, formatVersion_6_3_2);
			} finally {
				ideModule.storage().setFormatVersion(formatVersion_6_3_2);
			}
		}
	}

	private void migrateTo_6_3_2(@NotNull IntellijIdeModule ideModule, Version formatVersion) {
		RemoteServerConfigurations remoteServerConfigurations = RemoteServerConfigurations.getInstance();
		RemoteServerConfigurations.ServerSelection selection = remoteServerConfigurations.getServerSelection(ideModule);
		// INSTANCE selection or a master module: selection is kept or forced to INSTANCE and any
		// module-specific server is dropped.
		if (RemoteServerConfigurations.ServerSelection.INSTANCE.equals(selection)
				|| getConfiguration().getMasterModuleName() != null) {
			//  We are in correct modes.
			remoteServerConfigurations.setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
			remoteServerConfigurations.deleteModuleSpecificRemoteServer(ideModule);
			log.info("Successfully migrated module [" + getModule().getName() + "] to " + formatVersion);
			return;
		}

		if (RemoteServerConfigurations.ServerSelection.MODULE.equals(selection)) {
			RemoteServerConfiguration moduleConf = remoteServerConfigurations.getModuleSpecificRemoteServer(ideModule);
			if (moduleConf != null) {
				log.debug("Migrating " + moduleConf + " to " + formatVersion);
				// Both this URI and each instance server's URI pass through the same reduction, so
				// findMatchingInstanceServer compares like with like; a null result falls through
				// to the OFF branch.
				URI moduleUri = UriUtil.reduceToRootPath(moduleConf.getUrl());
				if (moduleUri != null) {
					RemoteServerConfiguration instanceConf = findMatchingInstanceServer(moduleUri);
					// With no matching instance server, the module's own configuration is
					// rewritten with the reduced URI, sync is enabled, and it is added as an
					// instance server; in both cases the module-specific entry is deleted and
					// selection becomes INSTANCE.
					if (instanceConf == null) {
						// we will copy this one to the instance server
						moduleConf.setUrl(moduleUri);
						moduleConf.setSyncEnabled(true);
						remoteServerConfigurations.added(moduleConf);
					}
					remoteServerConfigurations.deleteModuleSpecificRemoteServer(ideModule);
					remoteServerConfigurations.setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.INSTANCE);
					log.info("Successfully migrated module [" + getModule().getName() + "] with url [" + moduleUri + "] to " + formatVersion);
					return;
				}
			}
		}
		// Every other case ends here: another selection, no module server, or an unreducible URL
		// turns remoting OFF.
		remoteServerConfigurations.setServerSelection(ideModule, RemoteServerConfigurations.ServerSelection.OFF);
		remoteServerConfigurations.deleteModuleSpecificRemoteServer(ideModule);
		log.info("Did not migrate module [" + getModule().getName() + "]");
	}

	@Nullable
	private RemoteServerConfiguration findMatchingInstanceServer(@NotNull URI moduleUri) {
		List<RemoteServerConfiguration> instanceServers = RemoteServerConfigurations.getInstance().getInstanceServers();
		// The first instance server whose reduced URI equals the module URI wins; one that reduces
		// to null never matches, since equals(null) is false.
		for (RemoteServerConfiguration instanceServer : instanceServers) {
			URI instanceUri = UriUtil.reduceToRootPath(instanceServer.getUrl());
			if (moduleUri.equals(instanceUri)) {
				return instanceServer;
			}
		}
		return null;
	}

	private void migrateTo_7_0_0(IntellijIdeModule ideModule) {
		Version moduleFormatVersion = ideModule.storage().getFormatVersion();

		final Version formatVersion700 = new Version(7, 0, 0);
		if (moduleFormatVersion.isBefore(formatVersion700)) {
			try {
				// Copies the deprecated deleteUnindexed flag, true unless a saved value says
				// otherwise, into the remote storage helper for this module.
				RemoteIdeStorageHelper.setDeleteUnindexedFiles(
						ideModule, getConfiguration().isDeleteUnindexed());
			} finally {
				ideModule.storage().setFormatVersion(formatVersion700);
			}
		}
	}
}
