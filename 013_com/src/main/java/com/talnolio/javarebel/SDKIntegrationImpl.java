/*
 * Implements the SDK Integration interface by keeping static registries of bytecode processors and
 * running them on class bytes. Processors are registered in three ways: globally by class name,
 * per class loader and class name, or as managed pre-processors. Because the collections are
 * static, every instance shares them. runBytecodeProcessors applies the global processors first
 * and then the loader-specific ones, each receiving the previous output, and processManagedClass
 * chains the pre-processors the same way. Class loader registration and reloadable-class lookup
 * are forwarded to RebelClassLoaders.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;

public class SDKIntegrationImpl implements Integration {
  /**
   * Applied in registration order by processManagedClass.
   */
  private static final List managedPreProcessors = new ArrayList();
  /**
   * Maps an internal class name to the processors that apply under any class loader.
   */
  private static final Map cbpListMap = new HashMap();
  /**
   * Maps each class loader to its own map from class name to processor list.
   */
  private static final Map cbpListMapMap = new HashMap();

  /**
   * Creates and stores an empty list on first request, so callers can always append; this class
   * never removes lists.
   */
  private static List getBytecodeProcessorList(String className) {
    List cbpList = (List) cbpListMap.get(className);
    if (cbpList == null) {
      cbpList = new ArrayList();
      cbpListMap.put(className, cbpList);
    }
    return cbpList;
  }

  /**
   * Two-level get-or-create: first the loader's map, then the name's list inside it.
   */
  private static List getBytecodeProcessorList(ClassLoader classLoader, String className) {
    Map cbpListMap = (Map) cbpListMapMap.get(classLoader);
    if (cbpListMap == null) {
      cbpListMap = new HashMap();
      cbpListMapMap.put(classLoader, cbpListMap);
    }
    List cbpList = (List) cbpListMap.get(className);
    if (cbpList == null) {
      cbpList = new ArrayList();
      cbpListMap.put(className, cbpList);
    }
    return cbpList;
  }

  public void registerClassLoader(ClassLoader classLoader, ClassResourceSource classResourceSource) {
    RebelClassLoaders.registerRebelClassLoader(classLoader, classResourceSource);
  }

  public Class findReloadableClass(ClassLoader base, String name) throws ClassNotFoundException {
    return RebelClassLoaders.getRebelClassLoader(base).getRebelRuntime().loadReloadableClass(name);
  }

  /**
   * Dots become slashes, so "a.b.C" is stored under "a/b/C". runBytecodeProcessors looks names up
   * as given, so only callers passing slash-form names will match.
   */
  public void addIntegrationProcessor(String expr, ClassBytecodeProcessor bcp) {
    getBytecodeProcessorList(expr.replace('.', '/')).add(bcp);
  }

  public void addIntegrationProcessor(ClassLoader classLoader, String expr, ClassBytecodeProcessor bcp) {
    getBytecodeProcessorList(classLoader, expr.replace('.', '/')).add(bcp);
  }

  /**
   * Registers the same processor instance under every name in the array. A duplicate name adds it
   * twice, so it runs twice on that class.
   */
  public void addIntegrationProcessor(String[] exprs, ClassBytecodeProcessor bcp) {
    for (int i = 0; i < exprs.length; i++) {
      getBytecodeProcessorList(exprs[i].replace('.', '/')).add(bcp);
    }
  }

  public void addIntegrationProcessor(ClassLoader classLoader, String[] exprs, ClassBytecodeProcessor bcp) {
    for (int i = 0; i < exprs.length; i++) {
      getBytecodeProcessorList(classLoader, exprs[i].replace('.', '/')).add(bcp);
    }
  }

  /**
   * Each processor receives the array returned by the previous one, and the final array is
   * returned. With no matching processors, the input array is returned unchanged.
   */
  public static byte[] runBytecodeProcessors(ClassLoader classLoader, String name, byte[] b) {
    if (cbpListMap.get(name) != null) {
      for (Iterator it = ((List) cbpListMap.get(name)).iterator(); it.hasNext();) {
        ClassBytecodeProcessor cbp = (ClassBytecodeProcessor) it.next();
        b = cbp.process(classLoader, name, b);
      }
    }
    // A null loader skips the per-loader stage, so only global entries apply.
    if (classLoader != null && cbpListMapMap.get(classLoader) != null) {
      Map map = (Map) cbpListMapMap.get(classLoader);
      if (map.get(name) != null) {
        for (Iterator it = ((List) map.get(name)).iterator(); it.hasNext();) {
          ClassBytecodeProcessor cbp = (ClassBytecodeProcessor) it.next();
          b = cbp.process(classLoader, name, b);
        }
      }
    }
    return b;
  }

  public void addManagedPreProcessor(ClassBytecodeProcessor cbp) {
    managedPreProcessors.add(cbp);
  }

  /**
   * Returns the same array without creating an iterator when no pre-processor is registered.
   */
  public static byte[] processManagedClass(ClassLoader classLoader, String name, byte[] b) {
    if(managedPreProcessors.size() == 0) {
      return b;
    }
    byte[] result = b;
    for (Iterator it = managedPreProcessors.iterator(); it.hasNext();) {
      ClassBytecodeProcessor cbp = (ClassBytecodeProcessor) it.next();
      result = cbp.process(classLoader, name, result);
    }
    return result;
  }

  /**
   * Registers under className a delegating processor around an IntegrationBridge bound to this
   * instance; addIntegrationProcessor converts the name's dots to slashes.
   */
  public void makeTransparent(String className) {
    addIntegrationProcessor(className, new DelegatingBytecodeProcessor(new IntegrationBridge(this)));
  }
}
