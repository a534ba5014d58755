/*
 * Registers read, write and delete FilePermissions for each rebel source directory and for
 * everything beneath it. Each path's pair is stored in a TreeMap, and every pair is also added to
 * one combined collection. isRebelPermission checks a FilePermission against the entry with the
 * greatest key not above its path, and falls back to the combined collection. A path that is
 * already registered is skipped.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Keeps the file permissions granted for the rebel source directories.
 */
public class RebelSourcePermissions {

  private static final PermissionCollection rebelPermissions = new Permissions();

  /**
   * TreeMap ordering lets floorEntry find the greatest registered path that is less than or equal
   * to the path being checked.
   */
  private static final TreeMap<Path, PermissionCollection> permissionsByPath = new TreeMap<>();

  public static void add(RebelSource[] sources) {
    for (RebelSource s : sources) {
      // Paths are made absolute before registration, so relative and absolute forms of a directory
      // share one key.
      addPathPermission(s.getDir().getAbsoluteFile().toPath());
    }
  }

  public static void add(List<VirtualSource2> list) {
    for (VirtualSource2 s : list) {
      RebelSourcePermissions.add(s.getSources());
    }
  }

  private static synchronized void addPathPermission(Path path) {
    if (permissionsByPath.containsKey(path)) {
      return;
    }
    StopWatch w = PerfTimer.start("SecurityManager#addRebelPermission");
    try {
      Permission perm = new FilePermission(path.toString(), "read, delete, write");
      // In FilePermission, the "/-" suffix covers every file and directory below the path,
      // recursively.
      Permission permRecursive = new FilePermission(path.toString() + "/-", "read, delete, write");
      PermissionCollection permissions = new Permissions();
      permissions.add(perm);
      permissions.add(permRecursive);
      permissionsByPath.put(path, permissions);
      rebelPermissions.add(perm);
      rebelPermissions.add(permRecursive);
    } finally {
      w.stop();
    }
  }


  public static boolean isRebelPermission(Permission p) {
    // Any permission that is not a FilePermission is rejected outright.
    if (!(p instanceof FilePermission)) {
      return false;
    }
    StopWatch w = PerfTimer.start("SecurityManager#isRebelPermission");
    try {
      try {
        Path path = new File(p.getName()).toPath();
        // The floor entry is checked first when one exists. The combined collection is used
        // when the floor entry does not imply the permission or the path is invalid.
        Map.Entry<Path, PermissionCollection> entry = permissionsByPath.floorEntry(path);
        // For example, with /a/b and /a/b/a registered, a check on /a/b/c finds /a/b/a as the
        // floor entry. That entry does not imply the permission, so the combined collection
        // decides.
        if (entry != null && entry.getValue().implies(p)) {
          return true;
        }
      } catch (InvalidPathException e) {
        // fall back to the combined permissions below
      }
      // The combined collection is also used when the path cannot be parsed.
      return rebelPermissions.implies(p);
    } finally {
      w.stop();
    }
  }

}
