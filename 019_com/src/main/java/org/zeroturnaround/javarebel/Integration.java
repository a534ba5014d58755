package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.Enumeration;

import org.zeroturnaround.javarebel.support.ScanHelper;

/**
 * Operations for registering class loaders, resource sources and bytecode processors used in class
 * reloading.
 */
public interface Integration {

  /**
   * Registers a class loader together with the source of its class resources.
   */
  public void registerClassLoader(ClassLoader classLoader, ClassResourceSource classResourceSource);

  /**
   * Resets the given class loader as if it were just created.
   */
  public void reinitializeClassLoader(ClassLoader classLoader);

  /**
   * Unregisters a class loader that is being released.
   */
  public void unregisterClassLoader(ClassLoader classLoader);
  
  /**
   * Registers a class loader that loads classes based on module resolution rules.
   */
  public void registerModularClassLoader(ClassLoader classLoaderChain);
  
  /**
   * Registers a class loader whose resources belong to a single web application.
   */
  public void registerWebappClassLoader(ClassLoader classLoaderChain);

  /**
   * @return paths for scanning and reloading classes
   */
  public URL[] getRebelURLs(ClassLoader classLoader);

  /**
   * See {@link #getRebelURLs(ClassLoader)}.
   *
   * @return paths for scanning and reloading classes
   */
  public URL[] getRebelURLs(ClassLoader classLoader, boolean useEnvTxt);
  
  /** 
   * @return rebel sources for the classloader
   */
  public RebelSource[] getRebelSources(ClassLoader classLoader);
  
  /**
   * @return scan utility for the given class loader and URL
   */
  public ScanHelper getScanHelper(ClassLoader classLoader, String rebelURL);

  /**
   * Finds a reloadable class by name in the given class loader.
   *
   * @throws ClassNotFoundException if the class could not be found
   */
  public Class<?> findReloadableClass(ClassLoader classLoader, String className) throws ClassNotFoundException;

  /**
   * Defines a reloadable class from the given bytes.
   *
   * @param loader The class loader.
   * @param className The expected class name.
   * @param b The bytes that makes up the class data.
   * @param pd The protection domain.
   * @return The associated class.
   * @see ClassLoader#defineClass(String, byte[], int, int, java.security.ProtectionDomain)
   */
  public Class<?> defineReloadableClass(ClassLoader loader, String className, byte[] b, ProtectionDomain pd);

  /**
   * See {@link #defineReloadableClass(ClassLoader, String, byte[], ProtectionDomain)}.
   * 
   * @param definedClass Class definition to refresh
   * @return true if redefinition was successful
   */
  public boolean redefineReloadableClass(Class<?> definedClass, byte[] bytecode);

  /**
   * Each ClassDefinition pairs an already loaded class with its replacement bytecode; several
   * classes may be passed in one call.
   */
  public void redefineClasses(ClassDefinition... definitions);

  public boolean isResourceReplaced(ClassLoader classLoader, String name);

  /**
   * See {@link ClassLoader#findResource(String)}.
   *
   * @param name name to query
   */
  public URL findResource(ClassLoader classLoader, String name);

  /**
   * See {@link ClassLoader#findResources(String)}.
   *
   * @param name name to query
   */
  public Enumeration<URL> findResources(ClassLoader classLoader, String name);

  public Enumeration<URL> findRebelResources(ClassLoader classLoader, String name);

  public Enumeration<URL> getTransparentResources(ClassLoader classLoader, String name);

  /**
   * Records the URL of a class resource found by the given class loader.
   */
  public void recordClassResource(ClassLoader classLoader, String name, URL url);
  
  public void makeTransparent(String className);

  /**
   * Adds a processor for the named class in the given class loader.
   *
   * @param name FQN of the class to be processed
   */
  public void addIntegrationProcessor(ClassLoader classLoaderName, String name, ClassBytecodeProcessor processor);

  /**
   * Adds a processor for the named class.
   *
   * @param name FQN of the class to be processed
   */
  public void addIntegrationProcessor(String name, ClassBytecodeProcessor processor);
  
