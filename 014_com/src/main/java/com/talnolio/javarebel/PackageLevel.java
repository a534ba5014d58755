/*
 * Pairs a package-name prefix with one of four rule levels, 0 to 3, and orders such pairs with
 * longer prefixes first. JrSdkLoggerAdapter sorts its table with compareTo and takes the first
 * prefix that matches a logger name, so this ordering decides which rule wins. equals and hashCode
 * use the same two fields.
 */
package com.talnolio.javarebel;

public class PackageLevel implements Comparable {
  public static final int TRACE_SILENT = 0;
  public static final int QUIET = 1;
  public static final int NORMAL = 2;
  public static final int VERBOSE = 3;

  public final String packageName;
  public final int level;

  public PackageLevel(String packageName, int level) {
    this.packageName = packageName;
    this.level = level;
    // Called only to validate. A level outside 0–3, such as 4, makes the constructor throw
    // IllegalArgumentException.
    getLevelName();
  }

  public String getLevelName() {
    switch (level) {
      case TRACE_SILENT:	return "TRACE SILENT";
      case QUIET:	return "QUIET";
      case NORMAL: return "NORMAL";
      case VERBOSE: return "VERBOSE";
      default:
        throw new IllegalArgumentException("unrecognized level value: " + level);
    }
  }

  public String toString(){
    return new StringBuffer().append("PackageLevel [packageName=").append(packageName).append(", level=").append(getLevelName()).append("]").toString();
  }

  /**
   * Longer names sort first, then alphabetically among equal lengths, then by level for equal
   * names; null names sort last. For example, "com.talnolio.bundled" (26 chars) sorts before
   * "com.talnolio" (18).
   */
  public int compareTo(Object obj) {
    if (obj instanceof PackageLevel) {
      PackageLevel other = (PackageLevel) obj;
      if (packageName == null) {
        if (other.packageName == null) {
          // Two null names fall back to comparing levels, for example 3 - 1 = 2, so VERBOSE sorts
          // after QUIET.
          return level - other.level;
        } else {
          return 1;
        }
      } else {
        if (other.packageName == null) {
          return -1;
        } else if (packageName.equals(other.packageName)) {
          return level - other.level;
        } else if (packageName.length() != other.packageName.length()) {
          // For example, "com.talnolio" against "org.zeroturnaround" gives 18 - 12 = 6, which is
          // positive, so the longer name sorts first.
          return other.packageName.length() - packageName.length();
        } else {
          return packageName.compareTo(other.packageName);
        }
      }
    } else {
      // A null argument fails earlier, with NullPointerException from obj.getClass().
      throw new IllegalArgumentException("can compare only objects of same type!, was " + obj.getClass());
    }
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + level;
    result = prime * result + ((packageName == null) ? 0 : packageName.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // The exact class is compared, so a subclass instance never equals a PackageLevel.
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
