/*
 * Gathers file permissions for the directories of rebel sources into one static Permissions set,
 * against which isRebelPermission checks a requested permission. Each absolute path is added at
 * most once, tracked in a synchronized set.
 */
package com.talnolio.javarebel;

import java.io.FilePermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class RebelPermissions {
  private static final PermissionCollection rebelPermissions;
  private static final Set addedSources;

  static {
    rebelPermissions = new Permissions();
    addedSources = Collections.synchronizedSet(new HashSet());
  }

  public static void add(RebelSource srcs[]) {
    for (int i = 0; i < srcs.length; i++) {
      RebelSource src = srcs[i];
      // debug is always true here, so each directory gets write and delete as well as read.
      addPermissions(rebelPermissions, src.getDir().getAbsolutePath(), true);
    }
  }

  public static void add(List list) {
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      VirtualResourceSource virtualSource = (VirtualResourceSource)iter.next();
      add(virtualSource.getSources());
    }
  }

  private static void addPermissions(PermissionCollection perms, String fileName, boolean debug) {
    // Set.add returns false for a path already present, so a repeated path adds nothing.
    if (!addedSources.add(fileName)) {
      // do not readd the same permissions
      return;
    }

    perms.add(new FilePermission(fileName, "read"));
    // The plain path covers the directory itself, while the path followed by /- covers every file
    // and subdirectory below it, recursively.
    perms.add(new FilePermission(fileName + "/-", "read"));

    if (debug) {
      perms.add(new FilePermission(fileName, "write"));
      perms.add(new FilePermission(fileName, "delete"));
      perms.add(new FilePermission(fileName + "/-", "write"));
      perms.add(new FilePermission(fileName + "/-", "delete"));
    }
  }

  public static boolean isRebelPermission(Permission p) {
    return rebelPermissions != null && rebelPermissions.implies(p);
  }

}
