/*
 * Holds a module's JRebel facet settings and persists them through IntelliJ's XmlSerializer, which
 * maps this bean's getter/setter pairs to XML, so the string map behind getIdeModuleStorage and
 * setIdeModuleStorage is saved alongside the flags. The deprecated remoting fields (url, secure,
 * HTTP auth, deleteUnindexed) still load from old settings so migrateRemoteServerToRemote20 can
 * turn them into a RemoteServerConfiguration for the facet's 6.2.5 migration.
 */
package com.talnolio.javarebel.idea.plugin.facet;

import com.intellij.facet.FacetConfiguration;
import com.intellij.facet.ui.FacetEditorContext;
import com.intellij.facet.ui.FacetEditorTab;
import com.intellij.facet.ui.FacetValidatorsManager;
import com.intellij.openapi.util.InvalidDataException;
import com.intellij.openapi.util.WriteExternalException;
import com.intellij.util.xmlb.XmlSerializer;
import com.talnolio.javarebel.idea.plugin.settings.IntelliJStorage;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;

import java.net.URI;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.Nullable;

public class JRebelFacetConfiguration implements FacetConfiguration {

	/**
	 * The field itself is final; only its contents change, through setIdeModuleStorage when
	 * settings load and writeModuleStorageString afterwards.
	 */
	private final IntelliJStorage intellijStorage = new IntelliJStorage();

	/**
	 * refers to the name of the module that this module should get its configuration from
	 * or null if no such reference exists
	 */
	private volatile String masterModuleName = null;

	/**
	 * These defaults are what a module with no saved value sees; for example, the 7.0.0 migration
	 * copies deleteUnindexed as true.
	 */
	private volatile boolean remotingEnabled = false;
	private volatile boolean deleteUnindexed = true;
	private volatile boolean secure = true;
	private volatile String url = null;
	private volatile boolean manualXML = false;
	private volatile String xmlDir;
	/**
	 * Whether generated rebel.xml files give their paths relative to the module and project roots.
	 */
	private volatile boolean useRelativePathsInXml = false;

	private volatile boolean httpAuthEnabled = false;
	private volatile String httpUsername = null;
	private volatile String httpPassword = null;

	public FacetEditorTab[] createEditorTabs(FacetEditorContext editorContext, FacetValidatorsManager facetValidatorsManager) {
		// The facet editor gets one tab, built from the editor context.
		return new FacetEditorTab[]{new JRebelFacetTab(editorContext)};
	}

	public Map<String, String> getIdeModuleStorage() {
		return intellijStorage.getCopy();
	}

	public void setIdeModuleStorage(Map<String, String> facetConfiguration) {
		intellijStorage.setValues(facetConfiguration);
	}

	@Nullable
	public String readModuleStorageString(String key) {
		return intellijStorage.get(key);
	}

	public void writeModuleStorageString(String key, String value) {
		intellijStorage.put(key, value);
	}

	public void readExternal(Element element) throws InvalidDataException {
		// Values are filled into this existing instance rather than a new one, so the object the
		// facet already holds receives the loaded settings.
		XmlSerializer.deserializeInto(this, element);
	}

	public void writeExternal(Element element) throws WriteExternalException {
		// Serialises into a fresh element, detaches its children and sets them as the given
		// element's content, replacing its old children instead of appending to them.
		element.setContent(XmlSerializer.serialize(this).removeContent());
	}

	public boolean isRemotingEnabled() {
		return remotingEnabled;
	}

	public void setRemotingEnabled(boolean remotingEnabled) {
		this.remotingEnabled = remotingEnabled;
	}

	public String getMasterModuleName() {
		return masterModuleName;
	}

	public void setMasterModuleName(String masterModuleName) {
		this.masterModuleName = masterModuleName;
	}

	public boolean isManualXML() {
		return manualXML;
	}

	public void setManualXML(boolean manualXML) {
		this.manualXML = manualXML;
	}

	public String getXmlDir() {
		return xmlDir;
	}

	public void setXmlDir(String xmlDir) {
		this.xmlDir = xmlDir;
	}

	public boolean isUseRelativePathsInXml() {
		return useRelativePathsInXml;
	}

	public void setUseRelativePathsInXml(boolean useRelativePathsInXml) {
		this.useRelativePathsInXml = useRelativePathsInXml;
	}

	@Deprecated
	public boolean isDeleteUnindexed() {
		return deleteUnindexed;
	}

	@Deprecated
	public void setDeleteUnindexed(boolean deleteUnindexed) {
		this.deleteUnindexed = deleteUnindexed;
	}

	@Deprecated
	public boolean isSecure() {
		return secure;
	}

	@Deprecated
	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	@Deprecated
	public String getUrl() {
		return url;
	}

	@Deprecated
	public void setUrl(String url) {
		// A blank or whitespace-only URL is stored as null, for example "  " becomes null, so
		// migration sees no URL instead of a blank one.
		if (url != null && url.trim().isEmpty()) {
			url = null;
		}
		this.url = url;
	}

	@Deprecated
	public boolean isHttpAuthEnabled() {
		return httpAuthEnabled;
	}

	@Deprecated
	public String getHttpUsername() {
		return httpUsername;
	}

	@Deprecated
	public String getHttpPassword() {
		return httpPassword;
	}

	@Deprecated
	public void setHttpAuthEnabled(boolean httpAuthEnabled) {
		this.httpAuthEnabled = httpAuthEnabled;
	}

	@Deprecated
	public void setHttpUsername(String httpUsername) {
		this.httpUsername = httpUsername;
	}

	@Deprecated
	public void setHttpPassword(String httpPassword) {
		this.httpPassword = httpPassword;
	}


	/**
	 * Builds a remote server configuration from the old remoting settings
	 *
	 * @return null if not enabled
	 */
	@Nullable
	RemoteServerConfiguration migrateRemoteServerToRemote20() {
		RemoteServerConfiguration remoteServer = null;
		// A server is built only when remoting is on and no master module is set; a module that
		// takes its settings from a master gets none of its own.
		if (isRemotingEnabled() && getMasterModuleName() == null) {
			URI url = RemoteServerConfiguration.parseUrl(getUrl());
			// An unparsable URL leaves the result null, which the caller logs as not migrated.
			if (url != null) {
				remoteServer = new RemoteServerConfiguration();
				remoteServer.setUrl(url);
				// The deprecated delete and HTTP authentication settings, user name and password
				// included, are carried over unchanged.
				remoteServer.setDeleteFilesOnServer(isDeleteUnindexed());
				remoteServer.setUseHttpBasicAuthentication(isHttpAuthEnabled());
				remoteServer.setHttpBasicAuthenticationUser(getHttpUsername());
				remoteServer.setHttpBasicAuthenticationPassword(getHttpPassword());
			}
		}
		return remoteServer;
	}

}
