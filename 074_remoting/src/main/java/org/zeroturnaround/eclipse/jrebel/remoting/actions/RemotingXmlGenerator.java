/*
 * Creates per-project helpers for the remoting configuration file from a workbench selection or a
 * single project. A helper is created only for an open project with the Java nature; otherwise the
 * factories return null. A helper picks the folder where rebel.xml lives or should go, adds or
 * clears the encryption key pair on the project and the editor, and writes XML bytes to a
 * workspace file before notifying a save listener. Instances hold only the project and its Java
 * view.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.actions;

import com.talnolio.jrebel.remoting.crypto.RSAHelper;
import com.talnolio.jrebel.remoting.util.RebelRemoteEditor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingProject;
import org.zeroturnaround.eclipse.jrebel.remoting.console.RemotingConsole;
import org.zeroturnaround.eclipse.nature.IRebelRemotingProvider;
import org.zeroturnaround.eclipse.nature.MyResourceVisitor;

public class RemotingXmlGenerator {

  private static final RebelLog log = RebelLog.getInstance(RemotingXmlGenerator.class);

  private static final String REBEL_XML = "rebel.xml";

  private final IJavaProject javaProject;
  private final IProject project;

  /**
   * Holds the inputs of one generation: the target container, module id, application URL and the
   * encryption choice, which is a Boolean and so may be null.
   */
  public static final class Input {
    final IContainer container;
    final String moduleId;
    final String applicationUrl;
    final Boolean useEncryptedConnection;
    
    public Input(IContainer container, String moduleId, String applicationUrl, Boolean useEncryptedConnection) {
      this.container = container;
      this.moduleId = moduleId;
      this.applicationUrl = applicationUrl;
      this.useEncryptedConnection = useEncryptedConnection;
    }
  }

  public RemotingXmlGenerator(IProject project, IJavaProject javaProject) {
    this.project = project;
    this.javaProject = javaProject;
  }

  /**
   * Looks only at the first selected element. Returns null when it resolves to no project, the
   * project is closed, it lacks the Java nature, or reading the nature throws; the exception is
   * logged.
   */
  public static RemotingXmlGenerator forSelection(ISelection selection) {  
    IProject project = getProjectFromSelection(selection);
    if (project != null) {
      if (project.isOpen()) {
        try {
          final IJavaProject javaProject = (IJavaProject)project.getNature(JavaCore.NATURE_ID);
          if (javaProject == null) {
            return null;
          }
          return new RemotingXmlGenerator(project, javaProject);
        } catch (CoreException e) {
          RebelLog.log(e);
        }
      }     
    }
    return null;
  }

  /**
   * Accepts a project directly or any adaptable element that adapts to one; a non-structured or
   * empty selection gives null.
   */
  public static IProject getProjectFromSelection(ISelection selection) {
    if (selection instanceof IStructuredSelection) {
      Object element = ((IStructuredSelection)selection).getFirstElement();
     
      if (element instanceof IProject) {
        return (IProject)element;
      } else if (element instanceof IAdaptable) {
        return ((IAdaptable)element).getAdapter(IProject.class);
      }
    }
    return null;
  }
  
  /**
   * One entry per selected element, in selection order; each entry comes from forProject and
   * follows its null rules.
   */
  public static List<RemotingXmlGenerator> forEachProjectInSelection(ISelection selection) {  
    List<RemotingXmlGenerator> generators = new ArrayList<RemotingXmlGenerator>();
    List<IProject> projects = getProjectsFromSelection(selection);
    for (IProject project : projects) {    
      generators.add(RemotingXmlGenerator.forProject(project));    
    }
    return generators;
  }
  
  public static RemotingXmlGenerator forProject(IProject project) {  
    if (project != null) {
      if (project.isOpen()) {
        try {
          final IJavaProject javaProject = (IJavaProject)project.getNature(JavaCore.NATURE_ID);
          if (javaProject == null) {
            return null;
          }
          return new RemotingXmlGenerator(project, javaProject);
        } catch (CoreException e) {
          RebelLog.log(e);
        }
      }     
    }
    return null;
  }
   
  /**
   * Unlike getProjectFromSelection, walks every selected element; elements that are neither
   * projects nor adaptable are skipped.
   */
  public static List<IProject> getProjectsFromSelection(ISelection selection) {
    List<IProject> projects = new ArrayList<IProject>();
    if (selection instanceof IStructuredSelection) {
      List<?> list = ((IStructuredSelection)selection).toList();
      
      for (Object element : list) {
        if (element instanceof IProject) {
          projects.add((IProject)element);
        } else if (element instanceof IAdaptable) {
          projects.add(((IAdaptable)element).getAdapter(IProject.class));
        }     
      }
    }
    return projects;
  }
  
  public IProject getProject() {
    return project;
  }

  /**
   * Search order: the first source root that already holds a rebel.xml file wins at once, then a
   * root at src/main/resources, then the first source root seen, and finally the project itself.
   * Example: roots src/main/java and src/main/resources, neither holding rebel.xml, give
   * src/main/resources.
   */
  public IContainer findBestSourceFolderForRemotingXml() throws JavaModelException {
    // Without a Java model the whole project tree is scanned for an existing rebel.xml and its
    // parent folder is used; a failed scan is logged and falls back to the project root.
    if (javaProject == null) {
      MyResourceVisitor visitor = new MyResourceVisitor(REBEL_XML, null, "target,bin,build"); // filter out well-known build paths too
      try {
        project.accept(visitor);
        if (visitor.getFoundFile() != null) {
          return visitor.getFoundFile().getParent();
        }
      } catch (CoreException ce) {
        log.error("Failed to search existing rebel.xml", ce);
      }
    
      return project.getProject();
    }
    IPackageFragmentRoot[] roots = javaProject.getPackageFragmentRoots();
    IContainer foundResource = null;
    if (roots != null) {
      for (IPackageFragmentRoot pkgRoot : roots) {
        if (pkgRoot.exists() && pkgRoot.getKind() == IPackageFragmentRoot.K_SOURCE) {
          IResource resource = pkgRoot.getResource();
          if (resource instanceof IContainer) {
            IContainer container = (IContainer) resource;
            IResource rebelXml = container.findMember(REBEL_XML);
            if (rebelXml != null && rebelXml instanceof IFile) {
              return container;
            } else if (new Path("src/main/resources").equals(resource.getProjectRelativePath())) {
              foundResource = (IContainer) resource;
            } else if (foundResource == null) {
              foundResource = (IContainer) resource;
            }
          }
        }
      }
    }

    return foundResource != null ? foundResource : javaProject.getProject();
  }

  /**
   * A null choice changes nothing. False removes the private key from the project and the public
   * key from the editor. True creates a new RSA pair only when the editor has no public key yet,
   * so an existing pair survives repeated saves. The private half goes to the project and the
   * public half to the editor.
   */
  public void updateEncryptionSetting(RemotingProject remotingProject, RebelRemoteEditor editor, Boolean useEncryption) {
    if (useEncryption != null) {
      if (!useEncryption) {
        RemotingConsole.debug("Disabling encrypted connections for project " + project.getName());
        remotingProject.setPrivateKey(null);
        editor.setPublicKey(null);
      } else if (editor.getPublicKey() == null) {
        RemotingConsole.debug("Enabling encrypted connections for project " + project.getName());
        RSAHelper.KeyPair keyPair = RSAHelper.generateKeyPair();
        remotingProject.setPrivateKey(keyPair.getPrivate());
        editor.setPublicKey(keyPair.getPublic());
      }
    }
  }

  /**
   * Overwrites an existing file, forced and keeping local history, or creates it forced. A
   * CoreException propagates before the listener is called, so onSuccess reports only a finished
   * write, with the file's full workspace path.
   */
  public void saveRebelRemoteXml(byte[] bytes, IFile file, IProgressMonitor monitor, 
      IRebelRemotingProvider.SaveListener listener) throws CoreException {
    InputStream input = new ByteArrayInputStream(bytes);
    
    if (file.exists()) {
      file.setContents(input, true, true, monitor);
    } else {
      file.create(input, true, monitor);    
    }
      
    IPath remoteXmlFullPath = file.getFullPath();
    
    if (listener != null) {
      listener.onSuccess(remoteXmlFullPath);
    }  
  }

}
