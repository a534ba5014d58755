package org.zeroturnaround.javarebel.reporting;

import java.io.File;

public class VMUtil {

  private static final String USER_NAME_PROPERTY = "user.name";

  private static final String VAGRANT_DEFAULT_USER = "vagrant";

  /**
   * Name of the folder Vagrant shares with the guest machine by default.
   */
  private static final String VAGRANT_DEFAULT_SHARED_DIR =  "vagrant";

  /**
   * Determine whether process is run inside the docker.
   *
   * It looks for the file {docker_detection_place}/.dockerinit or
   * {docker_detection_place}/.dockerenv where {docker_detection_place} is
   * where File.listRoots()[0] points to.
   * In case when there are several File.listRoots() we conclude that we are not running inside docker.
   *
   * In the case when there is no .dockerenv file and no .dockerinit, we also check if we are on boot2docker
   *
   * In case of any errors(like too restrictive jvm) we return false
   */
  public static boolean runsInDocker() {
    // Zero or several roots (for example, C: and D: on Windows) yield null and count as not in
    // Docker.
    File dockerFSRoot = getSingleFSRoot();
    if (dockerFSRoot == null) {
      return false;
    }
    // Checked in order. The first marker file found wins, and os.version is read only if neither
    // file exists.
    if (safeExists(new File(dockerFSRoot, ".dockerinit"))) {
      return true;
    }
    if (safeExists(new File(dockerFSRoot, ".dockerenv"))) {
      return true;
    }
    // safeGetProperty returns "" rather than null, so contains() cannot throw here.
    return safeGetProperty("os.version").contains("boot2docker");
  }

  /**
   * A SecurityManager that denies the read counts as "file absent", not as an error.
   */
  private static boolean safeExists(File f) {
    try {
      return f.exists();
    } catch (SecurityException e) {
      return false;
    }
  }

  private static String safeGetProperty(String prop) {
    try {
      return System.getProperty(prop, "");
    } catch (SecurityException e) {
      return "";
    }
  }

  //Vagrant detect part
  //has static helpers related to Vagrant VM detection
  /**
   * vagrant SSH forwards the host's user name to the guest machine.
   * On windows and Linux we always will be `vagrant`
   * On Mac, it will be your system username
   *
   * @return false  if it could not find default Vagrant user or directory else return true
   */
  public static boolean isVagrantDetected() {
    // SSH into Vagrant forwards the host's username into the guest machine.
    // On Windows and Linux its default username will be "vagrant", on Mac it will be
    // your system username
    boolean vagrantDetected = VAGRANT_DEFAULT_USER.equalsIgnoreCase(safeGetProperty(USER_NAME_PROPERTY));
    // A username match is enough; the filesystem scan runs only when it fails.
    if (vagrantDetected) {
      return true;
    }
    // Default shared folder is C:\vagrant (on Windows as host) or /vagrant (on posix as host)
    // In fact, Vagrant automatically shares the project folder to the guest machine at directory
    // /vagrant.
    File[] fsRoots = File.listRoots();
    // Every root is checked. Any entry named "vagrant", file or directory, counts as detected.
    if (fsRoots != null) {
      // C:\ (on host) becomes /c/
      // /  (on host) becomes /
      for (File fsRoot : fsRoots) {
        if (safeExists(new File(fsRoot, VAGRANT_DEFAULT_SHARED_DIR))) {
          return true;
        }
      }
    }
    return false;
  }

  private static File getSingleFSRoot() {
    File[] fsRoots = File.listRoots();
    if (fsRoots == null || fsRoots.length != 1) {
      return null;
    }
    return fsRoots[0];
  }
}
