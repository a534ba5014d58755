// Stand-in for the IDE's module model and local file system (part of the example host PluginHost, not of the platform
// API): the one module of the host's stand-in project, read from a folder the way the IDE reads a module from its module
// file: the folder is the module's content root, its src folder its source root and build/classes its compiler output.
// Its facets are those that the plug-in adds, of the facet types that the host registers. Its virtual files are the files on disk.
package com.intellij.standin;

import com.intellij.facet.Facet;
import com.intellij.facet.FacetManager;
import com.intellij.facet.FacetManagerImpl;
import com.intellij.facet.FacetManagerListener;
import com.intellij.facet.FacetType;
import com.intellij.facet.FacetTypeId;
import com.intellij.facet.FacetTypeRegistry;
import com.intellij.facet.ModifiableFacetModel;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleFileIndex;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderEntry;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.RootPolicy;
import com.intellij.openapi.vfs.LocalFileOperationsHandler;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileSystem;
import com.intellij.pom.java.LanguageLevel;
import com.intellij.util.Processor;
import com.intellij.util.io.fs.IFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.jps.model.java.JavaSourceRootType;
import org.jetbrains.jps.model.module.JpsModuleSourceRootType;

final class StandInModule {
  final File root;
  final Module module;
  private final Map<Class<?>, Object> components = new ConcurrentHashMap<>();

