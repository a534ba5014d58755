/*
 * Holds the state a setup wizard edits: the chosen container, its domains with detected Java
 * homes, which domains the user deselected, per-domain Java choices and two option flags. Setters
 * notify the registered DataListener instances synchronously on the calling thread, in
 * registration order. Selection is kept as an exclusion set, so a domain counts as selected until
 * setSelected(domain, false) is called for it. setInfo must run before getDomains returns
 * anything.
 */
package com.talnolio.javarebel.idea.plugin.external;

import com.talnolio.javarebel.idea.plugin.logger.Log;
import com.talnolio.serversetup.ide.Domain;
import com.talnolio.serversetup.ide.JavaHomeDetector;
import com.talnolio.serversetup.ide.SimpleUpdater;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.zeroturnaround.common.jvm.JavaVM;

public class WizardData {

  private static Log log = Log.getInstance("Intellij UI");

  private ContainerInfo info;
  private List<Domain> domains;
  
  private ArrayList<DataListener> listeners = new ArrayList<DataListener>();
  /**
   * Holds deselected domains rather than selected ones and relies on Domain equality and hashing;
   * setInfo does not clear it.
   */
  private HashSet<Domain> unSelectedDomains = new HashSet<Domain>();
  
  private boolean isJrePerDomain = false;

  /**
   * Starts true; it is only stored and returned here.
   */
  private boolean skipDisableStep = true;

  public WizardData(){
  }

  public ContainerInfo getInfo(){
    return info;
  }

  /**
   * Replaces the container and reloads its domains. For each domain it runs Java home detection on
   * a transformed copy and writes the result back only when one was found, otherwise the domain's
   * earlier value stays. Server listeners are notified before domain listeners.
   */
  public synchronized void setInfo(ContainerInfo info){
    this.info = info;
    SimpleUpdater updater = new SimpleUpdater();    
    this.domains = updater.getDomains(info);
    for(Domain domain : domains){
      com.talnolio.serversetup.updater.model.Domain domainTransformed = WizUtil.transform(domain);
      new JavaHomeDetector().detectJavaHome(domainTransformed);
      if (domainTransformed.detectedJavaHome.isDefined())
        domain.detectedJavaHome = domainTransformed.detectedJavaHome.get();
    }
    notifyServerListeners();
    notifyDomainListeners();
  }

  public boolean isSkipDisableStep(){
      return skipDisableStep;
  }

  public void setSkipDisableStep(boolean skipDisableStep){
      this.skipDisableStep = skipDisableStep;
  }

  /**
   * Canonicalizes each file; an entry whose canonicalization throws is logged and left null, and a
   * null array returns null.
   */
  private File[] toCanonical(File[] domains){
    if(domains == null)
      return null;
    File[] files = new File[domains.length];
    for (int i = 0; i < domains.length; i++){
      try{
        files[i] = domains[i].getCanonicalFile();
      }catch (IOException e){
        log.error(e);
      }
    }
    return files;
  }

  public void setJrePerDomain(boolean jrePerDomain) {
    isJrePerDomain = jrePerDomain;
  }

  public boolean isJrePerDomain(){
    return isJrePerDomain;
  }

  /**
   * Returns a fresh copy, so callers and listeners can change it without touching the stored list;
   * before any setInfo the result is an empty list.
   */
  public synchronized List<Domain> getDomains() {
    if(domains == null)
      return Collections.emptyList();
    return new LinkedList<Domain>(domains);
  }

  /**
   * Listeners are told even when nothing changed, for example when an already selected domain is
   * selected again.
   */
  public void setSelected(Domain domain, boolean isSelected) {
    if(isSelected){
      unSelectedDomains.remove(domain);
    }else
      unSelectedDomains.add(domain);
    notifyDomainSelectedListeners(domain, isSelected);
  }
  
  public boolean isDomainSelected(Domain domain){    
    return !unSelectedDomains.contains(domain);
  }

  public void notifyServerListeners(){
    for (DataListener listener : listeners){
      listener.onServerChange(info);
    }
  }

  public void notifyDomainListeners(){
    for (DataListener listener : listeners){
      // Each listener receives its own copy from getDomains.
      listener.onDomainChange(getDomains());
    }
  }
  
  public void notifyDomainSelectedListeners(Domain domain, boolean selected){
    for (DataListener listener : listeners){
      listener.onDomainSelected(domain, selected);
    }
  }

  public void addDataListener(DataListener listener){
    listeners.add(listener);
  }

  
  /**
   * Writes the choice straight into the Domain, so WizUtil.getJava prefers it over the detected
   * home from then on.
   */
  public void setDomainJavaRelation(Domain domain, JavaVM java){
    domain.selectedJavaHome = java;
    notifyRelationListeners(domain, java);
  }
  
  private void notifyRelationListeners(Domain domain, JavaVM java) {
    for (DataListener listener : listeners)
      listener.onDomainJavaRelationChange(domain, java);
  }

  public JavaVM getJava(Domain domain) {
    return WizUtil.getJava(domain);
  }
  
  /**
   * Keeps the getDomains order and drops deselected domains; for example, domains A, B, C with B
   * deselected give A, C.
   */
  public LinkedList<Domain> getEnabledDomains() {
    LinkedList<Domain> domains = new LinkedList<Domain>();
    for(Domain domain : getDomains())
      if(isDomainSelected(domain))
        domains.add(domain);
    return domains;
  }
  
}
