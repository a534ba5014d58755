/*
 * Turns a module into a remoting project object, or returns null when the module is not set up for
 * it. build first requires a facet that reports ready, then both rebel.xml and rebel-remote.xml as
 * existing regular files. From these it makes a configuration and wraps it in an anonymous
 * ProjectImpl. That object answers license, header, environment and remote-server queries from IDE
 * services each time it is asked. The environment options add a proxy lookup driven by the IDE's
 * HTTP proxy settings and a table of IDE and license properties.
 */
package com.talnolio.javarebel.idea.plugin.remoting.engine;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.licensing.LicenseStatusProvider;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.RemoteServer;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

/**
 * Builds an implementation of the Project interface from the perspective of Intellij
 * Idea.
 *
 */
public class IDEAProjectBuilder {

	private static final Log log = Log.getInstance("Remoting");

	/**
	 * Failed checks return null rather than throwing, so callers must test the result; exceptions
	 * come only from the later configuration and project steps.
	 */
	public static Project build(final Module module) throws Exception {
		// check facet
		final JRebelFacet facet = JRebelFacet.getInstance(module);
		if (facet == null || !facet.isReadyToRemote()) {
			return null;
		}

		// check rebel.xml and rebel-remote.xml
		final File rebelXml = RebelXML.getInstance(module).getFile();
		final File remoteXml = RemoteXML.getInstance(module).getFile();
		// Each missing file is logged on its own line before null is returned, so the log shows
		// which of the two paths was wrong.
		if (!(rebelXml.isFile() && remoteXml.isFile())) {
			log.warn("Rebel files missing or plugin looking from wrong location!");
			if (!rebelXml.isFile()) {
				log.warn("\trebel.xml was not found: " + rebelXml.getAbsolutePath());
			}
			if (!remoteXml.isFile()) {
				log.warn("\trebel-remote.xml was not found: " + remoteXml.getAbsolutePath());
			}
			return null;
		}

		// The directory holding the module file is given to both sources and, as base, to the
		// navigator below.
		final String basePath = module.getModuleFile().getParent().getPath();
		final Source rebelXmlSrc = new FileSource(basePath, rebelXml);
		final Source rebelRemoteXmlSrc = new FileSource(basePath, remoteXml);

		// The builder receives both XML sources plus the module directory and the project base
		// directory, converted from virtual files to I/O files.
		final ConfigurationBuilder confBuilder =
				new ConfigurationBuilder(
						rebelXmlSrc,
						rebelRemoteXmlSrc,
						VfsUtil.virtualToIoFile(module.getModuleFile().getParent()),
						VfsUtil.virtualToIoFile(module.getProject().getBaseDir())
				);

		final File base = new File(basePath);

		ProjectImpl projectImpl = new ProjectImpl(new FileSystemBasedNavigator(base), confBuilder.build()) {
			// Created once per project object; getIdeModule and getSingleRemoteServer both go
			// through this same instance.
			final IntellijIdeModule intellijIdeModule = new IntellijIdeModule(module);

			@Override
			public boolean hasLicense() {
				// License status is asked of the provider on every call.
				return LicenseStatusProvider.getInstance().hasLicense();
			}

			@Override
			public Map<String, String> getAdditionalHeaders() {
				final Licensing.SDKLicenseInfo info = LicenseStatusProvider.getInstance().getLicenseInfo();
				// The tag "intellij" here is the same value getProperty returns for PROPERTY_IDE.
				return JRebelIntegration.getInstance().getLicensing().getAdditionalHeadersForRemotingRequest(info, "intellij");
			}

			@Override
			public EnvironmentOptions getEnvironmentOptions() {
				// Each call builds a fresh options object, so the license info it holds is the one
				// current at this call.
				return getIdeaEnvironmentOptions();
			}

			@Override
			public IdeModule getIdeModule() {
				return intellijIdeModule;
			}

			@Override
			public URL getRemoteUrl() {
				// Null results when there is no single server, when its URL is null, or when
				// conversion fails; a conversion failure is only logged.
				RemoteServer remoteServer = getSingleRemoteServer();
				if (remoteServer != null && remoteServer.getUrl() != null) {
					try {
						return remoteServer.getUrl().toURL();
					} catch (MalformedURLException e) {
						log.error(e);
					}
				}
				return null;
			}

			@Override
			public RemoteServer getSingleRemoteServer() {
				return intellijIdeModule.getSingleRemoteServer();
			}
		};

		projectImpl.setName(module.getName());

		return projectImpl;
	}

