/*
 * Static helpers for debug strings built from object and class identities, for formatting arrays
 * and collections, and for appending to a Class array. Further helpers access class loaders and
 * read JVM arguments through SecurityController.doWithoutSecurityManager. The rest search byte
 * arrays, test whether a file lies in a container temp dir, and compute 32-bit MurmurHash3 values.
 */
package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.codec.digest.MurmurHash3;
import org.zeroturnaround.javarebel.ContainerIntegrationFactory;

public abstract class MiscUtil {

	
  /**
   * Transform object identity into string: "className@identityHashHex".
   */
  public static String identityToString(Object a) {
    if (a == null) {
      return "null";
    }
    // Uses the identity hash, not hashCode(), so an overridden hashCode does not change the
    // result.
    return a.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(a));
  }
	
  /**
   * Transform class identity into string: "className@" followed by the identity string of its class loader.
   */
  public static String identityToString(Class<?> a) {
	if (a == null) {
	  return "null";
	}
	// Bootstrap classes have a null loader and print as, for example, "java.lang.String@null".
	return a.getName() + "@" + identityToString(a.getClassLoader());
  }
	
  /**
   * Transform identities of the given classes into a list string: "[identity, identity, ...]".
   */
  public static String identityToString(Class<?>[] clazz) {
	if (clazz == null) {
	  return "null";
	}
	if (clazz.length == 0) {
	  return "[]";
	}
	StringBuilder b = new StringBuilder();
	
	b.append("[");
	for (Class<?> c : clazz) {
	  b.append(identityToString(c));
	  b.append(", ");
	}
	// Removes the trailing ", " left by the last element; the empty case has already returned.
	b.setLength(b.length() - 2);
	b.append("]");
    return b.toString();
  }
	
  public static String dumpToString(Collection<?> obj) {
	if (obj == null) {
	  return "null";
	}
	if (obj.size() == 0) {
	  return "[]";
	}
	StringBuilder b = new StringBuilder();
	b.append("[");
	// Elements are formatted by identity rather than toString. They are iterated over a toArray
	// copy.
	for (Object o : obj.toArray()) {
	  b.append(identityToString(o));
	  b.append(", ");
	}
	b.setLength(b.length() - 2);
	b.append("]");
	return b.toString();
  }
	
  public static String dumpToString(Object obj) {
    if (obj == null) {
      return "null";
    }
    String className = obj.getClass().getName();

    // Only classes in these two package prefixes use their own toString. Everything else is shown
    // by identity.
    if (className.startsWith("org.zeroturnaround.javarebel") ||
        className.startsWith("com.talnolio.javarebel")) {
      return obj.toString();
    } 
    return identityToString(obj);
  }

  public static String toString(Collection<Object> collection) {
    return collection == null ? "null" : MiscUtil.toString(collection.toArray());
  }

  public static String toString(Object[] array) {
    return Arrays.toString(array);
  }

  public static String toString(Object object) {
    return String.valueOf(object);
  }
  
  /**
   * A null addable returns the input as-is, which may be null. Otherwise a new array is built and
   * the input is never modified, e.g. [A, B] plus C gives [A, B, C].
   */
  public static Class<?>[] add(Class<?>[] array, Class<?> addable) {
    if (addable == null) return array;
    // A null or empty array yields a new one-element array.
    if (array == null || array.length == 0) return new Class[] {addable};
    Class[] c = new Class[array.length + 1];
    System.arraycopy(array, 0, c, 0, array.length);
    c[array.length] = addable;
        
    return c;
  }

  static public ClassLoader getSystemClassLoader() {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<ClassLoader>() {
      public ClassLoader run() {
        return ClassLoader.getSystemClassLoader();
      }
    });
  }

  static public final ClassLoader getContextClassLoader() {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<ClassLoader>() {
      public ClassLoader run() {
        return Thread.currentThread().getContextClassLoader();
      }
    });
  }

  /**
   * Returns the previous context loader so the caller can restore it.
   */
  static public final ClassLoader setContextClassLoader(final ClassLoader cl) {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<ClassLoader>() {
      public ClassLoader run() {
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(cl);
        return old;
      }
    });
  }
  
  /**
   * Like Object.equals() but also accepts null as the first argument.
   */
  public static boolean objectEquals(Object one, Object other) {
	  // Two nulls are equal, and null compared with a non-null value is false.
	  return (one == other || (one != null && one.equals(other)));
  }

  /**
   * Naive search returning the first match index. For example, target {1,2,3,2,3} and pattern
   * {2,3}: i=0 fails the first-byte check, and at i=1 both bytes match, so it returns 1. An empty
   * pattern throws on pattern[0], and a pattern longer than the target returns -1.
   */
  static public int indexOf(byte[] target, byte[] pattern) {
    final byte startPattern = pattern[0];
    for (int i = 0; i <= target.length - pattern.length; i++) {
      if (target[i] == startPattern) {
        for (int j = 0; j < pattern.length; j++) {
          if (target[i + j] != pattern[j]) {
            break;
          } else {
            if (j == pattern.length - 1) {
              return i;
            }
          }
        }
      }
    }
    return -1;
  }
  
  @SuppressWarnings("unchecked")
  public static List<String> getVmArguments() {
    List<String> arguments;
    try {
      // In IBM JDK can be used the following call:
      // com.ibm.oti.vm.VM.getVMArgs()
      Class vmClass = Class.forName("com.ibm.oti.vm.VM");
      Method getArgs = vmClass.getDeclaredMethod("getVMArgs");
      arguments = Arrays.asList((String[])getArgs.invoke(null));
    } catch (Exception e) {
      arguments = SecurityController.doWithoutSecurityManager(new PrivilegedAction<List<String>>() {
        public List<String> run() {
          return ManagementFactory.getRuntimeMXBean().getInputArguments();
        }
      });
    }
    List<String> result = new ArrayList<String>();
    StringBuilder argument = new StringBuilder();
    // A value not starting with "-" is joined to the preceding option with a space, so ["-Xmx1g",
    // "-cp", "a.jar"] becomes ["-Xmx1g", "-cp a.jar"]. A leading value with no option before it
    // becomes its own entry with a leading space.
    for (String arg : arguments) {
      if (arg.startsWith("-")) {
        if (argument.length() > 0) {
          result.add(argument.toString());
        }
        argument = new StringBuilder(arg);
      } else {
        argument.append(' ').append(arg);
      }
    }
    if (argument.length() > 0) {
      result.add(argument.toString());
    }
    return result;
  }
  
  public static boolean isInContainerTempDir(File file) {
    if (file == null) {
      return false;
    }
    // Is it in temp dir of a container?
    Iterator<?> it = ContainerIntegrationFactory.getInstance().getContainerTempDirs().iterator();
    while (it.hasNext()) {
        File tmpDir = (File) it.next();
        File t = file;
        // Walks up the parent chain comparing with File.equals, which compares paths without
        // canonicalizing them. The file itself counts when it equals a temp dir.
        while (!tmpDir.equals(t)) {
          t = t.getParentFile();
          if (t == null) {
              break;
          }
        }
        if (t != null) {
          // File is in the container temp dir.
          return true;
        }
    }
    return false;
  }
  
  /**
   * A fixed seed keeps hashes stable across runs. The CharSequence overload hashes the UTF-8 bytes
   * with the same seed, so both overloads agree for the same text.
   */
  public static int hash32(byte[] data) {
    return MurmurHash3.hash32x86(data, 0, data.length, 0x9747B28C);
  }
  
  public static int hash32(CharSequence data) {
    byte[] utf8 = data.toString().getBytes(StandardCharsets.UTF_8);
    return MurmurHash3.hash32x86(utf8, 0, utf8.length, 0x9747B28C);
  }
}
