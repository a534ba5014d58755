/*
 * Presents an IntelliJ module to the remoting library as a project. make builds it from the
 * module's root directory and its rebel.xml and rebel-remote.xml files. The overrides forward the
 * name, server URLs, licence headers and delete-on-sync flag to IDE-side settings. Hash caches and
 * deployment ids go through IntellijRemoteStateManager, keyed by module and server URL. The module
 * root comes from three lookups tried in order: the content root holding the module file, the
 * module's only content root, then the module file's folder.
 */
package com.talnolio.javarebel.idea.plugin.remoting;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.VfsUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.talnolio.javarebel.idea.plugin.module.IntellijIdeModule;
import com.talnolio.javarebel.idea.plugin.xml.RebelXML;
import com.talnolio.javarebel.idea.plugin.xml.RemoteXML;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.RemoteServerConfiguration;
import com.talnolio.jrebel.remoting.RemoteServerConfigurations;
import com.talnolio.jrebel.remoting.configuration.ProjectImpl;
import com.talnolio.jrebel.remoting.configuration.RemoteIdeStorageHelper;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.io.FileSource;
import com.talnolio.jrebel.remoting.io.FileSystemBasedNavigator;
import com.talnolio.jrebel.remoting.io.Source;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;

public class IntellijRemoteModule extends ProjectImpl {

  private static final Log log = Log.getInstance(IntellijRemoteModule.class);

  private final Module module;
  private final IdeModule ideModule;

  private IntellijRemoteModule(FileNavigator provider,
                               Configuration conf,
                               IdeModule ideModule,
                               Module module) {
    super(provider, conf, ideModule);
    this.module = module;
    this.ideModule = ideModule;
  }

  /**
   * Returns null after logging when the configuration cannot be built, for example when either XML
   * file is missing, so callers must handle null.
   */
  @Nullable
  public static IntellijRemoteModule make(Module module) {
    final File projectRoot = getModuleRoot(module);

    IdeModule ideModule = new IntellijIdeModule(module);
    final Configuration conf;
    try {
      conf = makeConfiguration(module, projectRoot);
    } catch (Exception e) {
      log.error("Failed to generate remote configuration for project " + module, e);
      return null;
    }

    // Files are navigated relative to the same module root that the configuration was built from.
    FileNavigator navigator = new FileSystemBasedNavigator(projectRoot);

    return new IntellijRemoteModule(navigator, conf, ideModule, module);
  }

  private static Configuration makeConfiguration(Module module, File moduleFolder)
  throws IOException {
    File rebelXml = RebelXML.getInstance(module).getFile();
    File rebelRemoteXml = RemoteXML.getInstance(module).getFile();
    log.info("Creating configuration for project dir: {}, rebel.xml: {}, rebel-remote.xml: {}", moduleFolder, rebelXml, rebelRemoteXml);
    // Each path that cannot build a configuration throws IllegalStateException, which make catches
    // before returning null.
    if (moduleFolder != null && rebelXml != null && rebelRemoteXml != null) {
      if (rebelXml.isFile() && rebelRemoteXml.isFile()) {
        Source rebelXmlSrc = new FileSource(moduleFolder, rebelXml);
        Source rebelRemoteXmlSrc = new FileSource(moduleFolder, rebelRemoteXml);
        // The workspace passed to the builder is the project's base directory, alongside the
        // module folder.
        File workspace = VfsUtil.virtualToIoFile(module.getProject().getBaseDir());
        ConfigurationBuilder confBuilder = new ConfigurationBuilder(rebelXmlSrc, rebelRemoteXmlSrc,
            moduleFolder, workspace);
        return confBuilder.build();
      }
      log.warn("Rebel files missing or plugin looking from wrong location!");
      // Each missing file is logged on its own with its absolute path, so both can be reported.
      if(!rebelXml.isFile()) {
        log.warn("rebel.xml was not found: " + rebelXml.getAbsolutePath());
      }
      if (!rebelRemoteXml.isFile()) {
        log.warn("rebel-remote.xml was not found: " + rebelRemoteXml.getAbsolutePath());
      }
      throw new IllegalStateException("Should not have been able to enable remote server support in this state");
    }
    throw new IllegalStateException("Should not have been able to enable remote server support in this state");
  }

  @Override
  public String getName() {
    return module.getName();
  }

