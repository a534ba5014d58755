/*
 * Pairs a package name with one of four verbosity levels and defines an order for such pairs. The
 * constructor rejects unknown level values, levelName maps each level to a label, and compareTo
 * puts longer package names first. equals and hashCode cover both fields and allow a null package
 * name.
 */
package com.talnolio.javarebel;

import java.io.Serializable;

public final class PackageLevel implements Serializable, Comparable {

  private static final long serialVersionUID = 1L;
  public static final int TRACE_SILENT = 0;
  public static final int QUIET = 1;
  public static final int NORMAL = 2;
  public static final int VERBOSE = 3;

  public final String packageName;
  public final int level;

  public PackageLevel(final String packageName, final int level) {
    this.packageName = packageName;
    this.level = level;
    // Called only for its check: an unknown level throws IllegalArgumentException here, so no
    // instance holds an invalid level and toString cannot throw later.
    levelName();
  }

  public String levelName() {
    switch (level) {
      case TRACE_SILENT:
        return "TRACE SILENT";
      case QUIET:
        return "QUIET";
      case NORMAL:
        return "NORMAL";
      case VERBOSE:
        return "VERBOSE";
      default:
        throw new IllegalArgumentException("unrecognized level value: " + level);
    }
  }

  @Override
  public String toString() {
    return "PackageLevel [packageName=" + packageName + ", level=" + levelName() + "]";
  }

  @Override
  public int compareTo(Object o) {
    if (o instanceof PackageLevel) {
      PackageLevel po = (PackageLevel) o;
      if (packageName == null) {
        // The constructor limits levels to 0 through 3, so this subtraction cannot overflow.
        if (po.packageName == null)
          return level - po.level;
        else return 1;
      } else {
        if (po.packageName == null)
          return -1;
        else if (packageName.equals(po.packageName)) {
          return level - po.level;
        } else /*We want bigger packageName first*/ {
          if (packageName.length() != po.packageName.length()) {
            return po.packageName.length() - packageName.length();
          } else /*Just compare Strings*/ {
            return packageName.compareTo(po.packageName);
          }
        }
      }
    } else
      throw new IllegalArgumentException("can compare only objects of same type!, was " + o.getClass());
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + level;
    result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    PackageLevel other = (PackageLevel) obj;
    if (level != other.level)
      return false;
    if (packageName == null) {
      if (other.packageName != null)
        return false;
    } else if (!packageName.equals(other.packageName))
      return false;
    return true;
  }

}
