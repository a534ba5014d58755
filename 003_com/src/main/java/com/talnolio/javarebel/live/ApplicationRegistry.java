package com.talnolio.javarebel.live;

import com.talnolio.javarebel.RebelLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Container for applications.
 */
public class ApplicationRegistry {
  /**
   * Keyed by application id in registration order. Every access goes through a static synchronized
   * method, that is, the ApplicationRegistry.class monitor.
   */
  private static final Map applications = new LinkedHashMap(); // <String, LiveApplication>

  public static String[] getApplicationNames() {
    Set names = getApplicationNameSet();
    return (String[])names.toArray(new String[names.size()]);
  }

  /**
   * Iterates a snapshot, so the ApplicationRegistry.class lock is not held while each
   * application's excludes are checked. Returns true if any registered application lists the name.
   */
  public static boolean isModuleOfAny(String app) {
    for (Iterator i = getApplicationList().iterator(); i.hasNext();) {
      LiveApplication application = (LiveApplication)i.next();
      if (application.isExcluded(app)) {
        return true;
      }
    }
    return false;
  }

  private static synchronized Set getApplicationNameSet() {
    return new LinkedHashSet(applications.keySet());
  }

  private static synchronized Collection getApplicationList() {
    return new ArrayList(applications.values());
  }

  /** Registers a given LiveApplication. */
  public static synchronized void register(LiveApplication application) {
    String id = application.getId();
    // A duplicate id throws IllegalStateException and the first registration is kept.
    if(applications.containsKey(id)) {
      throw new IllegalStateException("Application '" + id + "' already registered.");
    }
    applications.put(id, application);

    if (RebelLogger.isEnabled()) {
      RebelLogger.log("Registered application '" + id + "'.");
    }
  }

  public static synchronized LiveApplication getApplication(String id) {
    return (LiveApplication) applications.get(id);
  }
}