  StandInModule(File root, Project project) {
    this.root = root.getAbsoluteFile();
    components.put(ModuleRootManager.class, new Roots());
    components.put(FacetManager.class, new Facets());
    module = (Module) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Module.class}, (proxy, m, a) -> {
      switch (m.getName()) {
        case "getName":
          return this.root.getName();
        case "getProject":
          return project;
        case "getModuleFilePath":
          return new File(this.root, this.root.getName() + ".iml").getPath();
        case "getComponent":
        case "getService":
          return a[0] instanceof Class ? component((Class<?>) a[0]) : null;
        case "hasComponent":
          return component((Class<?>) a[0]) != null;
        case "isLoaded":
          return true;
        case "toString":
          return "Module: '" + this.root.getName() + "'";
        case "hashCode":
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == a[0];
        default:
          return m.getReturnType() == boolean.class ? (Object) false : null;
      }
    });
  }

  /** A module component of the plug-in, created by the host for this module. */
  void add(Object component) {
    components.put(component.getClass(), component);
  }

  private Object component(Class<?> type) {
    for (Object component : components.values()) {
      if (type.isInstance(component)) {
        return component;
      }
    }
    return null;
  }

  File output() {
    return new File(root, "build/classes");
  }

  /** The module's roots: its folder, and the src folder in it as the one source root. */
  private final class Roots extends ModuleRootManager {
    public VirtualFile[] getContentRoots() {
      return new VirtualFile[] {FileSystem.INSTANCE.findFileByIoFile(root)};
    }

    public List<VirtualFile> getSourceRoots(JpsModuleSourceRootType<?> type) {
      VirtualFile src = FileSystem.INSTANCE.findFileByIoFile(new File(root, "src"));
      return type == JavaSourceRootType.SOURCE && src != null ? new ArrayList<>(Collections.singletonList(src)) : new ArrayList<>();
    }

    public VirtualFile[] getSourceRoots() {
      return getSourceRoots(JavaSourceRootType.SOURCE).toArray(VirtualFile.EMPTY_ARRAY);
    }

    public VirtualFile getCompilerOutputPath() {
      return FileSystem.INSTANCE.findFileByIoFile(output());
    }

    public String getCompilerOutputPathUrl() {
      return "file://" + output().getPath();
    }

    public Module getModule() {
      return module;
    }

    public Module[] getDependencies() {
      return new Module[0];
    }

    public String[] getDependencyModuleNames() {
      return new String[0];
    }

    public boolean isDependsOn(Module other) {
      return false;
    }

    public String[] getContentRootUrls() {
      return new String[] {"file://" + root.getPath()};
    }

    public String[] getSourceRootUrls() {
      return new String[] {"file://" + new File(root, "src").getPath()};
    }

    public VirtualFile[] getFiles(OrderRootType type) {
      return VirtualFile.EMPTY_ARRAY;
    }

    public String[] getUrls(OrderRootType type) {
      return new String[0];
    }

    public ModuleFileIndex getFileIndex() {
      return null;
    }

    public ModifiableRootModel getModifiableModel() {
      return null;
    }

    public ContentEntry[] getContentEntries() {
      return new ContentEntry[0];
    }

    public OrderEntry[] getOrderEntries() {
      return new OrderEntry[0];
    }

    public <R> R processOrder(RootPolicy<R> policy, R initialValue) {
      return initialValue;
    }

    public VirtualFile[] getExcludeRoots() {
      return VirtualFile.EMPTY_ARRAY;
    }

    public String[] getExcludeRootUrls() {
      return new String[0];
    }

    public VirtualFile getCompilerOutputPathForTests() {
      return null;
    }

    public String getCompilerOutputPathForTestsUrl() {
      return null;
    }

    public boolean isCompilerOutputPathInherited() {
      return false;
    }

    public VirtualFile getExplodedDirectory() {
      return null;
    }

    public String getExplodedDirectoryUrl() {
      return null;
    }

    public com.intellij.openapi.projectRoots.ProjectJdk getJdk() {
      return null;
    }

    public boolean isJdkInherited() {
      return true;
    }

    public VirtualFile[] getJavadocPaths() {
      return VirtualFile.EMPTY_ARRAY;
    }

    public String[] getJavadocUrls() {
      return new String[0];
    }

    public VirtualFile[] getAnnotationPaths() {
      return VirtualFile.EMPTY_ARRAY;
    }

    public String[] getAnnotationUrls() {
      return new String[0];
    }

    public LanguageLevel getLanguageLevel() {
      return null;
    }

    public void setLanguageLevel(LanguageLevel level) {
    }
  }

  /**
   * The module's facets, as the IDE keeps them: a modifiable model adds and removes facets, and its commit tells the
   * project's facet listeners (before the change, then after it), disposes the removed facets and initializes the added ones.
   */
  private final class Facets extends FacetManagerImpl {
    private Model committed = new Model(Collections.emptyList());

    public ModifiableFacetModel createModifiableModel() {
      return new Model(committed.facets);
    }

    public <F extends Facet, C extends com.intellij.facet.FacetConfiguration> F createFacet(FacetType<F, C> type, String name, Facet underlying) {
      return type.createFacet(module, name, type.createDefaultConfiguration(), underlying);
    }

    public void facetConfigurationChanged(Facet facet) {
      listeners().facetConfigurationChanged(facet);
    }

    public Facet[] getAllFacets() {
      return committed.getAllFacets();
    }

    public Facet[] getSortedFacets() {
      return committed.getSortedFacets();
    }

    public <F extends Facet> F getFacetByType(FacetTypeId<F> type) {
      return committed.getFacetByType(type);
    }

    public <F extends Facet> F getFacetByType(Facet underlying, FacetTypeId<F> type) {
      return committed.getFacetByType(underlying, type);
    }

    public <F extends Facet> Collection<F> getFacetsByType(FacetTypeId<F> type) {
      return committed.getFacetsByType(type);
    }

    public <F extends Facet> Collection<F> getFacetsByType(Facet underlying, FacetTypeId<F> type) {
      return committed.getFacetsByType(underlying, type);
    }

    public <F extends Facet> F findFacet(FacetTypeId<F> type, String name) {
      return committed.findFacet(type, name);
    }

    private FacetManagerListener listeners() {
      return module.getProject().getMessageBus().syncPublisher(FACETS_TOPIC);
    }

    private void commit(Model model) {
      List<Facet> removed = new ArrayList<>(committed.facets);
      removed.removeAll(model.facets);
      List<Facet> added = new ArrayList<>(model.facets);
      added.removeAll(committed.facets);
      removed.forEach(listeners()::beforeFacetRemoved);
      added.forEach(listeners()::beforeFacetAdded);
      committed = new Model(model.facets);
      for (Facet facet : removed) {
        facet.dispose();
        listeners().facetRemoved(facet);
        System.out.println("facet removed from module " + root.getName() + ": " + facet.getName());
      }
      for (Facet facet : added) {
        facet.initFacet();
        listeners().facetAdded(facet);
        System.out.println("facet added to module " + root.getName() + ": " + facet.getName());
      }
    }

    /** The facets of the module as a model holds them until its commit. */
    private final class Model implements ModifiableFacetModel {
      private final List<Facet> facets;

      Model(List<Facet> facets) {
        this.facets = new ArrayList<>(facets);
      }

      public void addFacet(Facet facet) {
        facets.add(facet);
      }

      public void removeFacet(Facet facet) {
        facets.remove(facet);
      }

      public void rename(Facet facet, String newName) {
        throw new UnsupportedOperationException("the stand-in module's facets keep their names");
      }

      public String getNewName(Facet facet) {
        return null;
      }

      public void commit() {
        Facets.this.commit(this);
      }

      public boolean isModified() {
        return !facets.equals(committed.facets);
      }

      public boolean isNewFacet(Facet facet) {
        return !committed.facets.contains(facet);
      }

      public String getFacetName(Facet facet) {
        return facet.getName();
      }

      public void addListener(Listener listener, com.intellij.openapi.Disposable parent) {
      }

      public Facet[] getSortedFacets() {
        return getAllFacets();
      }

      public Facet[] getAllFacets() {
        return facets.toArray(Facet.EMPTY_ARRAY);
      }

      public <F extends Facet> Collection<F> getFacetsByType(FacetTypeId<F> type) {
        return select(type, null, true);
      }

      public <F extends Facet> F getFacetByType(FacetTypeId<F> type) {
        List<F> found = select(type, null, true);
        return found.isEmpty() ? null : found.get(0);
      }

      public <F extends Facet> F findFacet(FacetTypeId<F> type, String name) {
        for (F facet : select(type, null, true)) {
          if (facet.getName().equals(name)) {
            return facet;
          }
        }
        return null;
      }

      public <F extends Facet> F getFacetByType(Facet underlying, FacetTypeId<F> type) {
        List<F> found = select(type, underlying, false);
        return found.isEmpty() ? null : found.get(0);
      }

      public <F extends Facet> Collection<F> getFacetsByType(Facet underlying, FacetTypeId<F> type) {
        return select(type, underlying, false);
      }

      @SuppressWarnings("unchecked")
      private <F extends Facet> List<F> select(FacetTypeId<F> type, Facet underlying, boolean anyUnderlying) {
        List<F> result = new ArrayList<>();
        for (Facet facet : facets) {
          if (facet.getTypeId() == type && (anyUnderlying || facet.getUnderlyingFacet() == underlying)) {
            result.add((F) facet);
          }
        }
        return result;
      }
    }
  }

  /** The facet types that the IDE knows: those of the plug-in's descriptor, which the host registers. */
  static final class FacetTypes extends FacetTypeRegistry {
    private final List<FacetType> types = new ArrayList<>();

    public void registerFacetType(FacetType type) {
      types.add(type);
    }

    public void unregisterFacetType(FacetType type) {
      types.remove(type);
    }

    public FacetTypeId[] getFacetTypeIds() {
      return types.stream().map(FacetType::getId).toArray(FacetTypeId[]::new);
    }

    public FacetType[] getFacetTypes() {
      return types.toArray(new FacetType[0]);
    }

    public FacetType findFacetType(String id) {
      return types.stream().filter(type -> type.getStringId().equals(id)).findFirst().orElse(null);
    }

    @SuppressWarnings("unchecked")
    public <F extends Facet<C>, C extends com.intellij.facet.FacetConfiguration> FacetType<F, C> findFacetType(FacetTypeId<F> id) {
      return types.stream().filter(type -> type.getId() == id).findFirst().orElse(null);
    }
  }

  /** The local file system: a virtual file for each file on disk. */
  static final class FileSystem extends LocalFileSystem {
    static final FileSystem INSTANCE = new FileSystem();

    public VirtualFile findFileByIoFile(File file) {
      return file.exists() ? new LocalFile(file.getAbsoluteFile()) : null;
    }

    public VirtualFile findFileByIoFile(IFile file) {
      return findFileByPath(file.getPath());
    }

    public VirtualFile refreshAndFindFileByIoFile(File file) {
      return findFileByIoFile(file);
    }

    public VirtualFile refreshAndFindFileByIoFile(IFile file) {
      return findFileByPath(file.getPath());
    }

    public VirtualFile findFileByPath(String path) {
      return findFileByIoFile(new File(path));
    }

    public VirtualFile refreshAndFindFileByPath(String path) {
      return findFileByPath(path);
    }

    public String getProtocol() {
      return PROTOCOL;
    }

    public void refresh(boolean asynchronous) {
    }

    public void refreshIoFiles(Iterable<File> files) {
    }

    public void refreshFiles(Iterable<VirtualFile> files) {
    }

    public boolean isCaseSensitive() {
      return File.separatorChar == '/';
    }

    public boolean isReadOnly() {
      return false;
    }

    protected String extractRootPath(String path) {
      return "/";
    }

    public int getRank() {
      return 1;
    }

    public boolean exists(VirtualFile file) {
      return io(file).exists();
    }

    public String[] list(VirtualFile file) {
      String[] names = io(file).list();
      return names == null ? new String[0] : names;
    }

    public boolean isDirectory(VirtualFile file) {
      return io(file).isDirectory();
    }

    public boolean isWritable(VirtualFile file) {
      return io(file).canWrite();
    }

    public void setWritable(VirtualFile file, boolean writable) {
      io(file).setWritable(writable);
    }

    public long getTimeStamp(VirtualFile file) {
      return io(file).lastModified();
    }

    public void setTimeStamp(VirtualFile file, long timeStamp) {
      io(file).setLastModified(timeStamp);
    }

    public long getLength(VirtualFile file) {
      return io(file).length();
    }

    public InputStream getInputStream(VirtualFile file) throws IOException {
      return new FileInputStream(io(file));
    }

    public OutputStream getOutputStream(VirtualFile file, Object requestor, long modificationStamp, long timeStamp) throws IOException {
      return new FileOutputStream(io(file));
    }

    public byte[] physicalContentsToByteArray(VirtualFile file) throws IOException {
      return Files.readAllBytes(io(file).toPath());
    }

    public long physicalLength(VirtualFile file) {
      return io(file).length();
    }

    public VirtualFile createChildDirectory(Object requestor, VirtualFile parent, String name) throws IOException {
      return findFileByIoFile(Files.createDirectories(new File(io(parent), name).toPath()).toFile());
    }

    public VirtualFile createChildFile(Object requestor, VirtualFile parent, String name) throws IOException {
      File file = new File(io(parent), name);
      if (!file.exists()) {
        Files.createFile(file.toPath());
      }
      return findFileByIoFile(file);
    }

    public VirtualFile copyFile(Object requestor, VirtualFile file, VirtualFile parent, String name) throws IOException {
      return findFileByIoFile(Files.copy(io(file).toPath(), new File(io(parent), name).toPath()).toFile());
    }

    public void deleteFile(Object requestor, VirtualFile file) throws IOException {
      Files.deleteIfExists(io(file).toPath());
    }

    public void moveFile(Object requestor, VirtualFile file, VirtualFile parent) throws IOException {
      Files.move(io(file).toPath(), new File(io(parent), file.getName()).toPath());
    }

    public void renameFile(Object requestor, VirtualFile file, String name) throws IOException {
      Files.move(io(file).toPath(), new File(io(file).getParentFile(), name).toPath());
    }

    public void addVirtualFileListener(VirtualFileListener listener) {
    }

    public void removeVirtualFileListener(VirtualFileListener listener) {
    }

    public WatchRequest addRootToWatch(String rootPath, boolean recursively) {
      return null;
    }

    public Set<WatchRequest> addRootsToWatch(Collection<String> rootPaths, boolean recursively) {
      return Collections.emptySet();
    }

    public void removeWatchedRoots(Collection<WatchRequest> requests) {
    }

    public void removeWatchedRoot(WatchRequest request) {
    }

    public void registerAuxiliaryFileOperationsHandler(LocalFileOperationsHandler handler) {
    }

    public void unregisterAuxiliaryFileOperationsHandler(LocalFileOperationsHandler handler) {
    }

    public boolean processCachedFilesInSubtree(VirtualFile file, Processor<VirtualFile> processor) {
      return true;
    }

    private static File io(VirtualFile file) {
      return new File(file.getPath());
    }
  }

  /** A file on disk. */
  private static final class LocalFile extends VirtualFile {
    private final File file;

    LocalFile(File file) {
      this.file = file;
    }

    public String getName() {
      return file.getName();
    }

    public VirtualFileSystem getFileSystem() {
      return FileSystem.INSTANCE;
    }

    public String getPath() {
      return file.getPath().replace(File.separatorChar, '/');
    }

    public String getUrl() {
      return "file://" + getPath();
    }

    public boolean isWritable() {
      return file.canWrite();
    }

    public boolean isDirectory() {
      return file.isDirectory();
    }

    public boolean isValid() {
      return file.exists();
    }

    public VirtualFile getParent() {
      return file.getParentFile() == null ? null : FileSystem.INSTANCE.findFileByIoFile(file.getParentFile());
    }

    public VirtualFile[] getChildren() {
      File[] children = file.listFiles();
      List<VirtualFile> result = new ArrayList<>();
      for (int i = 0; children != null && i < children.length; i++) {
        result.add(new LocalFile(children[i]));
      }
      return result.toArray(VirtualFile.EMPTY_ARRAY);
    }

    public OutputStream getOutputStream(Object requestor, long modificationStamp, long timeStamp) throws IOException {
      return new FileOutputStream(file);
    }

    public byte[] contentsToByteArray() throws IOException {
      return Files.readAllBytes(file.toPath());
    }

    public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
    }

    public long getTimeStamp() {
      return file.lastModified();
    }

    public long getLength() {
      return file.length();
    }

    public void refresh(boolean asynchronous, boolean recursive, Runnable postRunnable) {
      if (postRunnable != null) {
        postRunnable.run();
      }
    }

    public boolean equals(Object other) {
      return other instanceof LocalFile && ((LocalFile) other).file.equals(file);
    }

    public int hashCode() {
      return file.hashCode();
    }

    public String toString() {
      return getUrl();
    }
  }
}
