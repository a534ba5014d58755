/*
 * Replaces generated proxy class names with predictable ones by keeping a counter for each name
 * prefix. The first name seen for a prefix becomes that prefix plus hex 1, the next hex 2, and so
 * on. Two shared static instances handle the two name styles: cglib names split at the last '$',
 * and javassist names split at a marker token. Each instance records the names it produced so that
 * isStable can recognise them.
 */
package org.zeroturnaround.javarebel.proxy;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Renames cglib/javassist proxy classes to stable names built from a per-class counter.
 */
public abstract class StableNameUtil {
  
  static final Logger log = LoggerFactory.getLogger("StableName");
  
  private static final CglibStableName cglib = new CglibStableName();
  private static final JavassistStableName javassist = new JavassistStableName();
  
  public static CglibStableName cglib() {
    return cglib;
  }
  
  public static JavassistStableName javassist() {
    return javassist;
  }

  /**
   * Replaces the part of a cglib class name after the last '$' with a counter,
   * keeping any trailing '_' suffix.
   */
  public static class CglibStableName {

    /**
     * Counter for each prefix up to and including the last '$'; it is read and advanced only
     * inside synchronized(this).
     */
    private final Map<String, Integer> keysPerClass = new HashMap<String, Integer>();

    /**
     * Maps each original name to the name it was given, so repeating a name returns the same
     * result without advancing the counter.
     */
    private final Map<String, String> oldNameToNewName = Collections.synchronizedMap(new HashMap<String, String>());

    private final Set<String> stableNames = new HashSet<String>();

    public String handle(String className) {
      int idx = className.lastIndexOf('$');
      if (idx == -1) {
        return className;
      } else {
        //cache
        String knownName = oldNameToNewName.get(className);
        if (knownName != null) {
          return knownName;
        }
        
        // For example, 'a.B$$Gen$$c9f_7' splits into key 'a.B$$Gen$$', last part 'c9f_7' and
        // ending '_7'. The first rename for that key yields 'a.B$$Gen$$1_7'; the seventeenth
        // yields 'a.B$$Gen$$11_7', since 17 is 11 in hex.
        String key = className.substring(0, idx + 1);
        String lastPart = className.substring(idx + 1);
        String ending = null;
        idx = lastPart.lastIndexOf('_');
        if (idx != -1) {
          ending = lastPart.substring(idx);
        }
        synchronized (this) {
          Integer value = keysPerClass.get(key);
          Integer newVal = (value == null) ? 1 : (value + 1);
          keysPerClass.put(key, newVal);
          String hexKey = Integer.toHexString(newVal);
          String newName =  key + hexKey + (ending != null ? ending : "");
          log.info("Renamed cglib class '{}' -> '{}'.", className, newName);
          //update
          stableNames.add(newName);
          oldNameToNewName.put(className, newName);
          return newName;
        }
      }
    }

    public boolean isStable(String name) {
      return stableNames.contains(name);
    }
  }

  /**
   * Replaces the generated part of a javassist class name after its marker token with a counter.
   */
  public static class JavassistStableName {

    private final Map<String, Integer> keysPerClass = new HashMap<String, Integer>();

    private final Set<String> stableNames = new HashSet<String>();

    /**
     * There is no cache of earlier results here, so each call advances the prefix's counter, even
     * for a name already handled.
     */
    public String handle(String className) {
      String tokenValue = null;
      boolean matches = false;
      
      // The seam token is tried first because it contains '_$$_javassist_', which would otherwise
      // match and drop 'seam' from the rebuilt name.
      int idx = className.indexOf("_$$_javassist_seam_");
      if (idx != -1) {
        tokenValue = "_$$_javassist_seam_";
        matches = true;
      } 
      if (!matches) {
        idx = className.indexOf("_$$_javassist_");
        if (idx != -1) {
          tokenValue = "_$$_javassist_";
          matches = true;
        } 
      }
      
      if (!matches) {
      	idx = className.indexOf("_$$_jvst");
      	if (idx != -1) {
      		tokenValue = "_$$_jvst_";
      		matches = true;
      	}
      }
      
      if (!matches) {
        return className;
      } else {
        // Everything from the marker on is dropped and rebuilt as the token plus a hex counter.
        // For example, 'x.Y_$$_jvst4a_2' becomes 'x.Y_$$_jvst_1' the first time that prefix is
        // seen and 'x.Y_$$_jvst_a' the tenth time.
        String key = className.substring(0, idx);
        synchronized (this) {
          Integer value = keysPerClass.get(key);
          Integer newVal = (value == null) ? 1 : (value + 1);
          keysPerClass.put(key, newVal);
          String hexKey = Integer.toHexString(newVal);
          String newName =  key + tokenValue + hexKey;
          log.info("Renamed javassist class '{}' -> '{}'.", className, newName);
          //update
          stableNames.add(newName);
          if (newName.startsWith("java.")) {
            //additionally mark java.lang.Object$$JAVASSIST.. for instance
            stableNames.add("org.javassist.tmp." + newName);
          }
          return newName;
        }
      }
    }

    public boolean isStable(String name) {
      return stableNames.contains(name);
    }
  }
}
