/*
 * Adapts an Eclipse project to the remoting Project model, keeping per-project settings as
 * workspace persistent properties, which survive restarts, and as session properties, which live
 * only in memory, all keyed by the QualifiedName constants below. getConf builds a Configuration
 * from rebel.xml and rebel-remote.xml found on the classpath and caches it. It rebuilds when
 * either file is newer than the last build, and reports problems as problem markers and console
 * messages. As a project nature, configure and deconfigure add and remove the remoting builder,
 * and static helpers add or remove the nature itself. Most accessors dereference the project
 * field, so setProject must have run with a non-null project first.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.EnvironmentOptions;
import com.talnolio.jrebel.remoting.FileNavigator;
import com.talnolio.jrebel.remoting.Project;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.configuration.builders.ConfigurationBuilder;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.jdt.core.JavaCore;
import org.zeroturnaround.common.Pair;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseFileNavigator;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;
import org.zeroturnaround.eclipse.jrebel.remoting.hostenv.EclipseEnvironmentOptions;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.preferences.EnvironmentUtil;
import org.zeroturnaround.eclipse.util.LicenseStatusProvider;
import org.zeroturnaround.eclipse.util.RemoteDeploymentURLsManager;
import org.zeroturnaround.javarebel.Licensing;

public class RemotingProject extends Project implements IProjectNature, IRemotingProject {
  public static final String NATURE_ID = "org.zeroturnaround.eclipse.remoting.remotingNature";
  public static final String REMOTING_PROBLEM = "org.zeroturnaround.eclipse.remoting.rebelRemotingProblem";

  /**
   * Session property holding the single deployment id used by the URL-less getDeploymentId and
   * setDeploymentId.
   */
  public static final QualifiedName QN_DEPLOYMENT_ID = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentId");
  /**
   * Session property holding a HashMap from URL to deployment id; setProject creates it once, and
   * the URL-keyed deployment id methods read and write it in place.
   */
  public static final QualifiedName QN_DEPLOYMENT_IDS = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentIds");
  /**
   * Persistent property with the selected deployment URLs, space-separated, each ending in '/';
   * getRemoteUrl reads it as one URL, getRemoteUrls as a list.
   */
  public static final QualifiedName QN_DEPLOYMENT_URL = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentUrl");
  /**
   * Persistent property with the full configured URL list in the same format; the selection in
   * QN_DEPLOYMENT_URL can be a subset of it.
   */
  public static final QualifiedName QN_DEPLOYMENT_URL_CONFIGURED = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentUrlConfigured");
  public static final QualifiedName QN_PRIVATE_KEY = new QualifiedName("org.zeroturnaround.eclipse.remoting", "privateKey");
  public static final QualifiedName QN_SYNC_ON_BUILD_ENABLED = new QualifiedName("org.zeroturnaround.eclipse.remoting", "syncOnBuild");
  public static final QualifiedName QN_REMOTING_DISABLED = new QualifiedName("org.zeroturnaround.eclipse.remoting", "remotingDisabled");
  public static final QualifiedName QN_AUTH_USERNAME = new QualifiedName("org.zeroturnaround.eclipse.remoting", "authUsername");
  public static final QualifiedName QN_AUTH_PASSWORD = new QualifiedName("org.zeroturnaround.eclipse.remoting", "authPassword");
  /**
   * Stored as "false" or absent, so a missing property means deleting is on.
   */
  public static final QualifiedName QN_DELETE_MISSING_FILES_ON_SYNC = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deleteMissingFilesOnSync");
  /**
   * Session property mapping each URL to its own file-hash map, filled lazily by
   * getHashCache(URL).
   */
  public static final QualifiedName QN_HASHCACHES = new QualifiedName("org.zeroturnaround.eclipse.remoting", "fileHashCaches");

  private IProject project;
  /**
   * Cached result of the last successful build in getConf; set to null to force the next getConf
   * to rebuild.
   */
  private Configuration conf;
  /**
   * Wall-clock millis taken when the last rebuild started; getConf compares the two XML files'
   * local timestamps against it to detect edits.
   */
  private long confTimestamp = 0l;

  private static final RebelLog log = RebelLog.getInstance(RemotingProject.class);
  /**
   * Passed to the generator when setPublicKey rewrites rebel-remote.xml; stays null until
   * setRemotingGeneratorListener is called.
   */
  private IRebelRemotingProvider.SaveListener remotingGeneratorListener;

  /**
   * Eclipse creates natures through a no-argument constructor and then calls setProject, so the
   * project stays null until that call.
   */
  public RemotingProject() {
    this(null);
  }

  public RemotingProject(IProject project) {
    setProject(project);
  }

  public String getName() {
    return project == null ? "(unnamed)" : project.getName();
  }

  /**
   * Treats the whole selection property as a single URL; returns null when there is no project,
   * the property is unset, it cannot be read, or it does not parse.
   */
  public URL getRemoteUrl() {
    if (project == null)
      return null;
    try {
      String remoteUrl = project.getPersistentProperty(QN_DEPLOYMENT_URL);
      if (remoteUrl == null)
        return null;

      return new URL(remoteUrl);
    }
    catch (CoreException e) {
      RebelLog.log(e);
    }
    catch (MalformedURLException e) {
      RebelLog.log(e);
    }

    return null;
  }

  @Override
  public URL[] getRemoteUrls() {
    if (project == null)
      return null;
    try {
      String remoteUrlsString = project.getPersistentProperty(QN_DEPLOYMENT_URL);
      if (remoteUrlsString == null) {
        return null;
      }
      String[] urlsAsStringArray = remoteUrlsString.split(" +");
      // The HashSet removes duplicate URLs and does not keep stored order; any one malformed entry
      // makes the whole method return null through the catch below.
      Set<URL> set = new HashSet<URL>();
      for (String urlString : urlsAsStringArray) {
        set.add(new URL(urlString));
      }
      return set.toArray(new URL[0]);
    }
    catch (CoreException e) {
      RebelLog.log(e);
    }
    catch (MalformedURLException e) {
      RebelLog.log(e);
    }
    return null;
  }

    /**
     * Same parsing as getRemoteUrls, but over the full configured list rather than the current
     * selection.
     */
    public URL[] getConfiguredRemoteUrls() {
      if (project == null)
        return null;
      try {
        String remoteUrlsString = project.getPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED);
        if (remoteUrlsString == null) {
          return null;
        }
        String[] urlsAsStringArray = remoteUrlsString.split(" +");
        Set<URL> set = new HashSet<URL>();
        for (String urlString : urlsAsStringArray) {
          set.add(new URL(urlString));
        }
        return set.toArray(new URL[0]);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
      catch (MalformedURLException e) {
        RebelLog.log(e);
      }
      return null;
    }

    /**
     * Returns the raw space-separated configured list without parsing, so malformed entries pass
     * through unchanged; a read failure yields null.
     */
    public String getRemoteUrlsExternalForm() {
      if (project == null)
        return null;
      try {
        return project.getPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED);
      }
      catch (CoreException e) {
        return null;
      }
    }
    
    public void setRemoteUrl(URL remoteUrl) {
      if (project == null)
        return;
      try {
        if (remoteUrl != null) {
          String url = remoteUrl.toExternalForm();
          if (!url.endsWith("/"))
            url = url + "/";
          project.setPersistentProperty(QN_DEPLOYMENT_URL, url);
        } else
          project.setPersistentProperty(QN_DEPLOYMENT_URL, null);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    /**
     * Writes the same string to both the selection and the configured list, so after this call
     * every configured URL is also selected; a null array clears both.
     */
    public void setRemoteUrls(URL[] urls) {
      if (project == null)
        return;
      try {
        if (urls != null) {
          StringBuffer sb = new StringBuffer();
          for (URL url : urls) {
            String urlString = url.toExternalForm();
            if (!urlString.endsWith("/"))
              urlString = urlString + "/";
            // Each URL is followed by a space, so the stored string ends in a space that the split
            // on read discards.
            sb.append(urlString).append(' ');
          }
          project.setPersistentProperty(QN_DEPLOYMENT_URL, sb.toString());
          project.setPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED, sb.toString());
        }
        else {
          project.setPersistentProperty(QN_DEPLOYMENT_URL, null);
          project.setPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED, null);
        }
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    /**
     * Changes only the selection and leaves the configured list alone, so a subset of configured
     * URLs can be chosen.
     */
    public void setRemoteUrlsSelection(URL[] urls) {
      if (project == null)
        return;
      try {
        if (urls != null) {
          StringBuffer sb = new StringBuffer();
          for (URL url : urls) {
            String urlString = url.toExternalForm();
            if (!urlString.endsWith("/"))
              urlString = urlString + "/";
            sb.append(urlString).append(' ');
          }
          project.setPersistentProperty(QN_DEPLOYMENT_URL, sb.toString());
        }
        else 
          project.setPersistentProperty(QN_DEPLOYMENT_URL, null);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }
    
    public EnvironmentOptions getEnvironmentOptions() {
      return EclipseEnvironmentOptions.getInstance();
    }

    /**
     * Can be null if rebel.xml or rebel-remote.xml is missing or the configuration could not be built.
     */
    public Configuration getConf() {
      // A rebuild is needed when nothing is cached yet or when either XML file was modified after
      // the last rebuild started.
      boolean rebuild = false;
      if (conf == null) {
        log.debug("Conf is NULL, must do rebuild");
        rebuild = true;
      } else {
        // With a cached conf, a file that has gone missing throws an unchecked exception here
        // instead of producing a marker; the marker path below runs only when conf is null.
        IFile rebelXml = ProjectHelper.findClasspathFile(project, "rebel.xml", false);
        if (rebelXml == null)
          throw new RuntimeException("Missing rebel.xml for project " + project.getName());

        IFile rebelRemoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
        if (rebelRemoteXml == null)
          throw new RuntimeException("Missing rebel-remote.xml for project " + project.getName());

        // Example: a rebuild starting at confTimestamp 1000 followed by a save of rebel-remote.xml
        // stamped 1500 makes 1500 > 1000, so the next call rebuilds.
        if (rebelXml.getLocalTimeStamp() > confTimestamp || rebelRemoteXml.getLocalTimeStamp() > confTimestamp) {
          log.debug("timestamps changed, should rebuild");
          rebuild = true;
        }
      }
      if (rebuild) {
        try {
          // Clears old remoting markers across the whole project before the rebuild adds new ones,
          // so stale errors do not pile up.
          project.deleteMarkers(REMOTING_PROBLEM, false, IResource.DEPTH_INFINITE);
        }
        catch (CoreException e) {}
        // The timestamp is taken before the build, so a file edited while the build runs still
        // counts as newer next time; a failed build also advances it, so no retry happens until a
        // file changes again.
        confTimestamp = System.currentTimeMillis();

        IFile rebelXml = ProjectHelper.findClasspathFile(project, "rebel.xml", false);
        IFile rebelRemoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
        if (rebelXml == null) {
          try {
            addError(project, "Missing rebel.xml", 0);
          }
          catch (CoreException e) {
            RebelLog.log(e);
          }
          String message = "Searched from " + ProjectHelper.findClasspathFileFolders(project, "rebel.xml", false);
          RebelLog.getInstance(RemotingProject.class).info(message);
          RemotingConsole.error(message);
          // Returns null here without clearing conf; in this branch conf is always null, since a
          // cached conf with a missing file would already have thrown above.
          return null;
        }
        else if (rebelRemoteXml == null) {
          try {
            addError(project, "Missing rebel-remote.xml", 0);
          }
          catch (CoreException e) {
            RebelLog.log(e);
          }
          String message = "Searched from " + ProjectHelper.findClasspathFileFolders(project, "rebel-remote.xml", true);
          RebelLog.getInstance(RemotingProject.class).info(message);
          RemotingConsole.error(message);
          return null;
        }

        try {
          ConfigurationBuilder configurationBuilder = new ConfigurationBuilder(
            new EclipseSource(rebelXml),
            new EclipseSource(rebelRemoteXml),
            project.getLocation().toFile(),
            EnvironmentUtil.getWorkspaceLocationAsFile());
          configurationBuilder.setLogger(new RemotingLogger());
          // If build throws ConfigurationError, conf keeps its previous value, so the method
          // returns the cached configuration when one exists, or null otherwise.
          conf = configurationBuilder.build();
        }
        catch (ConfigurationError e) {
          try {
            addError(project, e.getMessage(), 0);
          }
          catch (CoreException e1) {}
        }
      }
      return conf;
    }

    /**
     * Writes the message to the remoting console and attaches an error marker to the resource; a
     * line number of 0 or less is left off the marker.
     */
    private static void addError(IResource resource, String msg, int lineNumber) throws CoreException {
      RemotingConsole.error(msg);
      IMarker marker = resource.createMarker(REMOTING_PROBLEM);
      marker.setAttribute(IMarker.MESSAGE, msg);
      marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
      if (lineNumber > 0) marker.setAttribute(IMarker.LINE_NUMBER, lineNumber);
    }

    public void setConf(Configuration conf) {
      this.conf = conf;
    }

    public IProject getProject() {
      return project;
    }

    /**
     * The deployment-id map is created only when absent, so reassigning the project within a
     * session keeps ids already recorded.
     */
    public void setProject(IProject project) {
      this.project = project;
      if (project != null) {
        try {
          // only change if not exists (instead of map reset)
          if (project.getSessionProperty(QN_DEPLOYMENT_IDS) == null) {
            project.setSessionProperty(QN_DEPLOYMENT_IDS, new HashMap<URL, String>());
          }
        }
        catch (CoreException ex) {
          ex.printStackTrace();
        }

        try {
          String urls = project.getPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED);
          if (urls == null) {
            // no configured urls (yet)
            project.setPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED, project.getPersistentProperty(QN_DEPLOYMENT_URL)); //original selection
          }
        }
        catch (CoreException ex) {}

        try {
          String urls = project.getPersistentProperty(QN_DEPLOYMENT_URL_CONFIGURED);
          if (urls != null) {
            RemoteDeploymentURLsManager um = RemoteDeploymentURLsManager.getInstance();
            // Each configured URL is registered with the shared URL manager under itself as the
            // name if not already known, and commit runs once after the loop.
            for (String url : urls.split(" +")) {
              um.addDeploymentURLIfMissing(url, url);
            }
            um.commit();
          }
        }
        catch (CoreException ex) {}
      }
    }


    public String getSessionId() {
      return EclipseRemotingClient.sessionId;
    }

    /**
     * Returns an empty string, never null, when the property is unset, is not a String, or cannot
     * be read.
     */
    public String getDeploymentId() {
      try {
        Object prop = project.getSessionProperty(QN_DEPLOYMENT_ID);
        if (!(prop instanceof String))
          return "";
        else
          return (String) prop;
      }
      catch (CoreException e) {
        return "";
      }
    }

    @Override
    public String getDeploymentId(URL url) {
      try {
        // Reads the map that setProject put in place; a URL with no recorded id gives null from
        // the map.
        HashMap<URL, String> map = (HashMap<URL, String>) project.getSessionProperty(QN_DEPLOYMENT_IDS);
        return map.get(url);
      }
      catch (CoreException e) {
        e.printStackTrace();
      }
      // Reached only when reading the session property fails, falling back to the superclass
      // lookup.
      return super.getDeploymentId(url);
    }

    public void setDeploymentId(String id) {
      try {
        project.setSessionProperty(QN_DEPLOYMENT_ID, id);
      }
      catch (CoreException e) {}
    }

    @Override
    public void setDeploymentId(String id, URL url) {
      try {
        // The map is changed in place, so the session property needs no re-set; the superclass is
        // also told in every case, even after a read failure.
        HashMap<URL, String> map = (HashMap<URL, String>) project.getSessionProperty(QN_DEPLOYMENT_IDS);
        map.put(url, id);
      }
      catch (CoreException e) {
        e.printStackTrace();
      }
      super.setDeploymentId(id, url);
    }

    public boolean getDeleteFilesOnSync() {
      try {
        // Any value other than "false", including an unset property, counts as enabled; a read
        // failure also yields true.
        return !"false".equals(project.getPersistentProperty(QN_DELETE_MISSING_FILES_ON_SYNC));
      }
      catch (CoreException e) {
        RebelLog.log(e);
        return true;
      }
    }

    public void setDeleteFilesOnSync(boolean delete) {
      try {
        // Storing null for true keeps the default unset, matching the read rule in
        // getDeleteFilesOnSync.
        project.setPersistentProperty(QN_DELETE_MISSING_FILES_ON_SYNC, delete ? null : "false");
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    public Map<String, String> getHashCache() {
      return FileHashCache.getProjectCache(project);
    }

    @Override
    public Map<String, String> getHashCache(URL url) {
      try {
        // The outer map is created and stored on first use; later calls get the same instance, so
        // changes made by callers persist for the session.
        Object o = project.getSessionProperty(QN_HASHCACHES);
        Map<URL, Map<String, String>> hashCaches;
        if (o == null) {
          hashCaches = new HashMap<URL, Map<String, String>>();
          project.setSessionProperty(QN_HASHCACHES, hashCaches);
        } else {
          hashCaches = (Map<URL, Map<String, String>>)o;
        }

        // Gives each URL its own empty hash map on first request, so caches for different servers
        // never mix.
        if (!hashCaches.containsKey(url)) {
          hashCaches.put(url, new HashMap<String, String>());
        }
        return hashCaches.get(url);

      }
      catch (CoreException e) {
        // Falls back to the superclass cache only when the session property cannot be read or
        // written.
        return super.getHashCache(url);
      }
    }

    public Logger getLogger() {
      return new RemotingLogger();
    }
    
    public FileNavigator getFileProvider() {
      return new EclipseFileNavigator(project);
    }

    /**
     * The key is stored as a hex string and turned back into bytes here; unset or unreadable
     * yields null.
     */
    public byte[] getPrivateKey() {
      try {
        String privateKeyHex = project.getPersistentProperty(QN_PRIVATE_KEY);
        if (privateKeyHex == null)
          return null;
        return IoUtil.fromHex(privateKeyHex);
      }
      catch (CoreException e) {
        RebelLog.log(e);
        return null;
      }
    }

    /**
     * Null clears the property; otherwise the bytes are stored hex-encoded, the same format
     * getPrivateKey reads.
     */
    public void setPrivateKey(byte[] privateKey) {
      try {
        if (privateKey == null)
          project.setPersistentProperty(QN_PRIVATE_KEY, null);
        else
          project.setPersistentProperty(QN_PRIVATE_KEY, IoUtil.toHex(privateKey));
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    /**
     * Returns null both when unset and when reading fails, so callers cannot tell these cases
     * apart.
     */
    public String getPassword() {
      try {
        return project.getPersistentProperty(QN_AUTH_PASSWORD);
      }
      catch (Exception e) {
        RebelLog.log(e);
      }
      return null;
    }

    public void setPassword(String password) {
      try {
        project.setPersistentProperty(QN_AUTH_PASSWORD, password);
      }
      catch (Exception e) {
        RebelLog.log(e);
      }
    }

    public String getUsername() {
      try {
        return project.getPersistentProperty(QN_AUTH_USERNAME);
      }
      catch (Exception e) {
        RebelLog.log(e);
      }
      return null;
    }

    public void setUsername(String username) {
      try {
        project.setPersistentProperty(QN_AUTH_USERNAME, username);
      }
      catch (Exception e) {
        RebelLog.log(e);
      }
    }

    public boolean isRemotingDisabled() {
      try {
        // Only the exact string "true" counts as disabled; unset or unreadable means enabled.
        return "true".equals(project.getPersistentProperty(QN_REMOTING_DISABLED));
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
      return false;
    }

    public void setRemotingDisabled(boolean value) {
      try {
        // False is stored as null, so the property is present only while remoting is disabled.
        project.setPersistentProperty(QN_REMOTING_DISABLED, value ? "true" : null);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    public boolean isSyncOnBuildEnabled() {
      try {
        // Only the exact string "true" enables sync on build; the setter below stores false as
        // null.
        return "true".equals(project.getPersistentProperty(QN_SYNC_ON_BUILD_ENABLED));
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
      return false;
    }

    public void setSyncOnBuildEnabled(boolean value) {
      try {
        project.setPersistentProperty(QN_SYNC_ON_BUILD_ENABLED, value ? "true" : null);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    /**
     * Adds the remoting builder to the end of the build spec unless a command with that builder
     * name is already present, so repeated calls do not add duplicates.
     */
    public void configure() throws CoreException {
      IProjectDescription desc = project.getDescription();
      ICommand[] commands = desc.getBuildSpec();
      for (int i = 0; i < commands.length; ++i) {
        if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.remoting.remotingBuilder"))
          return;
      }

      ICommand[] newCommands = new ICommand[commands.length + 1];
      System.arraycopy(commands, 0, newCommands, 0, commands.length);
      ICommand command = desc.newCommand();
      command.setBuilderName("org.zeroturnaround.eclipse.remoting.remotingBuilder");
      newCommands[newCommands.length - 1] = command;
      desc.setBuildSpec(newCommands);
      project.setDescription(desc, null);
    }

    /**
     * Removes only the first command with the remoting builder name and returns; if none is found
     * the description is not rewritten.
     */
    public void deconfigure() throws CoreException {
      IProjectDescription description = getProject().getDescription();
      ICommand[] commands = description.getBuildSpec();
      for (int i = 0; i < commands.length; ++i) {
        if (commands[i].getBuilderName().equals("org.zeroturnaround.eclipse.remoting.remotingBuilder")) {
          ICommand[] newCommands = new ICommand[commands.length - 1];
          System.arraycopy(commands, 0, newCommands, 0, i);
          System.arraycopy(commands, i + 1, newCommands, i, commands.length - i - 1);
          description.setBuildSpec(newCommands);
          project.setDescription(description, null);
          return;
        }
      }
    }

    /**
     * Appends NATURE_ID to the project's nature ids unless it is already there; failures are
     * logged, not thrown.
     */
    public static void addNatureTo(IProject project, IProgressMonitor monitor) {
      try {
        // Add the nature
        IProjectDescription description = project.getDescription();
        String[] natures = description.getNatureIds();
        for (String nature : natures) {
          if (nature.equals(NATURE_ID)) {
            return;
          }
        }
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy(natures, 0, newNatures, 0, natures.length);
        newNatures[natures.length] = NATURE_ID;
        description.setNatureIds(newNatures);
        project.setDescription(description, monitor);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    public static void removeNatureFrom(IProject project, IProgressMonitor monitor) {
      try {
        // Remove the nature
        IProjectDescription description = project.getDescription();
        List<String> natures = new ArrayList<String>();
        natures.addAll(Arrays.asList(description.getNatureIds()));
        // Removes every occurrence of NATURE_ID, then writes the description back even if nothing
        // was removed.
        for (Iterator<String> iter = natures.iterator(); iter.hasNext(); ) {
          String nature = iter.next();
          if (nature.equals(NATURE_ID)) {
            iter.remove();
          }
        }
        String[] newNatures = natures.toArray(new String[natures.size()]);
        description.setNatureIds(newNatures);
        project.setDescription(description, monitor);
      }
      catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    /**
     * Goes through getConf, so it may trigger a rebuild; yields null when no configuration can be
     * built.
     */
    public byte[] getPublicKey() {
      Configuration currentConf = getConf();
      return currentConf != null ? currentConf.getPublicKey() : null;
    }
    
    /**
     * Returns this so the listener can be set in the same expression that creates or looks up the
     * project.
     */
    public RemotingProject setRemotingGeneratorListener(IRebelRemotingProvider.SaveListener remotingGeneratorListener) {
      this.remotingGeneratorListener = remotingGeneratorListener;
      return this;
    }

    /**
     * Updates the in-memory configuration first, then writes the key into rebel-remote.xml so it
     * survives a rebuild; without the file only the cached conf changes.
     */
    public void setPublicKey(byte[] publicKey) {
      Configuration currentConf = getConf();
      if (currentConf != null)
        currentConf.setPublicKey(publicKey);
      IFile rebelRemoteXml = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
      if (rebelRemoteXml == null) {
        log.debug("Couldn't find rebel-remote.xml");
        return;
      }
      try {
        RemotingXmlGenerator generator = new RemotingXmlGenerator(project, JavaCore.create(project));
        RebelRemoteEditor editor = new RebelRemoteEditor(new EclipseSource(rebelRemoteXml));
        editor.setPublicKey(publicKey);
        byte[] bytes = editor.generateXml();
        // Saving gives the file a new timestamp that can be later than confTimestamp, so a later
        // getConf may rebuild from the rewritten XML.
        generator.saveRebelRemoteXml(bytes, rebelRemoteXml, null, remotingGeneratorListener);
      } catch (IOException e) {
        RebelLog.log(e);
      } catch (CoreException e) {
        RebelLog.log(e);
      }
    }

    /**
     * Returns both keys as hex strings, with null for a key that is absent; the public key comes
     * from the configuration, the private key from the project property.
     */
    public Pair<String, String> getKeyPair() {
      String privateKey;
      {
        byte[] privKey = getPrivateKey();
        privateKey = privKey != null ? IoUtil.toHex(privKey) : null;
      }
      String publicKey;
      {
        byte[] pubKey = getPublicKey();
        publicKey = pubKey != null ? IoUtil.toHex(pubKey) : null;
      }
      return Pair.of(privateKey, publicKey);
    }

    /**
     * Hex strings are decoded back to bytes, and null clears a key; the public key step also
     * rewrites rebel-remote.xml through setPublicKey.
     */
    public void setKeyPair(String privateKey, String publicKey) {
      setPrivateKey(privateKey != null ? IoUtil.fromHex(privateKey) : null);
      setPublicKey(publicKey != null ? IoUtil.fromHex(publicKey) : null);
    }

    public boolean hasLicense() {
      return LicenseStatusProvider.getInstance().hasLicense();
    }

    /**
     * Builds extra request headers from the latest license info, passing the fixed client name
     * "Eclipse".
     */
    public synchronized Map<String, String> getAdditionalHeaders() {
      Licensing.SDKLicenseInfo info = LicenseStatusProvider.getInstance().getLatestLicenseInfo();
      return JRebel.getLicensing().getAdditionalHeadersForRemotingRequest(info, "Eclipse");
    }
  }
