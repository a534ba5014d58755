/*
 * Connects Eclipse projects to remote reloading by storing remote URLs through RemotingProject,
 * keeping a rebel-remote.xml on the project classpath, and adding or removing the remoting nature.
 * The URL setters check protocols first, then store the URLs, write the XML through
 * RemotingXmlGenerator and finish in updateRemotingEnablement(true); a null URL or URL list goes
 * straight to the disable path. Disabling clears the stored key and URL, deletes problem markers
 * and the XML, and removes the nature. The one listener field is passed to every XML save and to
 * each project adapter, so it must be set before those calls to be notified. The class also
 * creates and checks hex-encoded RSA key pairs.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.IoUtil;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IObjectActionDelegate;
import org.zeroturnaround.common.Pair;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.RemotingXmlGenerator;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.SyncNowAction;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ToggleNatureAction;
import org.zeroturnaround.eclipse.jrebel.remoting.files.EclipseSource;
import org.zeroturnaround.eclipse.jrebel.remoting.notifications.RemotingUrlNeededNotification;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.IRemotingProject;
import org.zeroturnaround.eclipse.nature.InvalidURLException;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.util.NetworkUtil;

public class RebelRemotingProvider implements IRebelRemotingProvider {

  public static final String REBEL_REMOTE_XML = "rebel-remote.xml";
  
  private static final List<String> VALID_PROTOCOLS = Arrays.asList("http", "https");
  /**
   * Stays null until setRemotingGenerationListener or setSaveListener is called, and a null
   * listener is still passed on to saveRebelRemoteXml.
   */
  private IRebelRemotingProvider.SaveListener remotingGenerationListener;

  /**
   * Any exception while reading the project settings gives null rather than an error, so callers
   * must check for null; the two URL-array getters below behave the same way.
   */
  public URL getRemoteUrl(IProject project) {
    try {
      return new RemotingProject(project).getRemoteUrl();
    } catch (Exception e) {
      return null;
    }
  }

  public URL[] getRemoteUrls(IProject project){
	  try{
		  return new RemotingProject(project).getRemoteUrls();
	  }catch(Exception e){
		  return null;
	  }
  }
  
  
  public URL[] getConfiguredRemoteUrls(IProject project){
  	try{
  		return new RemotingProject(project).getConfiguredRemoteUrls();
  	}catch(Exception e){
  	  return null;
  	}
  }
  
  
  public void setRemotingGenerationListener(IRebelRemotingProvider.SaveListener remotingGenerationListener) 
  {
	  this.remotingGenerationListener = remotingGenerationListener;
  }
  

  /**
   * A null URL disables remoting and returns without validation. A URL that is neither http nor
   * https throws InvalidURLException before anything changes. Failures after that point are logged
   * and not thrown, so the caller gets no exception.
   */
  public void setRemoteUrl(IProject project, URL url, IProgressMonitor monitor) throws InvalidURLException 
  {
    if (url == null) {
      // Disable support
      try {
        updateRemotingEnablement(project, false, null, null);
      } catch (CoreException e) {
        RebelLog.log(e);
      }
      return;
    }

    validateUrl(url);

    try {
      RemotingProject remotingProject = new RemotingProject(project);
      IFile remoteXml = ProjectHelper.findClasspathFile(project, RebelRemotingProvider.REBEL_REMOTE_XML, true);
      RebelRemoteEditor editor = null;
      
      // An existing rebel-remote.xml is loaded so its contents are written back. Otherwise a new
      // editor is used, its id is the project name, and the file goes in the source folder chosen
      // by the generator.
      if (remoteXml != null && remoteXml.exists()) {
        editor = new RebelRemoteEditor(new EclipseSource(remoteXml));
      }
      
      RemotingXmlGenerator gen = new RemotingXmlGenerator(project, (IJavaProject) project.getNature("org.eclipse.jdt.core.javanature"));
      if (editor == null) {
        editor = new RebelRemoteEditor();
        editor.setId(project.getName());
        // Create a new rebel-remote.xml
        IContainer folder = gen.findBestSourceFolderForRemotingXml();
        remoteXml = project.getFile(folder.getProjectRelativePath().append(RebelRemotingProvider.REBEL_REMOTE_XML));
      }
      
      remotingProject.setRemoteUrl(url);
      
      // Commit rebel-remote.xml changes to the filesystem
      byte[] bytes = editor.generateXml();
      // The XML is generated and saved from the editor after the URL has been stored on the
      // project, and the listener is told about the save.
      gen.saveRebelRemoteXml(bytes, remoteXml, monitor, remotingGenerationListener);
        
      // Enable support
      updateRemotingEnablement(project, true, null, null);
      
    } catch (Exception e) {
      RebelLog.log(e);
    }
  }
  
  public boolean containsNewLocalhost(IProject project, String urlsString) throws MalformedURLException
  {
  	// Entries are separated by the pattern " +", and the result is a Set, so repeated URLs count
  	// once.
  	Set<URL> urls = NetworkUtil.parseURLs(urlsString, " +");
  	boolean containsLocalhost = false;
  	for(URL url: urls)
  	{
  		if(NetworkUtil.isLocalhost(url))
  		{
  			containsLocalhost = true;
  			break;
  		}
  	}
  	
  	URL[] previousRemoteURLs = getProjectAdapter(project).getConfiguredRemoteUrls();
  	// No configured URLs counts as an empty set, so equals still compares the two sets.
  	Set<URL> previousSet = previousRemoteURLs == null ? new HashSet<URL>() : new HashSet<URL>(Arrays.asList(previousRemoteURLs));
  	
  	if(!previousSet.equals(urls) && containsLocalhost)
  		return true;
  	
  	return false;
  }
  
  
  
  
  /**
   * Works like setRemoteUrl but for a list of URLs. If parseURLs returns null, remoting is
   * disabled. A parsed but empty set becomes a zero-length array and still goes down the enable
   * path.
   */
  public void setRemoteUrls(IProject project, String urlsString, IProgressMonitor monitor) throws InvalidURLException, MalformedURLException 
  {
	  URL[] urls = null;
	  Set<URL> urlSet = NetworkUtil.parseURLs(urlsString, " +");
	  if(urlSet != null)
		  urls = urlSet.toArray(new URL[] {});
	  if (urls == null) 
	  {
      // Disable support
      try {
        updateRemotingEnablement(project, false, null, null);
      } catch (CoreException e) {
        RebelLog.log(e);
      }
      return;
    }
    // Every URL is checked before anything changes, so one bad protocol rejects the whole list.
    for (URL url: urls) {
      validateUrl(url);
    }

    try {
      RemotingProject remotingProject = new RemotingProject(project);
      IFile remoteXml = ProjectHelper.findClasspathFile(project, RebelRemotingProvider.REBEL_REMOTE_XML, true);
      RebelRemoteEditor editor = null;
      
      if (remoteXml != null && remoteXml.exists()) {
        editor = new RebelRemoteEditor(new EclipseSource(remoteXml));
      }
      
      RemotingXmlGenerator gen = new RemotingXmlGenerator(project, (IJavaProject) project.getNature("org.eclipse.jdt.core.javanature"));
      if (editor == null) {
        editor = new RebelRemoteEditor();
        editor.setId(project.getName());
        // Create a new rebel-remote.xml
        IContainer folder = gen.findBestSourceFolderForRemotingXml();
        remoteXml = project.getFile(folder.getProjectRelativePath().append(RebelRemotingProvider.REBEL_REMOTE_XML));
      }
      
      remotingProject.setRemoteUrls(urls);
      
      // Commit rebel-remote.xml changes to the filesystem
      byte[] bytes = editor.generateXml();
      gen.saveRebelRemoteXml(bytes, remoteXml, monitor, remotingGenerationListener);
        
      // Enable support
      updateRemotingEnablement(project, true, null, null);
      
    } catch (Exception e) {
      RebelLog.log(e);
    }
  }
  
  private void validateUrl(URL url) throws InvalidURLException {
    // A null URL passes. The protocol must match one of the listed strings exactly, for example
    // "ftp" throws.
    if (url != null && !VALID_PROTOCOLS.contains(url.getProtocol())) {
      throw new InvalidURLException("Unsupported protocol '" + url.getProtocol() + "' in '" + url.toExternalForm() + "'. Only HTTP and HTTPS are supported.");
    }
  }
  
  public IObjectActionDelegate[] getProjectMenuItemDelegates() {
    return new IObjectActionDelegate[] {
      new ToggleNatureAction(),
      new SyncNowAction()
    };
  }
  
  /**
   * Returns null for a closed project. Otherwise it returns the remoting nature object as a
   * RemotingProject, or null if the nature is not present.
   */
  public static RemotingProject getRemotingProject(IProject project) throws CoreException {
    if (!project.isOpen()) return null;
    return (RemotingProject) project.getNature("org.zeroturnaround.eclipse.remoting.remotingNature");
  }

  
  /**
   * Checks run in this order: a closed or non-JRebel project gives false, the disabled flag gives
   * false, an existing remoting nature gives true. Otherwise the result can only be true when the
   * jrebelAutoNature preference is on. In that case this query can change the project: it adds the
   * nature if rebel-remote.xml is found and turns on sync-on-build.
   */
  public boolean isRemotingProject(IProject project) {
    if (!project.isOpen() || !ProjectHelper.isJRebelProject(project)) {
      return false;
    }
    else {
      RemotingProject remotingProject = new RemotingProject(project);
      if (remotingProject.isRemotingDisabled()) return false;
      
      try {
        if (project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
          return true;
        }
                
        if (isAutoAddJRebelNature()) {
          boolean hasRemoteXml = hasRemoteXml(project);
          if (hasRemoteXml) {
            // Auto-add JRebel Nature
            RemotingProject.addNatureTo(project, null);
          }

          remotingProject = getRemotingProject(project);
          if (remotingProject != null) {
            remotingProject.setSyncOnBuildEnabled(true);
          }
          
          // This is true only when the XML was found and the nature lookup now gives a project.
          // Without the XML, the nature is not added and the result is false.
          return hasRemoteXml && remotingProject != null;
        }
      } catch (CoreException e) {
        RebelLog.log(e);
      }
      return false;
    }
  }

  /**
   * Enabling creates rebel-remote.xml only if none is found, clears the disabled flag, turns on
   * sync-on-build, adds the nature if missing, and shows a notification when no URL is stored yet.
   * Disabling undoes the settings, the XML and the nature.
   */
  public void updateRemotingEnablement(IProject project, boolean enabled, Shell shell, IProgressMonitor monitor) throws CoreException {
    if (enabled) {
      RemotingProject remotingProject = new RemotingProject(project);

      // Only runs when no rebel-remote.xml is found on the classpath, so this path never
      // overwrites an existing file.
      if (!hasRemoteXml(project)) {
        //Create a new rebel-remote.xml
        RemotingXmlGenerator gen = new RemotingXmlGenerator(project, (IJavaProject) project.getNature("org.eclipse.jdt.core.javanature"));
        RebelRemoteEditor editor = new RebelRemoteEditor();
        editor.setId(project.getName());
        gen.updateEncryptionSetting(remotingProject, editor, true);
        
        // Commit rebel-remote.xml changes to the filesystem
        IContainer folder = gen.findBestSourceFolderForRemotingXml();
        IFile remoteXml = project.getFile(folder.getProjectRelativePath().append(RebelRemotingProvider.REBEL_REMOTE_XML));
        byte[] bytes = editor.generateXml();
        gen.saveRebelRemoteXml(bytes, remoteXml, monitor, remotingGenerationListener);
        
      }
      
      remotingProject.setRemotingDisabled(false);
      remotingProject.setSyncOnBuildEnabled(true);
      if (!project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
        RemotingProject.addNatureTo(project, null);
      }
      if (remotingProject.getRemoteUrl() == null) {
        new RemotingUrlNeededNotification(project).noptifyIfNotOpenForSameProject();
      }
    } else {
      RemotingProject remotingProject = new RemotingProject(project);
      remotingProject.setRemotingDisabled(true);
      // Clearing the key and URL means a later enable starts without the old credentials or
      // address.
      remotingProject.setPrivateKey(null);
      remotingProject.setRemoteUrl(null);
      // Removes remoting problem markers from the project and all its descendants. The false
      // argument leaves out subtypes of that marker type.
      project.deleteMarkers("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem", false, IResource.DEPTH_INFINITE);
      
      // Delete rebel-remote.xml
      IFile remoteXml = ProjectHelper.findClasspathFile(project, RebelRemotingProvider.REBEL_REMOTE_XML, true);
      if (remoteXml != null && remoteXml.exists()) {
        try {
          // With force set, the file is deleted even if the workspace is out of sync with the
          // disk. A failed delete is only logged, so the nature is still removed.
          remoteXml.delete(true, null);
        } catch (CoreException e) {
          RebelLog.log(e);
        }
      }
      
      if (project.hasNature("org.zeroturnaround.eclipse.remoting.remotingNature")) {
        RemotingProject.removeNatureFrom(project, monitor);
      }    
    }
  }

  private boolean hasRemoteXml(IProject project) {
    if(ProjectHelper.findClasspathFile(project, RebelRemotingProvider.REBEL_REMOTE_XML, true) != null)
      return true;
    return false;
  }

  private static boolean isAutoAddJRebelNature() {
    return RebelPlugin.getDefault().getPreferenceStore().getBoolean("jrebelAutoNature");
  }


  /**
   * The pair holds the private key first and the public key second, both as hex strings.
   */
  public Pair<String, String> generateKeyPair() {
    RSAHelper.KeyPair pair = RSAHelper.generateKeyPair();
    String privateKey = IoUtil.toHex(pair.getPrivate()); 
    String publicKey = IoUtil.toHex(pair.getPublic()); 
    return Pair.of(privateKey, publicKey);
  }

  /**
   * Signs fixed sample bytes with the private key and checks the signature with the public key.
   * Bad hex or any crypto failure gives false instead of an exception.
   */
  public boolean verifyKeyPair(String privateKey, String publicKey) {
    byte[] testData = "Tilulilu".getBytes();
    try {
      byte[] privateBytes = IoUtil.fromHex(privateKey);
      byte[] publicBytes = IoUtil.fromHex(publicKey);
      byte[] signature = RSAHelper.sign(testData, privateBytes);
      return RSAHelper.verify(testData, signature, publicBytes);
    }
    catch (Exception e) {
      return false;
    }
  }
  public IRemotingProject getProjectAdapter(IProject project){
  	// Each call returns a new adapter that carries the listener set at that time.
  	return new RemotingProject(project).setRemotingGeneratorListener(remotingGenerationListener);
  }
  public String getRemoteUrlsExternalForm(IProject project)
  {
  	return getProjectAdapter(project).getRemoteUrlsExternalForm();
  }
  
	/**
	 * Another name for setRemotingGenerationListener.
	 */
	public void setSaveListener(SaveListener l) {
		setRemotingGenerationListener(l);
	}
}