  /**
   * Adds a processor for any class inside the given classloader.
   */
  public void addIntegrationProcessor(ClassLoader classLoaderChain, ClassBytecodeProcessor processor);
  
  public void addIntegrationProcessor(ClassBytecodeProcessor processor, boolean firstCall);
  
  public void addIntegrationProcessor(ClassLoader classLoaderChain, ClassBytecodeProcessor processor, boolean firstCall);
  
  public void addIntegrationProcessor(String[] visitorNames, ClassBytecodeProcessor processor);

  /**
   * See {@link #addIntegrationProcessor(String[],ClassBytecodeProcessor)}
   */
  public void addIntegrationProcessor(ClassLoader classLoaderChain, String[] visitorNames, ClassBytecodeProcessor processor);
  
  /**
   * Removal goes by processor instance; to drop every processor tied to a class loader use
   * removeIntegrationProcessors.
   */
  public void removeIntegrationProcessor(ClassBytecodeProcessor processor);
  
  /**
   * Removes integration processors by classloader.
   */
  public void removeIntegrationProcessors(ClassLoader classLoader);

  public void addBootClassProcessor(String name, ClassBytecodeProcessor processor);

  /**
   * The listener is tied to a class loader here, but removal takes only the listener.
   */
  public void addClassLoaderDestructionListener(ClassLoader classLoader, ClassLoaderDestructionListener listener);
  
  public void removeClassLoaderDestructionListener(ClassLoaderDestructionListener listener);

  public boolean isCheckingPluginDependencies(ClassLoader classLoader);

  public boolean isFilteringMissingMethods();

  public void setPartnerPlatform(boolean isPartner);

  public boolean isPartnerPlatform();

  public void disablePlugins(ClassLoader classLoader);

  /**
   * Reloading can be switched off globally or for one origin class loader; reload detection has
   * only the per-origin form.
   */
  public void disableReloading();

  public void disableReloading(ClassLoader origin);

  public void disableReloadDetection(ClassLoader origin);

  public void addAfterMainCallback(AfterMainCallback afterMainCallback);

  public void disableSecurityManager();

  public void enableSecurityManager();

  public boolean isRegisteredClassLoader(ClassLoader classLoader);

  /**
   * Defines a reloadable class from the given class file resource.
   */
  public Class<?> defineReloadableClass(ClassLoader loader, String className, Resource resource, ProtectionDomain pd, boolean initialize);

  public Class<?> defineReloadableClass(ClassLoader loader, String className, byte[] b, ProtectionDomain pd, boolean initialize);

  public boolean redefineReloadableClass(Class<?> definedClass, byte[] bytecode, boolean initialize);

  public Class<?> redefineReloadableHiddenClass(Class<?> hiddenClass, byte[] bytecode);

  /**
   * Like {@link #findResource(ClassLoader, String)}, but only among the rebel resources.
   */
  public URL findRebelResource(ClassLoader classLoader, String name);

  public URL getTransparentResource(ClassLoader classLoader, String name);

  public void recordClassResource(ClassLoader classLoader, String name, URL url, byte[] bytecode);

  public void useSeparateCacheForClassesAndResources(ClassLoader classLoader);

  public void addBootClassProcessor(String[] names, ClassBytecodeProcessor processor);

  /**
   * Adds a processor for every boot class.
   */
  public void addBootClassProcessor(ClassBytecodeProcessor processor);

  public boolean isReloadDetectionDisabled(ClassLoader origin);

  /**
   * Runs the callbacks added with {@link #addAfterMainCallback(AfterMainCallback)}.
   */
  public void fireAfterMainCallbacks();

  public void addCacheCleaner(CacheCleaner cleaner);

  public ClassBytecodeProcessorCache getClassBytecodeProcessorCache();

  /**
   * Keeps the binding reachable for as long as the class loader is.
   */
  public void bindToClassLoader(ClassLoader classLoader, Object binding);

  public void reportError(Throwable throwable, String subject, String toAddress);

}
