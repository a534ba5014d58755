/*
 * Builds a remoting Project for an IntelliJ module from the module's facet settings and its
 * rebel.xml and rebel-remote.xml files. It returns null when the facet is absent or not ready for
 * remoting, when the remote URL cannot be parsed, or when either file is missing. The project it
 * returns answers license questions through the shared LicenseStatusProvider.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.vfs.VfsUtil;
import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.javarebel.idea.plugin.facet.JRebelFacet;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.zeroturnaround.javarebel.Licensing;

public class IDEAProjectBuilder {
  /**
   * Exceptions thrown while building the configuration or the project reach the caller. Only URL
   * problems and missing files turn into a null result.
   */
  public static Project build(Module module, Logger log) throws Exception {
    JRebelFacet facet = JRebelFacet.getInstance(module);
    if (facet != null && facet.isReadyToRemote()) {
      try {
        // Parsed only to validate it. A malformed URL returns null, and so does a null proxy or
        // null URL, which surfaces here as a NullPointerException. Either way no file is read.
        new URL(facet.getConfigurationProxy().getUrl());
      } catch (MalformedURLException e) {
        return null;
      } catch (NullPointerException e) {
        return null;
      }
      File rebelXml = RebelXML.getInstance(module).getFile();
      File remoteXml = RemoteXML.getInstance(module).getFile();
      if (rebelXml.isFile() && remoteXml.isFile()) {
        // Both sources resolve against the directory that holds the module file.
        final String basePath = module.getModuleFile().getParent().getPath();
        final Source rebelXmlSrc = new FileSource(basePath, rebelXml);
        final Source rebelRemoteXmlSrc = new FileSource(basePath, remoteXml);
        // The builder also receives the module directory and the project base directory, converted
        // to IO files.
        ConfigurationBuilder confBuilder = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc, VfsUtil.virtualToIoFile(module.getModuleFile().getParent()), VfsUtil.virtualToIoFile(module.getProject().getBaseDir()));
        confBuilder.setLogger(log);
        File base = new File(basePath);
        final ProjectImpl project = new ProjectImpl(new FileSystemBasedNavigator(base, log), confBuilder.build(), log) {
          // Evaluated on every call through the singleton. It re-queries when its cache is empty
          // or is two minutes old.
          @Override public boolean hasLicense() {
            return LicenseStatusProvider.getInstance().hasLicense();
          }

          @Override public Map<String, String> getAdditionalHeaders() {
            Licensing.SDKLicenseInfo info = LicenseStatusProvider.getInstance().getLicenseInfo();
            // Request headers are derived from the current license info, using the client
            // identifier "intellij".
            return JRebelIntegration.getInstance().getLicensing().getAdditionalHeadersForRemotingRequest(info, "intellij");
          }
        };
        project.setName(module.getName());
        project.setRemoteUrl(new URL(facet.getConfigurationProxy().getUrl()));
        // A private key is attached only when the facet configuration is marked secure.
        if (facet.getConfigurationProxy().isSecure()) {
          project.setPrivateKey(facet.getPrivateKey());
        }
        return project;
      } else {
        // Logs one general warning, then a separate line for each missing file, so both can be
        // reported.
        log.warn("Rebel files missing or plugin looking from wrong location!");
        if (!rebelXml.isFile()) {
          log.warn("\trebel.xml was not found: " + rebelXml.getAbsolutePath());
        }
        if (!remoteXml.isFile()) {
          log.warn("\trebel-remote.xml was not found: " + remoteXml.getAbsolutePath());
        }
        return null;
      }
    }
    return null;
  }
}