	@NotNull
	private static EnvironmentOptions getIdeaEnvironmentOptions() {
		return new EnvironmentOptions() {

			final Licensing.SDKLicenseInfo licenseInfo = LicenseStatusProvider.getInstance().getLicenseInfo();
			final ApplicationInfo info = ApplicationInfo.getInstance();

			@Override
			public ProxySettings getProxySettings(URL url) {
				// A null result means no proxy: a null URL, an excluded host, a disabled proxy or
				// any exception while reading settings.
				if (url == null) {
					return null;
				}

				try {
					HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();

					// Exclusion is checked before the proxy-enabled flag; either one alone returns
					// null.
					if (hostIsExcluded(url)) {
						return null;
					}

					if (!httpConfigurable.USE_HTTP_PROXY) {
						return null;
					}

					// The protocol comes from the target URL, while host and port come from the
					// IDE settings; credentials are passed only when authentication is switched
					// on.
					if (httpConfigurable.PROXY_AUTHENTICATION) {
						String plainProxyPassword = httpConfigurable.getPlainProxyPassword();
						String proxyLogin = httpConfigurable.PROXY_LOGIN;
						return new ProxySettings(url.getProtocol(), httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT, proxyLogin, plainProxyPassword);
					} else {
						return new ProxySettings(url.getProtocol(), httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT);
					}
				} catch (Exception e) {
					return null;
				}
			}

			private boolean hostIsExcluded(URL url) {
				String proxyExceptions = "";
				// PROXY_EXCEPTIONS is read through reflection, since the field may be missing in some IDEA versions.
				try {
					Class httpConfigurableClass = HttpConfigurable.class;
					Field proxyExceptionsField = httpConfigurableClass.getField("PROXY_EXCEPTIONS");
					proxyExceptions = (String)proxyExceptionsField.get(HttpConfigurable.getInstance());
				} catch (NoSuchFieldException e) {
					// A missing field means no exclusions. An access failure keeps the empty
					// string, which splits into an empty array, so the loop finds nothing.
					return false;
				} catch (IllegalAccessException ignore) {
				}

				String host = url.getHost();
				String[] excluded = StringUtils.split(proxyExceptions, ',');
				// split returns null only when the field value itself is null.
				if (excluded == null) {
					return false;
				}

				for (String exclude : excluded) {
					// Dots are escaped before stars are expanded, so the dot added by ".*" stays a
					// wildcard. "*.example.com" becomes ".*\.example\.com", which matches
					// "api.example.com" but not "example.com", since matches() needs the whole
					// host.
					String pattern = exclude.trim().replace(".", "\\.").replace("*", ".*").replace("\n", "");
					if (Pattern.compile(pattern).matcher(host).matches()) {
						return true;
					}
				}

				return false;
			}

			@Override
			public String getProperty(Property property) {
				// Unknown properties give null. The license properties give null when no license
				// info existed at creation. The version joins major and minor, e.g. 12 and 1 give
				// "12.1".
				switch (property) {
					case PROPERTY_IDE:
						return "intellij";
					case PROPERTY_IDE_PRODUCT:
						return info.getBuild().getProductCode();
					case PROPERTY_IDE_VERSION:
						return info.getMajorVersion() + "." + info.getMinorVersion();
					case PROPERTY_IDE_PLUGIN_VERSION:
						return JRebelIdeaPlugin.getVersion();
					case PROPERTY_LICENSE_GUID:
						return licenseInfo != null ? licenseInfo.getGuid() : null;
					case PROPERTY_LICENSE_SOURCE:
						return licenseInfo != null ? licenseInfo.getSourceAsString() : null;
					case PROPERTY_LICENSE_TYPE:
						return licenseInfo != null ? licenseInfo.getTypeAsString() : null;
					case PROPERTY_REBEL_CONFIG_DIR:
						final File configurationDirectory = JRebelConfiguration.getConfigurationDirectory();
						return configurationDirectory != null ? configurationDirectory.getPath() : null;
					default:
						return null;
				}
			}
		};
	}
}
