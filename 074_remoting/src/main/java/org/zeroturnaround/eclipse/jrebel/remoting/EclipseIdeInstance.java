package org.zeroturnaround.eclipse.jrebel.remoting;

import com.talnolio.jrebel.ide.common.IdeInstance;
import com.talnolio.jrebel.ide.common.IdeModule;
import com.talnolio.jrebel.ide.common.IdeStorage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.preferences.IScopeContext;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.ui.preferences.ScopedPreferenceStore;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.nature.ProjectHelper;

/**
 * The workspace as the shared remoting code sees an IDE: its open projects are the modules, and
 * settings are kept in the workspace and project preferences of the core plug-in.
 */
public class EclipseIdeInstance extends IdeInstance {

  public EclipseIdeInstance() {
    super(new PreferenceStorage(InstanceScope.INSTANCE));
  }

  @Override
  public List<IdeModule> getModules() {
    List<IdeModule> modules = new ArrayList<IdeModule>();
    for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
      if (project.isOpen()) {
        modules.add(new ProjectModule(project));
      }
    }
    return modules;
  }

  private static class ProjectModule extends IdeModule {
    private final IProject project;

    ProjectModule(IProject project) {
      this.project = project;
    }

    @Override
    public IdeStorage storage() {
      return new PreferenceStorage(new ProjectScope(project));
    }

    @Override
    public boolean isJRebelEnabled() {
      return ProjectHelper.isJRebelProject(project);
    }

    @Override
    public boolean isRemoteServerSupportEnabled() {
      return ProjectHelper.isJRebelRemotingProject(project);
    }

    /** Turns remoting off for the project and takes its remoting nature away. */
    @Override
    public void disableRemoteServerSupport() {
      new RemotingProject(project).setRemotingDisabled(true);
      RemotingProject.removeNatureFrom(project, null);
    }

    @Override
    public String getName() {
      return project.getName();
    }
  }

  private static class PreferenceStorage extends IdeStorage {
    private final ScopedPreferenceStore store;

    PreferenceStorage(IScopeContext scope) {
      store = new ScopedPreferenceStore(scope, RebelPlugin.PLUGIN_ID);
    }

    @Override
    public String getString(String key) {
      return store.contains(key) ? store.getString(key) : null;
    }

    @Override
    public void setString(String key, String value) {
      if (value == null) {
        store.setToDefault(key);
      } else {
        store.setValue(key, value);
      }
      try {
        store.save();
      } catch (IOException e) {
        RebelLog.log(e);
      }
    }
  }
}
