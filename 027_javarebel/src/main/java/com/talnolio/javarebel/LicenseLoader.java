/*
 * Chooses a UserLicense from a "javarebel.lic" file next to the agent jar and from every such
 * resource visible to the system class loader, each read with Java serialization. Each license's
 * payload is itself a serialized Map whose "commercial" and "override" strings drive the choice in
 * findLicense. saveLicense can cache a non-override license in a fixed file under java.io.tmpdir,
 * and findLicense prefers that cache whenever no override license was seen. Read errors are
 * swallowed throughout, so unreadable files or payloads are skipped.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.UserLicense;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class LicenseLoader {

  /**
   * @return the first commercial license; otherwise the last license carrying the override flag, or else the cached
   *         license, or else the first license found
   */
  public static UserLicense findLicense() {
    // Fallback choice: the first parsed license, replaced by each later one with override set, so
    // the last override license wins.
    UserLicense highestVersionEval = null;
    boolean overrideFound = false;
    final List licenses = collectLicenses();

    for (Iterator i = licenses.iterator(); i.hasNext(); ) {
      final UserLicense lic = (UserLicense) i.next();
      try {
        // Boolean.valueOf treats a missing key or any text other than "true" in any case as false.
        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(lic.getLicense()));
        Map map = (Map) in.readObject();
        in.close();
        boolean isCommercial = Boolean.valueOf((String) map.get("commercial")).booleanValue();
        boolean isOverride = Boolean.valueOf((String) map.get("override")).booleanValue();
        if (isOverride) {
          overrideFound = true;
        }

        // prefer commercial license over eval
        if (isCommercial) {
          return lic;
        }
        if (highestVersionEval == null || isOverride) {
          highestVersionEval = lic;
        }
      } catch (IOException e) {
        // ignore invalid license
      } catch (ClassNotFoundException e) {
        // ignore invalid license
      }
    }

    // For example, licenses [eval A, override B] return B without reading the cache.
    if (overrideFound) {
      return highestVersionEval;
    } else {
      // first check if we have a cached license
      UserLicense cached = readCachedLicense();
      // When no license was found and no cache exists, the method returns null.
      if (cached != null) {
        return cached;
      }

      // otherwise fall back to the license chosen above
      return highestVersionEval;
    }
  }

  public static void saveLicense(UserLicense lic) {

    // An existing readable cache is never replaced, while a missing or unreadable one can be
    // overwritten.
    UserLicense cached = readCachedLicense();
    if (cached != null) {
      return;
    }
    try {
      ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(lic.getLicense()));
      Map map = (Map) in.readObject();
      in.close();
      boolean isOverride = Boolean.valueOf((String) map.get("override")).booleanValue();
      if (isOverride) {
        // Override licenses are never cached, but a license whose payload cannot be parsed is
        // still written below.
        return;
      }
    } catch (IOException e1) {
      // ignore invalid license
    } catch (ClassNotFoundException e1) {
      // ignore invalid license
    }
    String tmpDir = System.getProperty("java.io.tmpdir");
    // This must stay the same path that readCachedLicense reads.
    File tmpFile = new File(tmpDir, "6ZeEzVhue14Kw.tmp");
    ObjectOutputStream out = null;
    try {
      out = new ObjectOutputStream(new FileOutputStream(tmpFile));
      out.writeObject(lic);
      out.close();
      // Set to null so the finally block does not close the stream a second time.
      out = null;
    } catch (FileNotFoundException e) {
      // ignore
    } catch (IOException e) {
      // ignore
    } finally {
      if (out != null) {
        try {
          out.close();
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  private static UserLicense readCachedLicense() {
    String tmpDir = System.getProperty("java.io.tmpdir");
    File tmpFile = new File(tmpDir, "6ZeEzVhue14Kw.tmp");
    // A missing, unreadable or undeserializable file all give null.
    if (tmpFile.exists()) {
      ObjectInputStream in = null;
      try {
        in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(tmpFile)));
        return (UserLicense) in.readObject();
      } catch (FileNotFoundException e) {
        // ignore
      } catch (IOException e) {
        // ignore
      } catch (ClassNotFoundException e) {
        // ignore
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }
    return null;
  }

  /**
   * The file next to the agent jar comes first, then the class path resources in the loader's
   * order. Order matters because findLicense returns the first commercial license and falls back
   * to the first parsed one.
   */
  private static List collectLicenses() {
    List list = new ArrayList();
    File agentJar = AgentUtil.getAgentJar();
    
    File licFile = new File(agentJar.getParentFile(), "javarebel.lic");
    if (licFile.exists()) {
      ObjectInputStream in = null;
      try {
        in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(licFile)));
        UserLicense lic = (UserLicense) in.readObject();
        list.add(lic);
      } catch (FileNotFoundException e) {
        // ignore
      } catch (IOException e) {
        // ignore
      } catch (ClassNotFoundException e) {
        // ignore
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (IOException e) {
            // ignore
          }
        }
      }
    }
    
    Enumeration<URL> urls = null;
    try {
      // If the lookup fails, urls stays null and only the file next to the agent jar is used.
      urls = ClassLoader.getSystemResources("javarebel.lic");
    } catch (IOException e) {
      // ignore
    }
    if (urls != null) {
      while(urls.hasMoreElements()) {
        ObjectInputStream in = null;
        try {
          // Each resource is read on its own, so one failure skips only that entry.
          URL url = (URL)urls.nextElement();
          in = new ObjectInputStream(new BufferedInputStream(url.openStream()));
          UserLicense lic = (UserLicense) in.readObject();
          list.add(lic);
        } catch (IOException e) {
          // ignore
        } catch (ClassNotFoundException e) {
          // ignore
        } finally {
          if (in != null) {
            try {
              in.close();
            } catch (IOException e) {
              // ignore
            }
          }
        }
      }
    }
    
    return list;
  }
}
