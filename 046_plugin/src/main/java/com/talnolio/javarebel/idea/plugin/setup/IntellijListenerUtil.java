/*
 * Keeps two process-wide registries of callbacks and replays IDE events to them. Registering
 * through one of the two static methods runs the callback at once for every open project (or every
 * loaded module of it) and returns a handle whose disposal removes it. Later, each project opening
 * triggers `execute`, which waits until indexing ends and then calls every registered callback,
 * and the two IDE listener classes forward root changes and added modules. `dispose` on the
 * activity unregisters every callback.
 */
package com.talnolio.javarebel.idea.plugin.setup;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.ModuleListener;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.startup.ProjectActivity;
import com.intellij.openapi.util.Disposer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import org.jetbrains.annotations.NotNull;

public class IntellijListenerUtil implements ProjectActivity, Disposable {

  /**
   * Synchronized wrappers guard single calls such as add, remove and toArray, but not iteration,
   * so every loop below walks a `toArray` snapshot; a callback that disposes itself mid-loop then
   * causes no concurrent modification.
   */
  private static final Collection<ListenerHolder<ProjectRootsListener>> listenerRoots = Collections.synchronizedCollection(new ArrayList<>());
  private static final Collection<ListenerHolder<ModuleLoadListener>> listenerModules = Collections.synchronizedCollection(new ArrayList<>());

  /**
   * The holder is added to the registry before the replay, so a root change raised during the loop
   * also reaches this listener.
   */
  public static Disposable listenForProjectContentRoots(ProjectRootsListener listener) {
    Disposable result = new ListenerHolder<>(listenerRoots, listener);
    // Execute to current projects
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      listener.rootsChanged(project);
    }
    return result;
  }

  /**
   * Only modules that are already loaded are replayed; unloaded ones reach the listener later
   * through `CommonModuleListener` or `execute`.
   */
  public static Disposable listenForLoadedModules(ModuleLoadListener listener) {
    Disposable result = new ListenerHolder<>(listenerModules, listener);
    // Execute to current projects
    for (Project project : ProjectManager.getInstance().getOpenProjects()) {
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        if (module.isLoaded()) {
          listener.moduleLoaded(project, module);
        }
      }
    }
    return result;
  }

  @Override
  public Object execute(Project project, Continuation<? super Unit> continuation) {
    // Callbacks are deferred until the project leaves dumb mode, so they can use indexes.
    DumbService.getInstance(project).runWhenSmart(() -> {

      for (ListenerHolder<ProjectRootsListener> callbacks : listenerRoots.toArray(new ListenerHolder[0])) {
        callbacks.listener.rootsChanged(project);
      }

      for (ListenerHolder<ModuleLoadListener> callbacks : listenerModules.toArray(new ListenerHolder[0])) {
        for (Module module : ModuleManager.getInstance(project).getModules()) {
          if (module.isLoaded()) {
            callbacks.listener.moduleLoaded(project, module);
          }
        }
      }
    });
    // Nothing is awaited here, so the suspend contract is met by returning `Unit` right away.
    return Unit.INSTANCE;
  }

  @Override
  public void dispose() {
    for (ListenerHolder<?> callbacks : listenerRoots.toArray(new ListenerHolder[0])) {
      callbacks.dispose();
    }
    for (ListenerHolder<?> callbacks : listenerModules.toArray(new ListenerHolder[0])) {
      callbacks.dispose();
    }
  }

  /**
   * Each holder adds itself to its registry on construction and removes itself on `dispose`; the
   * registry is the only link to the listener.
   */
  static class ListenerHolder<T> implements Disposable {
    final T listener;
    final Collection<ListenerHolder<T>> callbacks;

    ListenerHolder(Collection<ListenerHolder<T>> callbacks, T listener) {
      this.listener = listener;
      this.callbacks = callbacks;
      callbacks.add(this);
    }

    @Override
    public void dispose() {
      callbacks.remove(this);
      Disposer.dispose(this);
    }
  }

  public interface ProjectRootsListener {
    void rootsChanged(Project project);
  }

  public interface ModuleLoadListener {
    void moduleLoaded(Project project, Module module);
  }

  public static class CommonModuleRootListener implements ModuleRootListener {
    @Override
    public void rootsChanged(@NotNull ModuleRootEvent event) {
      Object source = event.getSource();
      // Only events whose source is a `Project` are forwarded; any other source is ignored.
      if (source instanceof Project) {
        for (ListenerHolder<ProjectRootsListener> callbacks : listenerRoots.toArray(new ListenerHolder[0])) {
          callbacks.listener.rootsChanged((Project)source);
        }
      }
    }
  }

  public static class CommonModuleListener implements ModuleListener {
    @Override
    public void moduleAdded(@NotNull Project project, @NotNull Module module) {
      // Unlike the replays, this forwards the added module without checking `isLoaded`.
      for (ListenerHolder<ModuleLoadListener> callbacks : listenerModules.toArray(new ListenerHolder[0])) {
        callbacks.listener.moduleLoaded(project, module);
      }
    }
  }
}