  /** The servers that the module's server selection names (the IDE's remote servers or the module's own). */
  @Override
  public URL[] getRemoteUrls() {
    // Servers whose URL is malformed are skipped with a warning, so the array may be shorter than
    // the server list, or empty.
    List<URL> urls = new ArrayList<URL>();
    for (RemoteServerConfiguration server : RemoteServerConfigurations.getInstance().getRemoteServersForModule(ideModule)) {
      try {
        urls.add(server.getUrl().toURL());
      } catch (MalformedURLException e) {
        log.warn("Skipping remote server with invalid URL " + server.getUrl());
      }
    }
    return urls.toArray(new URL[0]);
  }

  @Override
  public Map<String, String> getAdditionalHeaders() {
    // Headers are built from the last licensing info recorded by Watcher and tagged with the
    // "intellij" client name.
    final Licensing.SDKLicenseInfo info = Watcher.getLastLicensingInfo();
    return JRebelLicensing.getInstance().getAdditionalHeadersForRemotingRequest(info, "intellij");
  }

  @Override
  public EnvironmentOptions getEnvironmentOptions() {
    return IntellijEnvironmentOptions.getInstance();
  }

  @Override
  public boolean getDeleteFilesOnSync() {
    // Delete-on-sync is stored as the module's delete-unindexed-files setting.
    return RemoteIdeStorageHelper.isDeleteUnindexedFiles(ideModule);
  }

  @Override
  public void setDeleteFilesOnSync(boolean deleteOnSync) {
    RemoteIdeStorageHelper.setDeleteUnindexedFiles(ideModule, deleteOnSync);
  }

  @Override
  public Map<String, String> getHashCache(URL url) {
    return IntellijRemoteStateManager.getInstance().getHashCache(module, url);
  }

  @Override
  public String getDeploymentId(URL url) {
    return IntellijRemoteStateManager.getInstance().getDeploymentId(module, url);
  }

  @Override
  public void setDeploymentId(String id, URL url) {
    // The state manager takes module, URL, then id, an order different from this method's (id,
    // url).
    IntellijRemoteStateManager.getInstance().setDeploymentId(module, url, id);
  }

  @NotNull
  static File getModuleRoot(Module module) {
    log.trace("Module: {}", module);
    // Try several ways to find the module root, falling back to the module file location
    File moduleRoot = getModuleRootByModuleFile(module);
    if (moduleRoot == null) {
      moduleRoot = getSingleModuleRoot(module);
    }
    if (moduleRoot == null) {
      moduleRoot = getModuleRootFallback(module);
    }
    log.trace("Root: {}", moduleRoot);
    return moduleRoot;
  }

  @Nullable
  private static File getModuleRootByModuleFile(@NotNull final Module module) {
    final VirtualFile moduleFile = module.getModuleFile();
    if (moduleFile == null) {
      return null;
    }
    if (!module.getProject().isInitialized()) {
      // The content root is not looked up before the project is initialized
      log.warn("Unable to find module root before project is initialized: {}", moduleFile);
      return null;
    }
    // This is the content root that contains the module file; it is null when the file lies
    // outside every content root.
    final VirtualFile rootFile = ProjectRootManager.getInstance(module.getProject()).getFileIndex().getContentRootForFile(moduleFile);
    if (rootFile == null) {
      return null;
    }
    log.trace("Found module root by module file");
    return VfsUtil.virtualToIoFile(rootFile);
  }

  @Nullable
  private static File getSingleModuleRoot(@NotNull final Module module) {
    VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
    // Only a single content root is taken as the root. With several, returning null leaves the
    // choice to the fallback, and zero roots also return null, without a log line.
    if (contentRoots.length == 1) {
      VirtualFile rootFile = contentRoots[0];
      if (rootFile != null) {
        log.trace("Found module root by checking module content roots");
        return VfsUtil.virtualToIoFile(rootFile);
      }
    } else if (contentRoots.length != 0) {
      log.info("Not using multiple module roots as single. Module: '{}', roots: '{}'", module, Arrays.toString(contentRoots));
    }
    return null;
  }

  @NotNull
  private static File getModuleRootFallback(@NotNull final Module module) {
    File root = new File(module.getModuleFilePath()).getParentFile(); // The parent of the module file
    // A module file at /work/app/.idea/app.iml has parent .idea, so the root becomes /work/app;
    // for /work/app/app.iml the root is /work/app directly.
    if (".idea".equals(root.getName())) {
      // Module file lies in .idea, move up to its parent
      root = root.getParentFile();
    }
    log.trace("Used fallback to find module root");
    return root;
  }
}
