package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class MethodIndex {

  private Map methods;
  
  private Map aliases;
  
  private Map methodsBySignature;

  public MethodIndex(Map methods, Map aliases) {
    this.methods = methods;
    this.aliases = aliases;
    this.methodsBySignature = new HashMap();
    for (Iterator i = methods.values().iterator(); i.hasNext();) {
      Method m = (Method) i.next();
      MethodKey key = new MethodKey(m);
      Method o = (Method) methodsBySignature.get(key);
      if(o == null || o.getReturnType().isAssignableFrom(m.getReturnType())) methodsBySignature.put(key, m);
    }
  }

  public Method[] getMethods() {
    return (Method[]) methods.values().toArray(new Method[methods.values().size()]);
  }

  public Map getAliases() {
    return aliases;
  }
  
  public Method getMethod(MethodKey key) {
    return (Method) methodsBySignature.get(key);
  }
}
