package org.zeroturnaround.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.common.util.EnvironmentUtil;

/**
 * The real name of the operating system user, as far as the system tells it: the GECOS field of
 * /etc/passwd on Linux and the full name of <code>id -F</code> on macOS. The names are
 * <code>null</code> where it can't be found.
 */
public final class OsUser {

  private static volatile OsUser cached;

  private final String firstName;
  private final String lastName;

  private OsUser(String fullName) {
    String name = fullName == null ? "" : fullName.trim();
    int space = name.lastIndexOf(' ');
    if (name.length() == 0) {
      firstName = null;
      lastName = null;
    }
    else if (space < 0) {
      firstName = name;
      lastName = null;
    }
    else {
      firstName = name.substring(0, space).trim();
      lastName = name.substring(space + 1);
    }
  }

  /**
   * @return the user, looked up on the first call only.
   */
  public static OsUser getCached() {
    OsUser user = cached;
    if (user == null) {
      user = new OsUser(findFullName(System.getProperty("user.name")));
      cached = user;
    }
    return user;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getLastName() {
    return lastName;
  }

  private static String findFullName(String userName) {
    if (userName == null)
      return null;
    try {
      if (EnvironmentUtil.isMac()) {
        SafeExec.ExecResult result = SafeExec.execute("id", "-F");
        return result.exitCode == 0 ? result.output.trim() : null;
      }
      if (EnvironmentUtil.isLinux())
        return findGecosName(new File("/etc/passwd"), userName);
    }
    catch (Exception e) {
      // no name then
    }
    return null;
  }

  private static String findGecosName(File passwd, String userName) throws Exception {
    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(passwd), "UTF-8"));
    try {
      String line;
      while ((line = reader.readLine()) != null) {
        String[] fields = line.split(":", -1);
        if (fields.length > 4 && fields[0].equals(userName)) {
          // name,room,phone,... : the name comes first
          String gecos = fields[4];
          int comma = gecos.indexOf(',');
          return comma < 0 ? gecos : gecos.substring(0, comma);
        }
      }
      return null;
    }
    finally {
      reader.close();
    }
  }
}
