package org.zeroturnaround.javarebel;

import java.net.URL;
import java.util.Enumeration;

/**
 * Class loader integration API.
 */
public interface Integration {

  /**
   * Registers a class loader together with its class resource source.
   */
  public void registerClassLoader(ClassLoader loader, ClassResourceSource requestor);


  /**
   * Reinitializes the given class loader.
   */
  public void reinitializeClassLoader(ClassLoader loader);


  /**
   * Finds and loads a reloadable class of the given name.
   */
  public Class findReloadableClass(ClassLoader loader, String name) throws ClassNotFoundException;


  /**
   * Checks whether the named resource is replaced for the given loader.
   */
  public boolean isResourceReplaced(ClassLoader loader, String name);


  /**
   * Finds and returns the URL to the specified resource.
   *
   * @param parentClassLoader
   *          class loader to look the resource up for
   * @param name
   *          resource name
   */
  public URL findResource(ClassLoader parentClassLoader, String name);


  /**
   * Finds and returns all resources with the specified name.
   */
  public Enumeration findResources(ClassLoader parentClassLoader, String name);


  /**
   * Finds resources with the specified name from JRebel's own resource locations.
   */
  public Enumeration findRebelResources(ClassLoader loader, String name);


  /**
   * Makes the given class transparent.
   */
  public void makeTransparent(String className);


  /**
   * Adds a ClassBytecodeProcessor for the named class in the given class loader.
   */
  public void addIntegrationProcessor(ClassLoader loader, String className, ClassBytecodeProcessor classBytecodeProcessor);


  /**
   * Adds a ClassBytecodeProcessor for the named class.
   */
  public void addIntegrationProcessor(String className, ClassBytecodeProcessor classBytecodeProcessor);


  /**
   * Adds a ClassBytecodeProcessor.
   */
  public void addIntegrationProcessor(ClassBytecodeProcessor classBytecodeProcessor, boolean before);


  /**
   * Adds a ClassBytecodeProcessor for each of the named classes.
   */
  public void addIntegrationProcessor(String[] targetClasses, ClassBytecodeProcessor classBytecodeProcessor);


  /**
   * Adds a ClassBytecodeProcessor for each of the named classes in the given class loader.
   */
  public void addIntegrationProcessor(ClassLoader loader, String[] targetClasses, ClassBytecodeProcessor classBytecodeProcessor);

}
