/*
 * Holds one process-wide permission collection of file permissions for rebel source directories,
 * filled through the add methods and queried through isRebelPermission. Each absolute path is
 * granted only once, tracked in a synchronized set.
 */
package com.talnolio.javarebel;

import java.io.FilePermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

/**
 * File permissions granted for the rebel source directories.
 */
public class RebelPermissions {

  private static final PermissionCollection PERMISSIONS = new Permissions();
  
  private static final Set<String> registeredPaths = Collections.synchronizedSet(new HashSet<String>());

  
  public static void add(RebelSource[] rebelSources) {
    for (RebelSource source : rebelSources) {
      addPermissions(PERMISSIONS, source.getDir().getAbsolutePath(), true);
    }
  }

  public static void add(List<RebelSourceGroup> rebelSourceGroups) {
    for (RebelSourceGroup group : rebelSourceGroups) {
      add(group.getSources());
    }
  }
  
  private static void addPermissions(PermissionCollection permissions, String path, boolean withContent) {
    // each path is registered only once
    if (!registeredPaths.add(path)) {
      return;
    }

    permissions.add(new FilePermission(path, "read"));
    // In FilePermission syntax, "path/-" covers every file below path recursively; for example,
    // "/src" yields "/src" and "/src/-".
    permissions.add(new FilePermission(path + "/-", "read"));
    // Both public add methods pass true here, so every registered directory also gets write and
    // delete access.
    if (withContent) {
      permissions.add(new FilePermission(path, "write"));
      permissions.add(new FilePermission(path, "delete"));
      permissions.add(new FilePermission(path + "/-", "write"));
      permissions.add(new FilePermission(path + "/-", "delete"));
    }
  }
  
  public static boolean isRebelPermission(Permission perm) {
    return PERMISSIONS != null && PERMISSIONS.implies(perm);
  }

}
