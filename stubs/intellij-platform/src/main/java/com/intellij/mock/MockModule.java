// Compile-only stand-in for the IntelliJ platform test class com.intellij.mock.MockModule (newer than openapi 7.0.3);
// the IDE provides the real one. A module that belongs to no project and holds nothing: its scopes and components are
// null, its options and user data live in memory, and it is disposed with its parent.
package com.intellij.mock;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.BaseComponent;
import com.intellij.openapi.components.ComponentConfig;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.PomModule;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.messages.MessageBus;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

public class MockModule implements Module {

  private final Project project;

  private final Map<String, String> options = new HashMap<String, String>();

  private final Map<Key<?>, Object> userData = new HashMap<Key<?>, Object>();

  private boolean disposed;

  private boolean savePathsRelative;

  public MockModule(Disposable parentDisposable) {
    this(null, parentDisposable);
  }

  public MockModule(Project project, Disposable parentDisposable) {
    this.project = project;
    Disposer.register(parentDisposable, this);
  }

  public VirtualFile getModuleFile() {
    return null;
  }

  public String getModuleFilePath() {
    return "";
  }

  public ModuleType getModuleType() {
    return null;
  }

  public Project getProject() {
    return project;
  }

  public String getName() {
    return "MockModule";
  }

  public boolean isDisposed() {
    return disposed;
  }

  public boolean isLoaded() {
    return !disposed;
  }

  public boolean isSavePathsRelative() {
    return savePathsRelative;
  }

  public void setSavePathsRelative(boolean b) {
    savePathsRelative = b;
  }

  public void setOption(String optionName, String optionValue) {
    options.put(optionName, optionValue);
  }

  public void clearOption(String optionName) {
    options.remove(optionName);
  }

  public String getOptionValue(String optionName) {
    return options.get(optionName);
  }

  public PomModule getPom() {
    return null;
  }

  public GlobalSearchScope getModuleScope() {
    return null;
  }

  public GlobalSearchScope getModuleWithLibrariesScope() {
    return null;
  }

  public GlobalSearchScope getModuleWithDependenciesScope() {
    return null;
  }

  public GlobalSearchScope getModuleWithDependenciesAndLibrariesScope(boolean includeTests) {
    return null;
  }

  public GlobalSearchScope getModuleWithDependentsScope() {
    return null;
  }

  public GlobalSearchScope getModuleTestsWithDependentsScope() {
    return null;
  }

  public GlobalSearchScope getModuleRuntimeScope(boolean includeTests) {
    return null;
  }

  public LanguageLevel getLanguageLevel() {
    return null;
  }

  public LanguageLevel getEffectiveLanguageLevel() {
    return null;
  }

  public BaseComponent getComponent(String name) {
    return null;
  }

  public <T> T getComponent(Class<T> interfaceClass) {
    return null;
  }

  public <T> T getComponent(Class<T> interfaceClass, T defaultImplementationIfAbsent) {
    return defaultImplementationIfAbsent;
  }

  public Class[] getComponentInterfaces() {
    return new Class[0];
  }

  public boolean hasComponent(Class interfaceClass) {
    return false;
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getComponents(Class<T> baseClass) {
    return (T[]) Array.newInstance(baseClass, 0);
  }

  public MessageBus getMessageBus() {
    return null;
  }

  public ComponentConfig[] getComponentConfigurations() {
    return new ComponentConfig[0];
  }

  public Object getComponent(ComponentConfig componentConfig) {
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getExtensions(ExtensionPointName<T> extensionPointName) {
    return (T[]) new Object[0];
  }

  public ComponentConfig getConfig(Class componentImplementation) {
    return null;
  }

  @SuppressWarnings("unchecked")
  public <T> T getUserData(Key<T> key) {
    return (T) userData.get(key);
  }

  public <T> void putUserData(Key<T> key, T value) {
    userData.put(key, value);
  }

  public void dispose() {
    disposed = true;
  }
}
