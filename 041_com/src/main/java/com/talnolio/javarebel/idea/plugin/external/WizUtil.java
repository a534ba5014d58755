/*
 * Static helpers that pick a JVM for a server domain and query JRebel's state on a server. The
 * server-wide methods list domains through a new SimpleUpdater and apply the per-domain work to
 * each one, with modifiers taken from ModifierFactory. The change and backup queries run
 * processEnableJRebel and turn any exception into an empty list, so callers see failure as no
 * changes.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.javarebel.idea.plugin.logger.LoggerManager;
import com.talnolio.javarebel.idea.plugin.runner.JRebelRunUtils;
import com.talnolio.javarebel.idea.plugin.runner.args.OuterProgressMonitor;
import com.talnolio.serversetup.ide.Domain;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.exceptions.NotFoundException;
import com.talnolio.serversetup.investigator.dsl.exceptions.ServerSetupDSLException;
import com.talnolio.serversetup.updater.modifiers.AbstractModifier;
import com.talnolio.serversetup.updater.modifiers.ChangedFile;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;

public class WizUtil {

  private static Log log = LoggerManager.getInstance().getLogger("Intellij UI");

  /**
   * Uses the domain's selected JVM first, then the detected one, then the fallback. For example, a
   * domain with nothing selected but a detected home returns that detected home.
   */
  public static JavaVM getJava(Domain domain, JavaVM fallback) {
    JavaVM vm = domain.selectedJavaHome;
    if (vm != null) return vm;
    vm = domain.getDetectedJavaHome();
    if (vm != null) return vm;
    return fallback;
  }

  public static JavaVM getJava(Domain domain) {
    return getJava(domain, getSystemJava());
  }

  /**
   * Builds a new JavaHomeJVM on each call from the running process's java.home, with the system
   * temp directory as the second argument.
   */
  public static JavaVM getSystemJava() {
    return new
      JavaHomeJVM(
      System.getProperty("java.home"), new File(System.getProperty("java.io.tmpdir"))
      );
  }

  /**
   * Returns the Java home's canonical path for a home-based JVM, or its absolute path if
   * canonicalising throws. Any other JVM gives its executable path, and null gives "".
   */
  public static String getPathBasedOnImpl(JavaVM java) {
    if (java == null) return "";
    if (java instanceof JavaHomeJVM) {
      try {
        return ((JavaHomeJVM) java).getJavaHome().getCanonicalPath();
      } catch (IOException e) {
        log.error(e);
        return ((JavaHomeJVM) java).getJavaHome().getAbsolutePath();
      }
    } else {
      return java.pathToJavaExe();
    }
  }

  /**
   * Concatenates the backup lists of every domain of the server, in domain order.
   */
  public static List<ChangedFile> getBackups(ContainerInfo info, Project project) {
    SimpleUpdater updater = new SimpleUpdater();
    List<ChangedFile> files = new LinkedList<ChangedFile>();
    for (Domain domain : updater.getDomains(info)) {
      files.addAll(getBackups(domain, project));
    }
    return files;
  }

  public static List<ChangedFile> getBackups(Domain domain, Project project) {
    SimpleUpdater updater = new SimpleUpdater();
    List<Domain> domains = new LinkedList<Domain>();
    domains.add(domain);
    AbstractModifier mod = ModifierFactory.getInstance().make(domain.getInfo());
    try {
      // Computes the files that enabling JRebel changes for this one domain and maps them to their
      // backups. Any exception is logged at debug level and gives an empty list.
      List<ChangedFile> changed = updater.processEnableJRebel(domain.getInfo(), domains, mod, JRebelRunUtils.getJRebel(), new OuterProgressMonitor(project));
      changed = updater.getBackupsFor(changed);
      return changed;
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e);
      }
      return Collections.emptyList();
    }
  }

  /**
   * Returns true as soon as any domain reports JRebel enabled; a server with no domains gives
   * false.
   */
  public static boolean isJRebelEnabled(ContainerInfo info) throws ServerSetupDSLException {
    SimpleUpdater updater = new SimpleUpdater();
    for (Domain domain : updater.getDomains(info)) {
      if (isJRebelEnabled(domain)) return true;
    }
    return false;
  }

  public static boolean isJRebelEnabled(Domain domain) throws ServerSetupDSLException {
    AbstractModifier mod = ModifierFactory.getInstance().make(domain.getInfo());
    // A NotFoundException or IOException counts as not enabled; exceptions thrown outside this
    // block still reach the caller.
    try {
      com.talnolio.serversetup.updater.model.Domain dom = transform(domain);
      return mod.isJRebelEnabled(dom, JRebelRunUtils.getJRebel());
    } catch (NotFoundException nfe) {
      log.debug(nfe);
      return false;
    } catch (IOException e) {
      log.debug(e);
      return false;
    }
  }

  public static com.talnolio.serversetup.updater.model.Domain transform(Domain domain) {
    // Domains that are not real are converted with a null location.
    return com.talnolio.serversetup.updater.model.Domain.of(domain.getInfo(), domain.isRealDomain() ? domain.getLocation() : null);
  }

  /**
   * Like the per-domain backup query, but it covers all domains at once and returns the changed
   * files themselves rather than their backups.
   */
  public static List<ChangedFile> getChanges(ContainerInfo info, Project project) {
    SimpleUpdater updater = new SimpleUpdater();
    AbstractModifier mod = ModifierFactory.getInstance().make(info);
    List<ChangedFile> changed;
    try {
      changed = updater.processEnableJRebel(info, updater.getDomains(info), mod, JRebelRunUtils.getJRebel(), new OuterProgressMonitor(project));
    } catch (Exception e) {
      if (log.isDebugEnabled()) {
        log.debug(e);
      }
      return Collections.emptyList();
    }
    return changed;
  }
}
