package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Member tracking (rebel.track_members): gathers, per loaded class, the methods it overrides and
 * calls and the names it changes, and logs them once the class is complete. Classes are held
 * weakly, so an unloaded class drops its entry.
 */
public class ClassMemberCollector {

  private static final ClassMemberCollector instance = new ClassMemberCollector();

  private final Map<Class<?>, List<String>> members = Collections.synchronizedMap(new WeakHashMap<Class<?>, List<String>>());

  public static ClassMemberCollector getInstance() {
    return instance;
  }

  public void addMethod(Class<?> cls, String owner, String name, String desc) {
    add(cls, owner + "." + name + desc);
  }

  public void addField(Class<?> cls, String name) {
    add(cls, name);
  }

  /**
   * Ends the gathering for the class and logs what was gathered.
   */
  public void complete(Class<?> cls) {
    List<String> list = members.remove(cls);
    RebelLogger log = RebelLogger.getInstance("Core");
    if (log.isDebugEnabled()) {
      log.debug("Members of " + cls.getName() + ": " + (list != null ? list : Collections.<String>emptyList()));
    }
  }

  private void add(Class<?> cls, String member) {
    synchronized (members) {
      List<String> list = members.get(cls);
      if (list == null) {
        list = new ArrayList<String>();
        members.put(cls, list);
      }
      list.add(member);
    }
  }
}
