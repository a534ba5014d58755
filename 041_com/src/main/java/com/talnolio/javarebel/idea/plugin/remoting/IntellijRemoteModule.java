/*
 * Builds the remoting project for an IntelliJ module and supplies IDE-specific data to the
 * remoting library. build checks the JRebel facet, loads rebel.xml and rebel-remote.xml through a
 * ConfigurationBuilder, and wraps the module in an IntellijIdeModule. The instance then answers
 * license, header, environment and remote-server queries by delegating to the license provider,
 * the licensing integration, IDE settings and that IntellijIdeModule. Its environment options
 * report IDE and license properties and derive proxy settings for a target URL from IntelliJ's
 * HTTP proxy configuration.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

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
import com.talnolio.javarebel.idea.plugin.settings.Constants;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.configuration.ProxySettings;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class IntellijRemoteModule extends ProjectImpl {

  private static final Log log = Log.getInstance("Remoting");

  /**
   * Kept so getSingleRemoteServer can reach the IntelliJ-specific lookup; the same object is also
   * passed to the superclass.
   */
  private final IntellijIdeModule ideModule;

  public IntellijRemoteModule(FileSystemBasedNavigator fileSystemBasedNavigator, Configuration conf, IntellijIdeModule ideModule) {
    super(fileSystemBasedNavigator, conf, ideModule);
    this.ideModule = ideModule;
  }

  /**
   * Returns null when the module has no facet, the facet is not ready for remoting, or either XML
   * file is missing; only the last case is logged, with each missing path.
   */
  public static IntellijRemoteModule build(Module module) {
    final JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null && facet.isReadyToRemote()) {
      final File rebelXml = RebelXML.getInstance(module).getFile();
      final File remoteXml = RemoteXML.getInstance(module).getFile();
      if (rebelXml.isFile() && remoteXml.isFile()) {
        // Both file sources and the navigator are rooted at the directory holding the module file,
        // while the builder also receives the project base directory.
        final String basePath = module.getModuleFile().getParent().getPath();
        final Source rebelXmlSrc = new FileSource(basePath, rebelXml);
        final Source rebelRemoteXmlSrc = new FileSource(basePath, remoteXml);
        ConfigurationBuilder confBuilder = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc,
                                                                    VfsUtil.virtualToIoFile(module.getModuleFile().getParent()),
                                                                    VfsUtil.virtualToIoFile(module.getProject().getBaseDir()));
        File base = new File(basePath);
        IntellijIdeModule ideModule = new IntellijIdeModule(module);
        IntellijRemoteModule project = new IntellijRemoteModule(new FileSystemBasedNavigator(base),
                                                        confBuilder.build(),
                                                        ideModule);
        project.setName(module.getName());
        return project;
      }
      log.warn("Rebel files missing or plugin looking from wrong location!");
      if (!rebelXml.isFile()) {
        log.warn("\trebel.xml was not found: " + rebelXml.getAbsolutePath());
      }
      if (!remoteXml.isFile()) {
        log.warn("\trebel-remote.xml was not found: " + remoteXml.getAbsolutePath());
      }
    }
    return null;
  }

  public boolean hasLicense() {
    return LicenseStatusProvider.getInstance().hasLicense();
  }

  public Map<String, String> getAdditionalHeaders() {
    Licensing.SDKLicenseInfo info = LicenseStatusProvider.getInstance().getLicenseInfo();
    final Licensing licensing = JRebelIntegration.getInstance().getLicensing();
    // The headers come from the licensing integration, using the current license info and the IDE
    // identifier "intellij".
    return licensing.getAdditionalHeadersForRemotingRequest(info, "intellij");
  }

  public EnvironmentOptions getEnvironmentOptions() {
    return getIdeaEnvironmentOptions();
  }

  public RemoteServerConfiguration getSingleRemoteServer() {
    // With the feature flag on, every call throws. Otherwise the server comes from
    // IntellijIdeModule's own-or-master lookup and may be null.
    if (Constants.FEATURE_FLAG_ENABLED) {
      throw new RuntimeException("this method shouldn't even be used");
    }
    return ideModule.getSingleRemoteServer();
  }

  @NotNull
  private static EnvironmentOptions getIdeaEnvironmentOptions() {
    EnvironmentOptions o = new EnvironmentOptions() {
      // License info and application info are read once, when the options object is created, and
      // reused by every later getProperty call.
      final Licensing.SDKLicenseInfo licenseInfo = LicenseStatusProvider.getInstance().getLicenseInfo();
      final ApplicationInfo info = ApplicationInfo.getInstance();

      // Returns null for a null URL, an excluded host, proxy use switched off, or any exception
      // while reading the proxy settings; the protocol always comes from the target URL.
      public ProxySettings getProxySettings(URL url) {
        if(url != null)
        try {
          HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
          if (hostIsExcluded(url))  return null;
          if (httpConfigurable.USE_HTTP_PROXY) {
            // With authentication on, the stored login and plain-text password are included;
            // otherwise only host and port are.
            if (httpConfigurable.PROXY_AUTHENTICATION) {
              final String plainProxyPassword = httpConfigurable.getPlainProxyPassword();
              final String proxyLogin = httpConfigurable.PROXY_LOGIN;
              return new ProxySettings(url.getProtocol(), httpConfigurable.PROXY_HOST,
                                       httpConfigurable.PROXY_PORT, proxyLogin, plainProxyPassword);
            }
            else {
              return new ProxySettings(url.getProtocol(), httpConfigurable.PROXY_HOST, httpConfigurable.PROXY_PORT);
            }
          }
        }
        catch (Exception e) {
          return null;
        }
        return null;
      }

      private boolean hostIsExcluded(URL url) {
        // Starts empty, so an inaccessible field leads to no exclusions rather than an error.
        String proxyExceptions = "";
        try {
          final Class<? extends HttpConfigurable> httpConfigurableClass = HttpConfigurable.class;
          // The field is found by name through reflection; if it does not exist, the host is
          // treated as not excluded.
          final Field proxyExceptionsField = httpConfigurableClass.getField("PROXY_EXCEPTIONS");
          proxyExceptions = (String)proxyExceptionsField.get(HttpConfigurable.getInstance());
        } catch (NoSuchFieldException ignore) {
          return false;
        } catch (IllegalAccessException ignore) {}
        final String host = url.getHost();
        final String[] excluded = StringUtils.split(proxyExceptions, ',');
        // split returns null only for a null field value, and it drops empty entries produced by
        // repeated commas.
        if (excluded == null) return false;
        for (String exclude : excluded) {
          // Each entry is trimmed, stripped of newlines and turned into a regular expression by
          // escaping dots and turning '*' into '.*'. For example, "*.example.org" becomes
          // ".*\.example\.org", which matches the whole host "api.example.org" but not
          // "example.org".
          final String pattern = exclude.trim().replace(".", "\\.").replace("*", ".*").replace("\n", "");
          if (Pattern.compile(pattern).matcher(host).matches()) {
            return true;
          }
        }
        return false;
      }

      public String getProperty(Property property) {
        // Any property not listed yields null, and so does the config directory when
        // JRebelConfiguration has none. The three license properties are also null when no license
        // info was available.
        switch (property) {
          case PROPERTY_IDE:
            return "intellij";
          case PROPERTY_IDE_PRODUCT:
            return info.getBuild().getProductCode();
          case PROPERTY_IDE_VERSION:
            // Major and minor version are joined by a dot, so 8 and 1 give "8.1".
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
            File configurationDirectory = JRebelConfiguration.getConfigurationDirectory();
            if (configurationDirectory != null) {
              String path = configurationDirectory.getPath();
              return path;
            }
        }
        return null;
      }
    };
    if (o == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null", "com/talnolio/javarebel/idea/plugin/remoting/IntellijRemoteModule", "getIdeaEnvironmentOptions"));
    }
    return o;
  }
}
