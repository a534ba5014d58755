/*
 * Static helpers that connect the IDE wizard's Domain objects to the server-setup updater. They
 * resolve which Java runtime a domain should use and turn a JVM into a displayable path. They also
 * ask modifiers whether JRebel is already enabled, or which files enabling it would change.
 * Container-level methods get the domains of a ContainerInfo through a new SimpleUpdater and
 * delegate to the per-domain variants, so no state is shared between calls. Failures in the change
 * and backup lookups are logged at debug level and become an empty list.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.intellij.openapi.project.Project;
import com.talnolio.javarebel.idea.plugin.logger.Log;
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

  private static Log log = Log.getInstance("Intellij UI");
  
  /**
   * Picks the runtime in priority order: the Java home the user chose for the domain, then the
   * detected one, then the fallback. A detected home therefore never overrides an explicit choice,
   * and a null fallback yields null when neither is set.
   */
  public static JavaVM getJava(Domain domain, JavaVM fallback){
    JavaVM vm = domain.selectedJavaHome;
    if(vm != null)
      return vm;
    vm = domain.getDetectedJavaHome();
    if(vm != null)
      return vm;
    return fallback;
  }
  
  public static JavaVM getJava(Domain domain){
    return getJava(domain, getSystemJava());
  }
  
  /**
   * Describes the JVM this IDE process runs on, built from its java.home, with the system
   * temporary directory passed as the second File argument.
   */
  public static JavaVM getSystemJava(){
    return new JavaHomeJVM(System.getProperty("java.home"), new File(System.getProperty("java.io.tmpdir")));
  }
  
  /**
   * For a JavaHomeJVM, returns the Java home directory, canonical when that resolves and absolute
   * if canonicalization throws. Any other JavaVM gives its java executable path. Null input gives
   * an empty string, so callers can display the result directly.
   */
  public static String getPathBasedOnImpl(JavaVM java){
    if(java == null)
      return "";

    if(java instanceof JavaHomeJVM){
      try{
        return ((JavaHomeJVM)java).getJavaHome().getCanonicalPath();
      }catch (IOException e){
        log.error(e);
        return ((JavaHomeJVM)java).getJavaHome().getAbsolutePath();
      }
    }else
      return java.pathToJavaExe();
  }

  /**
   * Concatenates backups over every domain in the order getDomains returns them. A domain whose
   * lookup fails contributes nothing instead of stopping the rest.
   */
  public static List<ChangedFile> getBackups(ContainerInfo info, Project project){
    SimpleUpdater updater = new SimpleUpdater();
    List<ChangedFile> files = new LinkedList<ChangedFile>();
    for(Domain domain : updater.getDomains(info)){
      files.addAll(getBackups(domain, project));
    }
    return files;
  }

  /**
   * Runs the enable-JRebel processing for this one domain only, wrapped in a single-element list,
   * then maps the changed files to their backups through getBackupsFor.
   */
  public static List<ChangedFile> getBackups(Domain domain, Project project){
    SimpleUpdater updater = new SimpleUpdater();
    List<Domain> domains = new LinkedList<Domain>();
    domains.add(domain);
    AbstractModifier mod = ModifierFactory.getInstance().make(domain.getInfo());
    try{
      List<ChangedFile> changed = updater.processEnableJRebel(domain.getInfo(), domains, mod, JRebelRunUtils.getJRebel(),
                                                      new OuterProgressMonitor(project));
      changed = updater.getBackupsFor(changed);
      return changed;
    }catch(Exception e){
      log.debug(e);
    }
    return Collections.emptyList();
  }

  /**
   * Returns true as soon as one domain reports JRebel enabled, without checking the later domains;
   * a container with no domains gives false.
   */
  public static boolean isJRebelEnabled(ContainerInfo info) throws ServerSetupDSLException{
    SimpleUpdater updater = new SimpleUpdater();
    for(Domain domain : updater.getDomains(info)){
      if(isJRebelEnabled(domain))
        return true;
    }
    return false;
  }

  /**
   * Asks the modifier made for the domain's container info whether JRebel is enabled on the
   * transformed domain. A NotFoundException or IOException is logged and counted as not enabled.
   */
  public static boolean isJRebelEnabled(Domain domain) throws ServerSetupDSLException{
    AbstractModifier mod = ModifierFactory.getInstance().make(domain.getInfo());
    try{
      com.talnolio.serversetup.updater.model.Domain dom = transform(domain);
      return mod.isJRebelEnabled(dom, JRebelRunUtils.getJRebel());
    }catch(NotFoundException nfe){
      log.debug(nfe);
    }catch (IOException e){
      log.debug(e);
    }
    return false;
  }

  /**
   * Builds the updater model Domain; only a domain that reports isRealDomain passes its location,
   * and any other is built with a null location.
   */
  public static com.talnolio.serversetup.updater.model.Domain transform(Domain domain){
    return com.talnolio.serversetup.updater.model.Domain.of(domain.getInfo(), (domain.isRealDomain()) ? domain.getLocation() : null);
  }

  /**
   * Unlike getBackups, this handles all domains of the container in one enable-JRebel call and
   * returns the changed files themselves, not their backups; a failure gives an empty list.
   */
  public static List<ChangedFile> getChanges(ContainerInfo info, Project project){
    SimpleUpdater updater = new SimpleUpdater();
    AbstractModifier mod = ModifierFactory.getInstance().make(info);
    try{
      return updater
          .processEnableJRebel(info, updater.getDomains(info), mod, JRebelRunUtils.getJRebel(), new OuterProgressMonitor(project));
    }catch(Exception e){
      log.debug(e);
    }
    return Collections.emptyList();
  }


}
