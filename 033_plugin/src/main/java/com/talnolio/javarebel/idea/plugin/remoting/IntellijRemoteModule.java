/*
 * Adapts an IDE module with a JRebel facet to the remoting library's project model. build()
 * creates an instance only when the facet is ready for remoting and both rebel.xml and
 * rebel-remote.xml exist. It turns those files into a Configuration rooted at the directory
 * holding the module file. Each instance reports the license state and request headers from
 * LicenseStatusProvider, and supplies environment options with the proxy taken from the IDE's HTTP
 * settings plus IDE and license properties. The delete-on-sync flag comes from the facet
 * configuration.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.application.ApplicationInfo;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.util.net.HttpConfigurable;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacetConfiguration;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.remoting.licensing.LicenseStatusProvider;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.ide.common.IdeStorage;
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
import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijRemoteModule extends ProjectImpl {

  private static final Log log = Log.getInstance(IntellijRemoteModule.class);
  /**
   * Read on every delete-on-sync query, so edits to the facet configuration apply without
   * rebuilding this object.
   */
  private final JRebelFacet facet;


  /**
   * Instances come only from build(), which checks the facet and both files first.
   */
  private IntellijRemoteModule(FileSystemBasedNavigator fileSystemBasedNavigator, Configuration conf, IntellijIdeModule ideModule, @NotNull JRebelFacet facet) {
    super(fileSystemBasedNavigator, conf, ideModule);
    this.facet = facet;
  }

  /**
   * Returns null for a missing facet, a facet not ready for remoting, or a missing file; callers
   * must handle null.
   */
  public static IntellijRemoteModule build(Module module)
  {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet == null || !facet.isReadyToRemote())
    {
      return null;
    }

    File rebelXml = RebelXML.getInstance(module).getFile();
    File remoteXml = RemoteXML.getInstance(module).getFile();

    // Both paths must be regular files; a directory at either path counts as missing, and each
    // missing one is logged with its absolute path.
    if (rebelXml.isFile() && remoteXml.isFile()) {
      // The module file's directory is the base for both file sources and the root of the
      // navigator.
      String basePath = module.getModuleFile().getParent().getPath();

      Source rebelXmlSrc = new FileSource(basePath, rebelXml);
      Source rebelRemoteXmlSrc = new FileSource(basePath, remoteXml);

      ConfigurationBuilder confBuilder = new ConfigurationBuilder(
          rebelXmlSrc,
          rebelRemoteXmlSrc,
          VfsUtil.virtualToIoFile(module.getModuleFile().getParent()),
          VfsUtil.virtualToIoFile(module.getProject().getBaseDir())
      );
      File base = new File(basePath);

      IntellijIdeModule ideModule = new IntellijIdeModule(module);
      IntellijRemoteModule project = new IntellijRemoteModule(new FileSystemBasedNavigator(base), confBuilder.build(), ideModule, facet);
      project.setName(module.getName());
      return project;
    }
    else
    {
      log.warn("Rebel files missing or plugin looking from wrong location!");
      if (!rebelXml.isFile())
      {
        log.warn("\trebel.xml was not found: " + rebelXml.getAbsolutePath());
      }
      if (!remoteXml.isFile())
      {
        log.warn("\trebel-remote.xml was not found: " + remoteXml.getAbsolutePath());
      }
      return null;
    }
  }

  @Override
  public boolean hasLicense() {
    return LicenseStatusProvider.getInstance().hasLicense();
  }

  @Override
  public Map<String,String> getAdditionalHeaders() {
    Licensing.SDKLicenseInfo info = LicenseStatusProvider.getInstance().getLicenseInfo();
    // Computed on each call from the current license info, with "intellij" as the IDE id.
    return JRebelIntegration.getInstance().getLicensing().getAdditionalHeadersForRemotingRequest(info, "intellij");
  }

  @Override
  public EnvironmentOptions getEnvironmentOptions() {
    // Returns a new object on each call. License info and ApplicationInfo are captured when the
    // object is created, so a later license change shows only in a newly fetched object.
    return getIdeaEnvironmentOptions();
  }

  @NotNull
  private static EnvironmentOptions getIdeaEnvironmentOptions() {
    EnvironmentOptions o = new EnvironmentOptions() {

      final Licensing.SDKLicenseInfo licenseInfo = LicenseStatusProvider.getInstance().getLicenseInfo();
      final ApplicationInfo info = ApplicationInfo.getInstance();

      @Override
      public ProxySettings getProxySettings(URL url) {

        if (url == null) {
          return null;
        }

        try {
          HttpConfigurable httpConfigurable = HttpConfigurable.getInstance();
          if (hostIsExcluded(url)) {
            return null;
          } else {
            if (!httpConfigurable.USE_HTTP_PROXY) {
              return null;
            } else if (httpConfigurable.PROXY_AUTHENTICATION) {
              String plainProxyPassword = httpConfigurable.getPlainProxyPassword();
              String proxyLogin = httpConfigurable.PROXY_LOGIN;
              return new ProxySettings(url.getProtocol(),httpConfigurable.PROXY_HOST,httpConfigurable.PROXY_PORT,proxyLogin,plainProxyPassword);
            } else {
              return new ProxySettings(url.getProtocol(),httpConfigurable.PROXY_HOST,httpConfigurable.PROXY_PORT);
            }
          }
        } catch (Exception e) {
          return null;
        }
      }

      // The field is read by reflection, so an IDE without it counts as having no exclusions. An
      // access failure leaves the empty string, which splits into no entries, and a null field
      // value makes split return null.
      private boolean hostIsExcluded(URL url) {
        String proxyExceptions = "";
        try {
            Class<?> httpConfigurableClass = HttpConfigurable.class;
            Field proxyExceptionsField = httpConfigurableClass.getField("PROXY_EXCEPTIONS");
            proxyExceptions = (String)proxyExceptionsField.get(HttpConfigurable.getInstance());
        } catch (NoSuchFieldException e) {
            // the field may be absent
            return false;
        } catch (IllegalAccessException ignore) {

        }

        String host = url.getHost();
        String[] excluded = StringUtils.split(proxyExceptions, ',');
        if (excluded == null) {
          return false;
        }

        for (String exclude : excluded) {
          // Turns each entry into a regex matched against the whole host: dots are literal and *
          // matches any run. For example, "*.local" becomes ".*\.local", which matches "db.local"
          // but not "local".
          String pattern = exclude.trim().replace(".", "\\.").replace("*", ".*").replace("\n", "");

          if (Pattern.compile(pattern).matcher(host).matches()) {
            return true;
          }
        }

        return false;
      }

      @Override
      public String getProperty(Property property) {
        // Unknown properties give null, and so do the three license properties when no license
        // info was available.
        switch (property) {
          case PROPERTY_IDE :
            return "intellij";
          case PROPERTY_IDE_PRODUCT :
            return info.getBuild().getProductCode();
          case PROPERTY_IDE_VERSION :
             // For example, major "12" and minor "3" give "12.3".
             return info.getMajorVersion() + "." + info.getMinorVersion();
          case PROPERTY_IDE_PLUGIN_VERSION :
            return JRebelIdeaPlugin.getVersion();
          case PROPERTY_LICENSE_GUID :
            return licenseInfo != null ? licenseInfo.getGuid() : null;
          case PROPERTY_LICENSE_SOURCE :
            return licenseInfo != null ? licenseInfo.getSourceAsString() : null;
          case PROPERTY_LICENSE_TYPE :
            return licenseInfo != null ? licenseInfo.getTypeAsString() : null;
          case PROPERTY_REBEL_CONFIG_DIR :
            final File configurationDirectory = JRebelConfiguration.getConfigurationDirectory();
            if (configurationDirectory != null) {
              return configurationDirectory.getPath();
            } else {
              return null;
            }

          case PROPERTY_SYNC_AUTOMATICALLY :
            return IdeStorage.getInstanceStorage().getString("com.talnolio.jrebel.intellij.remoting.syncOnBuildToRemoteServers");
          default:
          // ignore unknown
        }
        return null;
      }
    };
    return o;
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    return ((JRebelFacetConfiguration) facet.getConfiguration()).isDeleteUnindexed();
  }

  @Override
  public boolean getDeleteFilesOnSync(RemoteServerConfiguration serverConfiguration) {
    return getDeleteFilesOnSync();
  }
}
